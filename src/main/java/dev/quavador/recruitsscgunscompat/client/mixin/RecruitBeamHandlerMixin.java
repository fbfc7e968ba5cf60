/*
 * Adds recruit beams to the gun mod's beam handler. At the start of renderActiveBeams the bridge
 * draws every recruit beam with the same partial tick, pose stack and buffer. After each
 * updateBeam completes, the beam's id is reported to the bridge.
 */
package dev.quavador.recruitsscgunscompat.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.quavador.recruitsscgunscompat.client.RecruitBeamClientBridge;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "top.ribs.scguns.client.handler.BeamHandler", remap = false)
public abstract class RecruitBeamHandlerMixin {
    @Inject(method = "renderActiveBeams", at = @At("HEAD"), remap = false)
    private static void recruitsscgunscompat$renderRecruitBeams(Minecraft mc, float partialTicks, PoseStack poseStack,
                                                                final MultiBufferSource.BufferSource buffer, CallbackInfo ci) {
        // HEAD placement draws recruit beams before the handler's own beams, into the same buffer
        // source.
        RecruitBeamClientBridge.renderAllRecruitBeams(partialTicks, poseStack, buffer);
    }

    @Inject(method = "updateBeam", at = @At("RETURN"), remap = false)
    private static void recruitsscgunscompat$noteRecruitBeamUpdate(UUID beamId, Vec3 start, Vec3 end, CallbackInfo ci) {
        // At RETURN, the note is taken only once updateBeam has finished normally; if it throws,
        // nothing is recorded.
        RecruitBeamClientBridge.noteBeamUpdate(beamId);
    }
}
