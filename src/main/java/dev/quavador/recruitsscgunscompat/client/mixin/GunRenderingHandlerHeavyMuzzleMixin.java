/*
 * Hooks Scorched Guns' GunRenderingHandler around its muzzle-flash drawing. Each renderMuzzleFlash
 * call is bracketed by HeavyGripVisualBridge begin and end calls for the same entity. At the start
 * of every drawMuzzleFlash, the current pose stack goes first to RecruitBeamClientBridge and then
 * to HeavyGripVisualBridge. The target is named by string, and remap is off, so the method names
 * here must match the handler's runtime names exactly as written.
 */
package dev.quavador.recruitsscgunscompat.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.quavador.recruitsscgunscompat.client.HeavyGripVisualBridge;
import dev.quavador.recruitsscgunscompat.client.RecruitBeamClientBridge;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import top.ribs.scguns.common.Gun;

@Mixin(targets = "top.ribs.scguns.client.handler.GunRenderingHandler", remap = false)
public abstract class GunRenderingHandlerHeavyMuzzleMixin {
    /**
     * Runs before any of renderMuzzleFlash's own code, so the bridge learns about the entity
     * before the flash is drawn.
     */
    @Inject(method = "renderMuzzleFlash", at = @At("HEAD"), remap = false)
    private void recruitsscgunscompat$beginHeavyMuzzleFlashYaw(LivingEntity entity, PoseStack poseStack,
                                                               MultiBufferSource buffer, ItemStack weapon,
                                                               ItemDisplayContext context, float partialTicks,
                                                               CallbackInfo info) {
        HeavyGripVisualBridge.beginHeavyMuzzleFlashYaw(entity);
    }

    /**
     * RETURN injects before each return instruction, so this end call runs on every normal exit.
     * An exception thrown out of renderMuzzleFlash bypasses it and leaves the begin call
     * unmatched.
     */
    @Inject(method = "renderMuzzleFlash", at = @At("RETURN"), remap = false)
    private void recruitsscgunscompat$endHeavyMuzzleFlashYaw(LivingEntity entity, PoseStack poseStack,
                                                             MultiBufferSource buffer, ItemStack weapon,
                                                             ItemDisplayContext context, float partialTicks,
                                                             CallbackInfo info) {
        HeavyGripVisualBridge.endHeavyMuzzleFlashYaw(entity);
    }

    @Inject(method = "drawMuzzleFlash", at = @At("HEAD"), remap = false)
    private void recruitsscgunscompat$anchorHeavyMuzzleFlash(ItemStack weapon, Gun modifiedGun, float random,
                                                             boolean flip, PoseStack poseStack,
                                                             MultiBufferSource buffer, float partialTicks,
                                                             ResourceLocation texture, LivingEntity entity,
                                                             CallbackInfo info) {
        // The capture comes first so that it sees the pose stack exactly as drawMuzzleFlash
        // received it, before the offset call below is given the same stack.
        RecruitBeamClientBridge.captureHeavyMuzzleCenter(poseStack, entity, weapon, modifiedGun);
        HeavyGripVisualBridge.offsetHeavyEntityMuzzleFlash(poseStack, entity);
    }
}
