/*
 * After a recruit's upkeepReequip finishes, passes the recruit and the container it re-equipped
 * from to the ammo bridge, so gun ammo restocking follows the normal upkeep re-equip.
 */
package dev.quavador.recruitsscgunscompat.mixin;

import dev.quavador.recruitsscgunscompat.RecruitGunAmmoBridge;

import net.minecraft.world.Container;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.talhanation.recruits.entities.AbstractRecruitEntity", remap = false)
public abstract class RecruitUpkeepAmmoMixin {
    /**
     * TAIL runs once the upkeep's own re-equip has completed.
     */
    @Inject(method = "upkeepReequip", at = @At("TAIL"), remap = false)
    private void recruitsscgunscompat$restockGunAmmo(Container entityContainer, CallbackInfo ci) {
        RecruitGunAmmoBridge.restockFromUpkeep(this, entityContainer);
    }
}
