// Part of the example host (the launcher): the class loader of a game without the Modern UI mod.
// It loads the game stand-in, the mods and the host from the compiled classes themselves, not from
// its parent (the class path, which holds the Modern UI and Arc3D stand-ins too), and refuses every
// `icyllis.` class, as a game without Modern UI has none. Libraries come from the parent.
package example;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.stream.Stream;

public final class NoModernUiClassLoader extends URLClassLoader {
    static {
        registerAsParallelCapable();
    }

    private NoModernUiClassLoader(URL[] roots) {
        super("no-modern-ui", roots, NoModernUiClassLoader.class.getClassLoader());
    }

    /**
     * Loads the class anew through a loader over the game's classes and the class's own folder
     * (the tests' one for a test), and runs its main with the args.
     */
    public static void runMain(Class<?> main, String[] args) throws Throwable {
        ClassLoader loader = new NoModernUiClassLoader(Stream.of(NoModernUiClassLoader.class, main)
                .map(type -> type.getProtectionDomain().getCodeSource().getLocation()).distinct().toArray(URL[]::new));
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Class.forName(main.getName(), true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * Child-first, unlike URLClassLoader, which asks its parent first: here the parent is asked
     * only when this loader's own roots lack the class.
     */
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (name.startsWith("icyllis.")) {
            throw new ClassNotFoundException(name + " (Modern UI is not installed)");
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                try {
                    loaded = findClass(name);
                } catch (ClassNotFoundException notOurs) {
                    return super.loadClass(name, resolve);
                }
            }
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }

    /** Its own roots' resources (the mods' META-INF, assets) once, not again through the parent. */
    @Override
    public URL getResource(String name) {
        URL own = findResource(name);
        return own != null ? own : super.getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        // ClassLoader.getResources joins the parent's URLs with this loader's own; here the
        // parent's URLs come back only when these roots give none.
        Enumeration<URL> own = findResources(name);
        return own.hasMoreElements() ? own : super.getResources(name);
    }
}
