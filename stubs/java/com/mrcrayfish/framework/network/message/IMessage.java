/* Stand-in for Framework's IMessage (not the real interface): a packet, handled on the receiving client. */
package com.mrcrayfish.framework.network.message;

public interface IMessage {
    void handle();
}
