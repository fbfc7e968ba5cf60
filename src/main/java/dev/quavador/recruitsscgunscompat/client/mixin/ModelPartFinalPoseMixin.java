/*
 * Calls the heavy grip bridge at the head of ModelPart m_104299_, before that method's own body
 * uses the given PoseStack. This gives the bridge a final point to act on a part's state.
 */
package dev.quavador.recruitsscgunscompat.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.quavador.recruitsscgunscompat.client.HeavyGripVisualBridge;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ModelPart.class, priority = 1000, remap = false)
public abstract class ModelPartFinalPoseMixin {
    @Inject(
            method = "m_104299_(Lcom/mojang/blaze3d/vertex/PoseStack;)V",
            at = @At("HEAD"),
            remap = false,
            require = 1
    )
    private void recruitsscgunscompat$beforePartTransform(PoseStack poseStack, CallbackInfo info) {
        // This fires for every ModelPart transformed, not only arms, so whatever the bridge does
        // here runs very often.
        HeavyGripVisualBridge.enforceAtPartTransform((ModelPart) (Object) this);
    }
}
