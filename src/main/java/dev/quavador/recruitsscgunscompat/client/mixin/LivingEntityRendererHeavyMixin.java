/*
 * Brackets each living-entity render with HeavyGripVisualBridge yaw begin and end calls. When the
 * main-hand item is a Scorched Guns GunItem, it also opens a muzzle-anchor capture in
 * RecruitBeamClientBridge and records a base point from the pose stack. The head hooks run before
 * any of the renderer's own pose changes, so they see the caller's stack untouched. At return, the
 * anchor capture is closed first and the yaw end call comes second, the reverse of the head order.
 */
package dev.quavador.recruitsscgunscompat.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.quavador.recruitsscgunscompat.client.HeavyGripVisualBridge;
import dev.quavador.recruitsscgunscompat.client.RecruitBeamClientBridge;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import top.ribs.scguns.common.Gun;
import top.ribs.scguns.item.GunItem;

@Mixin(value = LivingEntityRenderer.class, remap = false)
public abstract class LivingEntityRendererHeavyMixin {
    /**
     * SRG name and descriptor of render, shared by both injections. With remap off it must match
     * the runtime method exactly.
     */
    private static final String RENDER =
            "m_7392_(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V";

    @Inject(method = RENDER, at = @At("HEAD"), remap = false)
    private void recruitsscgunscompat$beginHeavyRender(LivingEntity entity, float entityYaw, float partialTicks,
                                                       PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                                                       CallbackInfo info) {
        HeavyGripVisualBridge.beginHeavyRenderYaw(entity);
        ItemStack weapon = entity.m_21205_();
        if (weapon.m_41720_() instanceof GunItem gunItem) {
            Gun modifiedGun = gunItem.getModifiedGun(weapon);
            RecruitBeamClientBridge.beginHeavyMuzzleAnchorCapture(poseStack, entity, weapon, modifiedGun);
            RecruitBeamClientBridge.captureHeavyMuzzleBase(poseStack, entity, weapon, modifiedGun);
        }
    }

    @Inject(method = RENDER, at = @At("RETURN"), remap = false)
    private void recruitsscgunscompat$endHeavyRender(LivingEntity entity, float entityYaw, float partialTicks,
                                                     PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                                                     CallbackInfo info) {
        // This runs for every entity, including those whose head call skipped opening the capture
        // because they held no gun.
        RecruitBeamClientBridge.endHeavyMuzzleAnchorCapture(entity);
        HeavyGripVisualBridge.endHeavyRenderYaw(entity);
    }
}
