/* Stand-in for Minecraft's Attribute (not the real class): an attribute type, compared by identity. */
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
}
