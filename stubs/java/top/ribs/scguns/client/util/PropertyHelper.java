/* Stand-in for Scorched Guns' PropertyHelper (not the real class): a gun's model origin and muzzle-flash position. */
package top.ribs.scguns.client.util;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import top.ribs.scguns.common.Gun;
import top.ribs.scguns.item.GunItem;

public final class PropertyHelper {
    public static final Vec3 GUN_DEFAULT_ORIGIN = new Vec3(8.0D, 0.0D, 8.0D);

    private PropertyHelper() {
    }

    public static Vec3 getModelOrigin(ItemStack stack, Vec3 defaultOrigin) {
        Vec3 origin = ((GunItem) stack.m_41720_()).getModifiedGun(stack).modelOrigin;
        return origin != null ? origin : defaultOrigin;
    }

    public static Vec3 getMuzzleFlashPosition(ItemStack stack, Gun modifiedGun) {
        return modifiedGun.muzzleFlashPosition;
    }
}
