/* Stand-in for Minecraft's Goal (not the real class), under SRG names. */
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
    public abstract boolean m_8036_(); // canUse

    public void m_8037_() { // tick
    }
}
