/* Stand-in for Scorched Guns' bullet-trail message (not the real class); the trail renderer is not rebuilt. */
package top.ribs.scguns.network.message;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import com.mrcrayfish.framework.network.message.IMessage;

public record S2CMessageBulletTrail(UUID shooterId, Vec3 start, Vec3 direction) implements IMessage {
    @Override
    public void handle() {
    }
}
