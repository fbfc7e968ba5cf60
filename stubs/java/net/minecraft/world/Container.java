/* Stand-in for Minecraft's Container (not the real interface), under SRG names. */
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int m_6643_(); // getContainerSize

    ItemStack m_8020_(int slot); // getItem

    void m_6596_(); // setChanged
}
