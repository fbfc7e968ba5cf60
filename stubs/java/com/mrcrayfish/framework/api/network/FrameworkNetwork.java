/*
 * Stand-in for Framework's FrameworkNetwork (not the real class): delivers a message to the client when a player
 * stands within the location's range, and keeps the delivered messages in order.
 */
package com.mrcrayfish.framework.api.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import com.mrcrayfish.framework.network.message.IMessage;

public class FrameworkNetwork {
    private final List<IMessage> delivered = new CopyOnWriteArrayList<>();

    public void sendToNearbyPlayers(Supplier<LevelLocation> location, IMessage message) {
        LevelLocation at = location.get();
        for (Entity entity : at.level().getEntities()) {
            if (entity instanceof Player && entity.m_20238_(new Vec3(at.x(), at.y(), at.z()))
                    <= at.range() * at.range()) {
                delivered.add(message);
                message.handle();
                return;
            }
        }
    }

    public List<IMessage> delivered() {
        return delivered;
    }
}
