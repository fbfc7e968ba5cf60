/*
 * Stand-in for Forge's ModLauncher (not the real one). Set as the system class loader, it defines the classes of the
 * mod, its tests, the example and the stand-in game packages itself and runs each through Mixin's transformer, so the
 * mod's mixins apply to the stand-in classes as they do to the game's. Everything else comes from its parent.
 */
package mixinhost;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class TransformingClassLoader extends ClassLoader {
    private static final String[] HOSTED_PACKAGES = {"dev.quavador.", "net.minecraft.", "net.minecraftforge.",
            "com.mojang.", "com.talhanation.", "top.ribs.", "com.mrcrayfish."};

    static {
        registerAsParallelCapable();
    }

    private static TransformingClassLoader instance;
    private IMixinTransformer transformer;

    public TransformingClassLoader(ClassLoader parent) {
        super(parent);
        instance = this;
    }

    static TransformingClassLoader instance() {
        return instance;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isHosted(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                byte[] bytes = classBytes(name);
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                bytes = transformer().transformClassBytes(name, name, bytes);
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(type);
            }
            return type;
        }
    }

    private static boolean isHosted(String name) {
        for (String prefix : HOSTED_PACKAGES) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    byte[] classBytes(String name) throws ClassNotFoundException {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    /**
     * On the first hosted class, this stub fixes the side to client, registers the two mixin
     * configs and pushes Mixin through its INIT and DEFAULT phases by reflection; under
     * ModLauncher the launcher's own startup drives those phases instead.
     */
    private synchronized IMixinTransformer transformer() {
        if (transformer == null) {
            try {
                MixinBootstrap.init();
                MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
                Mixins.addConfigurations("recruitsscgunscompat.mixins.json", "recruitsscgunscompat.client.mixins.json");
                Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
                gotoPhase.setAccessible(true);
                gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
                gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
                transformer = MixinHostService.transformerFactory.createTransformer();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Mixin could not be started", e);
            }
        }
        return transformer;
    }
}
