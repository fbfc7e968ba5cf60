/* Stand-in for Minecraft's PathNavigation (not the real class): walks the mob straight toward its destination. */
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    /** Blocks a tick at speed 1.0. */
    private static final double WALK_SPEED = 0.25D;

    private final Mob mob;
    private Vec3 destination;
    private double speed;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean m_26519_(double x, double y, double z, double speed) { // moveTo(x, y, z, speed)
        this.destination = new Vec3(x, y, z);
        this.speed = speed;
        return true;
    }

    public boolean m_5624_(Entity entity, double speed) { // moveTo(entity, speed)
        return m_26519_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), speed);
    }

    public void m_26573_() { // stop
        destination = null;
    }

    public Vec3 destination() {
        return destination;
    }

    /** This tick's step toward the destination, or null without one. */
    public Vec3 tick() {
        if (destination == null) {
            return null;
        }
        double dx = destination.f_82479_ - mob.m_20185_();
        double dz = destination.f_82481_ - mob.m_20189_();
        double distance = Math.sqrt(dx * dx + dz * dz);
        double step = speed * WALK_SPEED;
        if (distance <= step) {
            destination = null;
            return new Vec3(dx, 0.0D, dz);
        }
        return new Vec3(dx / distance * step, 0.0D, dz / distance * step);
    }
}
