/*
 * Stand-in for Scorched Guns' Gun (not the real class): a gun's properties, built in code instead of read from the
 * gun's JSON; the display values are the ones Scorched Guns reads from the item's model properties.
 */
package top.ribs.scguns.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class Gun {
    public record FireMode(ResourceLocation id) {
    }

    public record GripType(ResourceLocation id) {
    }

    private final General general;
    private final Reloads reloads;
    private final Projectile projectile;
    private final Item ammo;
    /** Display data: muzzle-flash position in model pixels, beam colour. */
    public Vec3 muzzleFlashPosition = new Vec3(8.0D, 4.0D, -6.0D);
    public float[] beamColor = {1.0F, 0.2F, 0.2F};

    public Gun(String weaponType, String fireMode, String gripType, double beamMaxDistance, int rate,
               int reloadTimer, int maxAmmo, double projectileSpeed, Item ammo) {
        this.general = new General(weaponType, new FireMode(new ResourceLocation(fireMode)),
                new GripType(new ResourceLocation(gripType)), beamMaxDistance, rate);
        this.reloads = new Reloads(reloadTimer, maxAmmo);
        this.projectile = new Projectile(projectileSpeed);
        this.ammo = ammo;
    }

    public General getGeneral() {
        return general;
    }

    public Reloads getReloads() {
        return reloads;
    }

    public Projectile getProjectile(ItemStack stack) {
        return projectile;
    }

    public Item getCurrentAmmoItem(ItemStack stack) {
        return ammo;
    }

    public static class General {
        private final String weaponType;
        private final FireMode fireMode;
        private final GripType gripType;
        private final double beamMaxDistance;
        private final int rate;

        General(String weaponType, FireMode fireMode, GripType gripType, double beamMaxDistance, int rate) {
            this.weaponType = weaponType;
            this.fireMode = fireMode;
            this.gripType = gripType;
            this.beamMaxDistance = beamMaxDistance;
            this.rate = rate;
        }

        public String getWeaponType() {
            return weaponType;
        }

        public FireMode getFireMode() {
            return fireMode;
        }

        public GripType getGripType(ItemStack stack) {
            return gripType;
        }

        public double getBeamMaxDistance() {
            return beamMaxDistance;
        }

        public int getRate() {
            return rate;
        }
    }

    public static class Reloads {
        private final int reloadTimer;
        private final int maxAmmo;

        Reloads(int reloadTimer, int maxAmmo) {
            this.reloadTimer = reloadTimer;
            this.maxAmmo = maxAmmo;
        }

        public int getReloadTimer() {
            return reloadTimer;
        }

        public int getMaxAmmo() {
            return maxAmmo;
        }
    }

    public static class Projectile {
        private final double speed;

        Projectile(double speed) {
            this.speed = speed;
        }

        public double getSpeed() {
            return speed;
        }
    }
}
