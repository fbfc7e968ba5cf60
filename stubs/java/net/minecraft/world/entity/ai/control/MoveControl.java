/* Stand-in for Minecraft's MoveControl (not the real class): a strafe order moves the mob sideways for one tick. */
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class MoveControl {
    private static final double STRAFE_SPEED = 0.25D;

    private final Mob mob;
    private float strafeForwards;
    private float strafeRight;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void m_24988_(float forwards, float right) { // strafe
        this.strafeForwards = forwards;
        this.strafeRight = right;
    }

    /** This tick's strafing step in the mob's facing, or null when no strafe was ordered. */
    public Vec3 tick() {
        if (strafeForwards == 0.0F && strafeRight == 0.0F) {
            return null;
        }
        double yaw = Math.toRadians(mob.m_146908_());
        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        Vec3 step = new Vec3((-sin * strafeForwards - cos * strafeRight) * STRAFE_SPEED, 0.0D,
                (cos * strafeForwards - sin * strafeRight) * STRAFE_SPEED);
        strafeForwards = 0.0F;
        strafeRight = 0.0F;
        return step;
    }
}
