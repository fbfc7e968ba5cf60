/* Stand-in for Minecraft's Sensing (not the real class): line of sight between the eyes, blocked by solid blocks. */
package net.minecraft.world.entity.ai.sensing;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class Sensing {
    private final Mob mob;

    public Sensing(Mob mob) {
        this.mob = mob;
    }

    /**
     * Unlike Minecraft, results are not cached per tick.
     */
    public boolean m_148306_(Entity target) { // hasLineOfSight
        return mob.m_9236_().hasLineOfSight(mob.eyePosition(), target.eyePosition());
    }
}
