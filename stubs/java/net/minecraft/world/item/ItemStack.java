/* Stand-in for Minecraft's ItemStack (not the real class): an item, a count and a tag, under SRG names. */
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private int count;
    private final CompoundTag tag = new CompoundTag();

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item m_41720_() { // getItem
        return item;
    }

    public CompoundTag m_41783_() { // getTag
        return tag;
    }

    public boolean m_41619_() { // isEmpty
        return item == null || count <= 0;
    }

    public int m_41613_() { // getCount
        return count;
    }

    public ItemStack m_41777_() { // copy (stand-in callers copy ammunition, whose tag stays empty)
        return new ItemStack(item, count);
    }

    public void m_41764_(int count) { // setCount
        this.count = count;
    }

    public void m_41774_(int amount) { // shrink
        this.count -= amount;
    }
}
