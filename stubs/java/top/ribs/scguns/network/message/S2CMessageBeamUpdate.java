/* Stand-in for Scorched Guns' beam-update message (not the real class): the client updates the shooter's beam. */
package top.ribs.scguns.network.message;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import com.mrcrayfish.framework.network.message.IMessage;

import top.ribs.scguns.client.handler.BeamHandler;

public record S2CMessageBeamUpdate(UUID shooterId, Vec3 start, Vec3 end) implements IMessage {
    @Override
    public void handle() {
        BeamHandler.updateBeam(shooterId, start, end);
    }
}
