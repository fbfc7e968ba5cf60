/*
 * Tests check that the mod loads. Constructing the mod class registers it on the Forge event bus.
 * Starting a server writes the default compat config file with the expected defaults and ranges.
 * With every net.minecraftforge class hidden, the config class still registers and answers with
 * its built-in defaults. Each class a mixin targets must load without error.
 */
package dev.quavador.recruitsscgunscompat;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModLoader;

/** Job 1: Forge constructs the mod by its @Mod class; its config and event handler reach Forge. */
class LoadTest {
    @TempDir
    Path world;

    @Test
    void constructingTheModRegistersItsConfigAndHandler() throws Exception {
        // loadMods returns the constructed mods keyed by mod id, and the instance under MOD_ID
        // must be on the event bus.
        Object mod = ModLoader.loadMods(RecruitsScgunsCompat.class.getName()).get(RecruitsScgunsCompat.MOD_ID);
        assertTrue(MinecraftForge.EVENT_BUS.isRegistered(mod));

        // Starting a server on the folder writes the default compat config under serverconfig with
        // FILE_NAME.
        new MinecraftServer(world, new Minecraft());
        String written = Files.readString(world.resolve("serverconfig").resolve(CompatServerConfig.FILE_NAME));
        assertTrue(written.contains("heavyLaserBeamSize = 0.5"), written);
        assertTrue(written.contains("Range: 0.0 ~ 1.0"), written);
        assertTrue(written.contains("maxLevelRangeMultiplier = 1.25"), written);
        assertTrue(written.contains("[weaponProfiles.semiBeamLaser]"), written);
        assertTrue(written.contains("maximumPreferredRange = 58.0"), written);
        assertTrue(written.contains("[weaponProfiles.shotgun]"), written);
        assertTrue(written.contains("minimumAccuracy = 2.8"), written);
    }

    @Test
    void withoutForgesConfigClassesTheConfigFallsBackToItsDefaults() throws Exception {
        // A class loader under which every net.minecraftforge class is missing.
        ClassLoader withoutForge = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith("net.minecraftforge.")) {
                    throw new ClassNotFoundException(name);
                }
                // Only CompatServerConfig and classes whose names start with its name, such as
                // nested classes, are defined here; everything else comes from the parent.
                if (!name.startsWith(CompatServerConfig.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                // The lock and findLoadedClass stop a class from being defined twice, which
                // defineClass would reject.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) {
                        return loaded;
                    }
                    // The bytes come from the parent's copy of the class, but defining them here
                    // makes their references resolve through this loader, where Forge is hidden.
                    try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] bytes = in.readAllBytes();
                        return defineClass(name, bytes, 0, bytes.length);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        };
        Class<?> config = withoutForge.loadClass(CompatServerConfig.class.getName());
        // Called by reflection because this Class object is not the one the test was compiled
        // against.
        config.getMethod("register").invoke(null);
        assertEquals(0.5D, config.getMethod("heavyLaserBeamSize").invoke(null));
        assertEquals(1.10D, config.getMethod("maxLevelPrecisionMultiplier").invoke(null));
    }

    @Test
    void everyMixinTargetLoadsWithItsInjections() {
        // Class.forName loads and initialises each target, so a failing injection shows up as a
        // thrown error.
        for (String target : new String[] {
                "top.ribs.scguns.entity.ai.GunAttackGoal",
                "top.ribs.scguns.entity.ai.AIGunEvent",
                "com.talhanation.recruits.entities.AbstractRecruitEntity",
                "top.ribs.scguns.client.render.entity.BeamRenderer",
                "top.ribs.scguns.client.handler.BeamHandler",
                "net.minecraft.client.model.HumanoidModel",
                "net.minecraft.client.model.geom.ModelPart",
                "net.minecraft.client.renderer.entity.LivingEntityRenderer",
                "net.minecraft.client.renderer.entity.layers.ItemInHandLayer",
                "top.ribs.scguns.client.handler.GunRenderingHandler"}) {
            assertDoesNotThrow(() -> Class.forName(target), target);
        }
    }
}
