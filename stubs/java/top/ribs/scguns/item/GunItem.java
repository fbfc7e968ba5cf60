/* Stand-in for Scorched Guns' GunItem (not the real class): an item carrying its gun. */
package top.ribs.scguns.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import top.ribs.scguns.common.Gun;

public class GunItem extends Item {
    private final Gun gun;

    public GunItem(String id, Gun gun) {
        super(id);
        this.gun = gun;
    }

    /** The gun with the stack's attachments applied; stand-in stacks carry none. */
    public Gun getModifiedGun(ItemStack stack) {
        return gun;
    }
}
