/* Stand-in for Minecraft's ItemDisplayContext (not the real enum): the contexts a held item is drawn in. */
package net.minecraft.world.item;

/**
 * Only two of Minecraft's contexts are kept.
 */
public enum ItemDisplayContext {
    THIRD_PERSON_LEFT_HAND,
    THIRD_PERSON_RIGHT_HAND
}
