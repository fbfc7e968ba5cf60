/* Stand-in for Scorched Guns' PropertyHelper (not the real class): a gun's model origin and muzzle-flash position. */
package top.ribs.scguns.client.util;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import top.ribs.scguns.common.Gun;

public final class PropertyHelper {
    public static final Vec3 GUN_DEFAULT_ORIGIN = new Vec3(8.0D, 0.0D, 8.0D);

    private PropertyHelper() {
    }

    /** Stand-in guns keep their model at the default origin. */
    public static Vec3 getModelOrigin(ItemStack stack, Vec3 defaultOrigin) {
        return defaultOrigin;
    }

    public static Vec3 getMuzzleFlashPosition(ItemStack stack, Gun modifiedGun) {
        return modifiedGun.muzzleFlashPosition;
    }
}
