/*
 * Stand-in for Minecraft's ClientLevel (not the real class): client copies of the server's entities, with the same
 * UUID and the state of the server's last tick, as Minecraft's entity tracking keeps them.
 */
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final Map<UUID, Entity> copies = new HashMap<>();

    public ClientLevel() {
        super(true);
    }

    public Entity copyOf(Entity serverEntity) {
        return copies.get(serverEntity.m_20148_());
    }

    public void syncFrom(Level server) {
        gameTime = server.m_46467_();
        for (Entity serverEntity : server.getEntities()) {
            Entity copy = copies.get(serverEntity.m_20148_());
            if (copy != null) {
                copy.syncFrom(serverEntity);
                continue;
            }
            try {
                copy = serverEntity.getClass().getConstructor(Level.class).newInstance(this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No client copy for " + serverEntity.getClass(), e);
            }
            copy.syncFrom(serverEntity);
            copies.put(copy.m_20148_(), copy);
            addFreshEntity(copy);
        }
    }
}
