/*
 * Stand-in for Minecraft's integrated server (not the real one): loading a world folder loads its server configs;
 * each tick runs the level, then the client's copies follow it.
 */
package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;

public class MinecraftServer {
    private final Level overworld = new Level(false);
    private final Minecraft client;

    public MinecraftServer(Path worldDir, Minecraft client) {
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, worldDir.resolve("serverconfig"));
        this.client = client;
    }

    public Level overworld() {
        return overworld;
    }

    public void tickServer() {
        overworld.tick();
        client.level.syncFrom(overworld);
    }
}
