/* Stand-in for Scorched Guns' stop-beam message (not the real class): the client ends the shooter's beam. */
package top.ribs.scguns.network.message;

import java.util.UUID;

import com.mrcrayfish.framework.network.message.IMessage;

import top.ribs.scguns.client.handler.BeamHandler;

public record S2CMessageStopBeam(UUID shooterId) implements IMessage {
    @Override
    public void handle() {
        BeamHandler.stopBeam(shooterId);
    }
}
