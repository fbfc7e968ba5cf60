/* Stand-in for Minecraft's Attributes registry (not the real class): the one attribute its callers use. */
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    public static final Attribute f_22277_ = new Attribute(); // FOLLOW_RANGE

    private Attributes() {
    }
}
