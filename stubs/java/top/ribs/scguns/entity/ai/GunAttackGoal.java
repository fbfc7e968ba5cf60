/*
 * Stand-in for Scorched Guns' GunAttackGoal (not the real class): a gun-holding mob turns toward its target, closes
 * in past its ideal range, backs off inside its minimum range, strafes, reloads an empty magazine and fires within
 * its attack radius.
 */
package top.ribs.scguns.entity.ai;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.item.ItemStack;
import top.ribs.scguns.common.Gun;
import top.ribs.scguns.item.GunItem;

public class GunAttackGoal extends Goal {
    private static final float MAX_TURN = 30.0F;

    private final Mob shooter;
    private float attackRadiusSqr;
    private double minRange;
    private float accuracyModifier;
    private double idealRange;
    private int burstIntervalTimer;
    private int burstResetTimer;
    private boolean shouldStrafe = true;
    private int strafingTime = -1;
    private int remainingBursts;
    private int attackTime = -1;
    private boolean isReloading;
    private int reloadTick;

    public GunAttackGoal(Mob shooter, double idealRange) {
        this.shooter = shooter;
        this.idealRange = idealRange;
        this.attackRadiusSqr = (float) (idealRange * idealRange);
        this.minRange = 4.0D;
        this.accuracyModifier = 1.0F;
    }

    @Override
    public boolean m_8036_() { // canUse
        return shooter.m_5448_() != null && shooter.m_21205_().m_41720_() instanceof GunItem;
    }

    @Override
    public void m_8037_() { // tick
        LivingEntity target = shooter.m_5448_();
        ItemStack stack = shooter.m_21205_();
        if (target == null || !(stack.m_41720_() instanceof GunItem gunItem)) {
            return;
        }
        Gun gun = gunItem.getModifiedGun(stack);
        updateSmoothRotation(target);

        double distanceSqr = shooter.m_20280_(target);
        PathNavigation navigation = shooter.m_21573_();
        if (distanceSqr > idealRange * idealRange) {
            navigation.m_5624_(target, 1.0D);
        } else if (distanceSqr < minRange * minRange) {
            navigation.m_26519_(2.0D * shooter.m_20185_() - target.m_20185_(), shooter.m_20186_(),
                    2.0D * shooter.m_20189_() - target.m_20189_(), 1.0D);
        } else {
            navigation.m_26573_();
        }
        if (shouldStrafe) {
            strafingTime++;
            shooter.m_21566_().m_24988_(0.0F, strafingTime / 20 % 2 == 0 ? 0.5F : -0.5F);
        }

        CompoundTag tag = stack.m_41783_();
        if (tag.m_128451_("AmmoCount") <= 0) {
            if (!isReloading) {
                isReloading = true;
                reloadTick = gun.getReloads().getReloadTimer();
            }
            if (--reloadTick <= 0) {
                tag.m_128405_("AmmoCount", gun.getReloads().getMaxAmmo());
                isReloading = false;
            }
            return;
        }
        if (attackTime > 0) {
            attackTime--;
        } else if (distanceSqr <= attackRadiusSqr) {
            if (remainingBursts <= 0) {
                remainingBursts = 1;
            }
            remainingBursts--;
            shoot(target, gun);
        }
    }

    private void shoot(LivingEntity target, Gun gun) {
        AIGunEvent.performGunAttack(shooter, target, shooter.m_21205_(), gun, accuracyModifier);
        attackTime = gun.getGeneral().getRate();
    }

    /** Turns body, head and aim toward the target's eyes, at most MAX_TURN degrees a tick. */
    private void updateSmoothRotation(LivingEntity target) {
        double dx = target.m_20185_() - shooter.m_20185_();
        double dy = target.m_20186_() + target.m_20192_() - (shooter.m_20186_() + shooter.m_20192_());
        double dz = target.m_20189_() - shooter.m_20189_();
        float wantYaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
        float wantPitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        float yawStep = ((wantYaw - shooter.m_146908_()) % 360.0F + 540.0F) % 360.0F - 180.0F;
        float yaw = shooter.m_146908_() + Math.max(-MAX_TURN, Math.min(MAX_TURN, yawStep));
        shooter.m_146922_(yaw);
        shooter.m_146926_(wantPitch);
        shooter.f_20883_ = yaw;
        shooter.f_20885_ = yaw;
    }
}
