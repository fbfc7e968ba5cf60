/* Stand-in for Forge's LogicalSide (not the real enum). */
package net.minecraftforge.fml;

public enum LogicalSide {
    SERVER
}
