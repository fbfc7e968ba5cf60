/* Stand-in for Scorched Guns' PacketHandler (not the real class): its play channel. */
package top.ribs.scguns.network;

import com.mrcrayfish.framework.api.network.FrameworkNetwork;

public final class PacketHandler {
    private static final FrameworkNetwork PLAY_CHANNEL = new FrameworkNetwork();

    private PacketHandler() {
    }

    public static FrameworkNetwork getPlayChannel() {
        return PLAY_CHANNEL;
    }
}
