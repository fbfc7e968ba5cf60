/*
 * Widens recruit beams drawn by the gun mod's beam renderer by a factor read from the client beam
 * bridge. The hook runs inside renderBeamPart just after its first call to PoseStack m_85836_. Any
 * scale it adds therefore applies only to the geometry drawn after that call.
 */
package dev.quavador.recruitsscgunscompat.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.quavador.recruitsscgunscompat.client.RecruitBeamClientBridge;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "top.ribs.scguns.client.render.entity.BeamRenderer", priority = 1000, remap = false)
public abstract class BeamRendererWidthMixin {
    @Inject(
            method = "renderBeamPart(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/resources/ResourceLocation;FFJII[FFF)V",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;m_85836_()V", shift = At.Shift.AFTER, ordinal = 0),
            require = 1
    )
    private static void recruitsscgunscompat$scaleHeavyRecruitBeam(PoseStack poseStack, MultiBufferSource bufferSource,
                                                                   ResourceLocation texture, float beamTextureStartOffset,
                                                                   float beamLength, long beamStartTime, int segmentCount,
                                                                   int side, float[] color, float textureWidth,
                                                                   float partialTick, CallbackInfo info) {
        // The factor is read fresh on every beam part.
        float widthScale = RecruitBeamClientBridge.currentHeavyBeamWidthScale();
        // Factors within 0.0001 of 1 are ignored. For example, 1.00005 leaves the stack untouched,
        // while 1.5 gets scaled.
        if (Math.abs(widthScale - 1.0F) > 0.0001F) {
            // X and Z are scaled by the same factor and Y stays at 1.
            poseStack.m_85841_(widthScale, 1.0F, widthScale);
        }
    }
}
