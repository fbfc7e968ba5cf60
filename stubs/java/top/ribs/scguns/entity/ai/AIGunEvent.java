/*
 * Stand-in for Scorched Guns' AIGunEvent (not the real class): a mob's shot sends its bullet trail to nearby players
 * and spends one round from the magazine. Projectile flight and damage are not part of this stand-in.
 */
package top.ribs.scguns.entity.ai;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import com.mrcrayfish.framework.api.network.FrameworkNetwork;
import com.mrcrayfish.framework.api.network.LevelLocation;

import top.ribs.scguns.common.Gun;
import top.ribs.scguns.network.PacketHandler;
import top.ribs.scguns.network.message.S2CMessageBulletTrail;

public final class AIGunEvent {
    private AIGunEvent() {
    }

    public static void performGunAttack(Mob shooter, LivingEntity target, ItemStack heldItem, Gun modifiedGun,
                                        float spreadModifier) {
        Level level = shooter.m_9236_();
        Vec3 start = shooter.eyePosition();
        double yaw = Math.toRadians(shooter.m_146908_());
        double pitch = Math.toRadians(shooter.m_146909_());
        Vec3 direction = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        FrameworkNetwork channel = PacketHandler.getPlayChannel();
        channel.sendToNearbyPlayers(() -> LevelLocation.create(level, start.f_82479_, start.f_82480_, start.f_82481_, 256.0D),
                new S2CMessageBulletTrail(shooter.m_20148_(), start, direction));
        CompoundTag tag = heldItem.m_41783_();
        tag.m_128405_("AmmoCount", Math.max(0, tag.m_128451_("AmmoCount") - 1));
    }
}
