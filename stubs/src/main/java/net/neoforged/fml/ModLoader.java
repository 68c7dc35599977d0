// Stand-in for NeoForge's mod loader: finds the mod roots by their META-INF/neoforge.mods.toml,
// constructs each @Mod class there that its class loader has (one it refuses is not installed)
// with its container and mod bus, and posts mod bus events.
package net.neoforged.fml;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

public final class ModLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final byte[] MOD_DESCRIPTOR =
            "Lnet/neoforged/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);
    private static final List<ModContainer> MODS = new ArrayList<>();

    private ModLoader() {
    }

    public static synchronized List<ModContainer> loadMods() {
        if (!MODS.isEmpty()) return MODS;
        try {
            ClassLoader loader = ModLoader.class.getClassLoader();
            Enumeration<URL> roots = loader.getResources(MODS_TOML);
            while (roots.hasMoreElements()) {
                Path root = Path.of(roots.nextElement().toURI()).getParent().getParent();
                for (String className : modClasses(root)) {
                    Class<?> modClass;
                    try {
                        modClass = Class.forName(className, true, loader);
                    } catch (ClassNotFoundException notInstalled) {
                        continue;
                    }
                    construct(modClass);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Mod loading failed", e);
        }
        return MODS;
    }

    public static synchronized <T extends Event> T postModEvent(T event) {
        for (ModContainer container : MODS) container.getEventBus().post(event);
        return event;
    }

    public static synchronized List<ModContainer> getMods() {
        return List.copyOf(MODS);
    }

    /** Class files whose constant pool names the @Mod annotation, as FML's scan finds them. */
    private static List<String> modClasses(Path root) throws IOException {
        List<String> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                if (contains(Files.readAllBytes(file), MOD_DESCRIPTOR)) {
                    String name = root.relativize(file).toString();
                    found.add(name.substring(0, name.length() - 6).replace('/', '.'));
                }
            }
        }
        return found;
    }

    private static boolean contains(byte[] data, byte[] needle) {
        outer:
        for (int i = 0; i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) continue outer;
            }
            return true;
        }
        return false;
    }

    private static void construct(Class<?> modClass) throws ReflectiveOperationException {
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) return;
        ModContainer container = new ModContainer(mod.value());
        // Takes the first public constructor and leaves any parameter other than the bus and the
        // container null; NeoForge requires exactly one public constructor, also accepts a Dist
        // parameter and fails on any other parameter type.
        Constructor<?> constructor = modClass.getConstructors()[0];
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i] == IEventBus.class) args[i] = container.getEventBus();
            else if (types[i] == ModContainer.class) args[i] = container;
        }
        container.setMod(constructor.newInstance(args));
        MODS.add(container);
    }
}
