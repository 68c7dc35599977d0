/*
 * Uses reflection to reach NeoForge's GPU validation wrappers. Their classes are looked up by name
 * through the wrapped object's class loader, so the code still runs when NeoForge is absent.
 * unwrap and unwrapValidation peel texture wrappers through getRealTexture. unwrapDevice and
 * isGlDevice look one device wrapper deep through getRealDevice. wrap does the reverse: through
 * the wrapper device's private validator it wraps a backend texture. The peeling helpers turn
 * lookup failures into null, so callers fall back to their input. Wrapping instead fails with an
 * exception once a wrapper device is found.
 */
package indi.etern.musichud.client.ui.render.gpu.blaze3d.gl;

import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Reflective access to NeoForge's runtime GPU validation wrappers. */
public final class NeoForgeValidationBridge {
    private static final String VALIDATION_DEVICE =
            "net.neoforged.neoforge.client.blaze3d.validation.ValidationGpuDevice";
    private static final String VALIDATION_TEXTURE =
            "net.neoforged.neoforge.client.blaze3d.validation.ValidationGpuTexture";

    private NeoForgeValidationBridge() {}

    /** Resolves the backend texture without weakening the compiled API boundary. */
    public static GpuTexture unwrap(GpuTexture texture) {
        GpuTexture current = texture;
        // Stops at the first GlTexture, at an object that is not a wrapper, at a wrapper returning
        // itself, or after four layers. For example wrapper → wrapper → GlTexture takes two steps.
        for (int depth = 0; depth < 4 && !(current instanceof GlTexture); depth++) {
            GpuTexture real = realTexture(current);
            if (real == null || real == current)
                break;
            current = real;
        }
        return current;
    }

    /** Peels up to four validation layers regardless of the real texture type. */
    public static GpuTexture unwrapValidation(GpuTexture texture) {
        GpuTexture current = texture;
        // Has no GlTexture check, so it returns the innermost non-wrapper reached within four
        // layers, whatever its type.
        for (int depth = 0; depth < 4; depth++) {
            GpuTexture real = realTexture(current);
            if (real == null || real == current)
                break;
            current = real;
        }
        return current;
    }

    /** Resolves a NeoForge device wrapper to its backend representative. */
    public static GpuDevice unwrapDevice(GpuDevice device) {
        // A device that is not a wrapper, or a failed lookup, yields null, so the input device
        // comes back unchanged.
        Object real = realDevice(device);
        return real instanceof GpuDevice result
                ? result
                : device;
    }

    private static GpuTexture realTexture(GpuTexture texture) {
        try {
            // Passing false loads the class without running its static initialiser. A missing
            // class throws ClassNotFoundException, which ends in null.
            Class<?> type = Class.forName(VALIDATION_TEXTURE, false, texture.getClass().getClassLoader());
            if (!type.isInstance(texture))
                return null;
            Object real = type.getMethod("getRealTexture").invoke(texture);
            // A result that is not a GpuTexture is treated as if the object were not a wrapper.
            return real instanceof GpuTexture result ? result : null;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Null is rejected before getDeviceInfo is called on it.
     */
    static boolean isGlDevice(GpuDevice device) {
        if (device == null)
            return false;
        // A device reporting OpenGL directly is accepted; otherwise check
        // the real device behind a validation wrapper.
        if ("OpenGL".equals(device.getDeviceInfo().backendName()))
            return true;

        // Only one wrapper layer is checked for the OpenGL backend name.
        Object real = realDevice(device);
        return real instanceof GpuDevice unwrapped
                && "OpenGL".equals(unwrapped.getDeviceInfo().backendName());
    }

    /**
     * A plain OpenGL device gets the texture back unchanged. Any other device goes through
     * Validation.resolve, which may throw UnsupportedOperationException.
     */
    static GpuTexture wrap(GpuDevice device, GpuTexture texture) {
        Validation validation = Validation.resolve(device);
        return validation == null ? texture : validation.wrap(texture);
    }

    private static Object realDevice(GpuDevice device) {
        try {
            Class<?> type = Class.forName(VALIDATION_DEVICE, false, device.getClass().getClassLoader());
            if (!type.isInstance(device))
                return null;
            return type.getMethod("getRealDevice").invoke(device);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Holds the wrapper device, its wrapGpuTexture method, the value of its validator field, and
     * the validator's validateTextureUsage method. It is resolved again on every wrap call.
     */
    private record Validation(
            Object validationDevice,
            Method wrapMethod,
            Object validator,
            Method validateUsage) {
        private static Validation resolve(GpuDevice device) {
            // A device that reports OpenGL and is not a wrapper needs no wrapping, and null tells
            // wrap to return the texture as is.
            if (isGlDevice(device) && realDevice(device) == null) {
                // Ordinary OpenGL textures are their real root and need no
                // reflective inspection on every scene render.
                return null;
            }
            try {
                Class<?> type = Class.forName(
                        VALIDATION_DEVICE, false, device.getClass().getClassLoader());
                // Reaching here with a non-wrapper means the device is not OpenGL.
                if (!type.isInstance(device))
                    throw new UnsupportedOperationException("Scene native targets require the OpenGL backend");
                Object real = type.getMethod("getRealDevice").invoke(device);
                if (!isGlDevice((GpuDevice) real))
                    throw new UnsupportedOperationException("Scene native targets require the OpenGL backend");

                // wrapGpuTexture is looked up with the validator field's declared type as its
                // second parameter type, so the signature follows whatever type that field has.
                Field validatorField = type.getDeclaredField("validator");
                Method wrap = type.getDeclaredMethod(
                        "wrapGpuTexture", GpuTexture.class, validatorField.getType());
                Method validateUsage = validatorField.getType().getDeclaredMethod(
                        "validateTextureUsage", int.class);
                // trySetAccessible returns false instead of throwing when module rules deny
                // access, so that case is turned into an exception here.
                if (!validatorField.trySetAccessible()
                        || !wrap.trySetAccessible()
                        || !validateUsage.trySetAccessible()) {
                    throw new UnsupportedOperationException("NeoForge validation texture bridge is inaccessible");
                }
                return new Validation(device, wrap, validatorField.get(device), validateUsage);
            } catch (ReflectiveOperationException | LinkageError failure) {
                // Fail closed when the wrapper's internals change.
                throw new UnsupportedOperationException(
                        "Unsupported scene GPU device wrapper", failure);
            }
        }

        private GpuTexture wrap(GpuTexture texture) {
            try {
                // The texture's usage is checked by the validator before the wrapper is created.
                validateUsage.invoke(validator, texture.usage());
                Object wrapped = wrapMethod.invoke(validationDevice, texture, validator);
                // A null, non-texture or identical result means no validation layer was added.
                if (!(wrapped instanceof GpuTexture result) || result == texture) {
                    throw new IllegalStateException("NeoForge did not create a validation texture wrapper");
                }
                return result;
            } catch (InvocationTargetException failure) {
                // InvocationTargetException is unwrapped so callers see the validator's own
                // runtime exceptions and errors directly.
                if (failure.getCause() instanceof RuntimeException runtime)
                    throw runtime;
                if (failure.getCause() instanceof Error error)
                    throw error;
                throw new IllegalStateException("NeoForge texture validation wrapper failed", failure.getCause());
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot create NeoForge validation texture wrapper", failure);
            }
        }
    }
}
