/* Stand-in for Minecraft's AttributeInstance (not the real class): its base value, under SRG names. */
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
    private double baseValue;

    public double m_22115_() { // getBaseValue
        return baseValue;
    }

    public void m_22100_(double baseValue) { // setBaseValue
        this.baseValue = baseValue;
    }
}
