/*
 * Stand-in for Minecraft's Level (not the real class), under SRG names. A server level holds entities and solid
 * blocks and keeps game time; each tick it ticks its entities, then posts Forge's LevelTickEvent (END, SERVER).
 * Adding an entity posts EntityJoinLevelEvent.
 */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.fml.LogicalSide;

public class Level {
    private final boolean clientSide;
    private final List<Entity> entities = new ArrayList<>();
    private final Set<BlockPos> solidBlocks = new HashSet<>();
    protected long gameTime;

    public Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean m_5776_() { // isClientSide
        return clientSide;
    }

    public long m_46467_() { // getGameTime
        return gameTime;
    }

    public List<Entity> getEntities() {
        return entities;
    }

    public void addFreshEntity(Entity entity) {
        entities.add(entity);
        MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this));
    }

    public void setSolidBlock(BlockPos pos) {
        solidBlocks.add(pos);
    }

    /** True when no solid block lies on the straight line between the two points. */
    public boolean hasLineOfSight(Vec3 from, Vec3 to) {
        double dx = to.f_82479_ - from.f_82479_;
        double dy = to.f_82480_ - from.f_82480_;
        double dz = to.f_82481_ - from.f_82481_;
        int steps = (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) * 10.0D);
        for (int i = 1; i < steps; i++) {
            double t = (double) i / steps;
            BlockPos pos = new BlockPos((int) Math.floor(from.f_82479_ + dx * t), (int) Math.floor(from.f_82480_ + dy * t),
                    (int) Math.floor(from.f_82481_ + dz * t));
            if (solidBlocks.contains(pos)) {
                return false;
            }
        }
        return true;
    }

    public void tick() {
        gameTime++;
        for (Entity entity : new ArrayList<>(entities)) {
            entity.tick();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, this));
    }
}
