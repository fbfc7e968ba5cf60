/* Stand-in for Minecraft's SimpleContainer (not the real class): slots of stacks that merge up to 64. */
package net.minecraft.world;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private static final int MAX_STACK_SIZE = 64;

    private final ItemStack[] items;

    public SimpleContainer(int size) {
        items = new ItemStack[size];
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public int m_6643_() {
        return items.length;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    @Override
    public void m_6596_() {
    }

    /** addItem: merges into stacks of the same item, then fills empty slots; returns what did not fit. */
    public ItemStack m_19173_(ItemStack stack) {
        ItemStack remainder = stack.m_41777_();
        for (int pass = 0; pass < 2 && !remainder.m_41619_(); pass++) {
            for (int slot = 0; slot < items.length && !remainder.m_41619_(); slot++) {
                ItemStack present = items[slot];
                if (pass == 0 && !present.m_41619_() && present.m_41720_() == remainder.m_41720_()) {
                    int moved = Math.min(remainder.m_41613_(), MAX_STACK_SIZE - present.m_41613_());
                    present.m_41764_(present.m_41613_() + moved);
                    remainder.m_41774_(moved);
                } else if (pass == 1 && present.m_41619_()) {
                    items[slot] = remainder;
                    remainder = ItemStack.EMPTY;
                }
            }
        }
        return remainder;
    }
}
