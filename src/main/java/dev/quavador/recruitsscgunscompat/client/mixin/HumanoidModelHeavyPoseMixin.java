/*
 * Hands each humanoid model and its entity to the heavy grip bridge once the model's m_6973_
 * animation setup has finished. Injecting at TAIL means any arm pose the bridge writes is set
 * after the method's own body has run, not before it.
 */
package dev.quavador.recruitsscgunscompat.client.mixin;

import dev.quavador.recruitsscgunscompat.client.HeavyGripVisualBridge;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = HumanoidModel.class, priority = 1, remap = false)
public abstract class HumanoidModelHeavyPoseMixin {
    /**
     * require = 1 makes the mixin fail at load instead of silently skipping if m_6973_ with this
     * descriptor is not found.
     */
    @Inject(
            method = "m_6973_(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
            at = @At("TAIL"),
            remap = false,
            require = 1
    )
    private void recruitsscgunscompat$afterAllSetupAnim(LivingEntity entity,
                                                        float limbSwing,
                                                        float limbSwingAmount,
                                                        float ageInTicks,
                                                        float netHeadYaw,
                                                        float headPitch,
                                                        CallbackInfo info) {
        // The double cast through Object is needed because the mixin class is not a HumanoidModel
        // subtype at compile time.
        HeavyGripVisualBridge.applyFinalArmPose((HumanoidModel<?>) (Object) this, entity);
    }
}
