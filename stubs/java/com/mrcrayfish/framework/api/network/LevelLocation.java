/* Stand-in for Framework's LevelLocation (not the real class): a point and radius in a level. */
package com.mrcrayfish.framework.api.network;

import net.minecraft.world.level.Level;

public record LevelLocation(Level level, double x, double y, double z, double range) {
    public static LevelLocation create(Level level, double x, double y, double z, double range) {
        return new LevelLocation(level, x, y, z, range);
    }
}
