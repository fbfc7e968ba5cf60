/*
 * Lets HeavyGripVisualBridge take over drawing a held item in the item-in-hand layer. Before
 * renderArmWithItem's body runs, the bridge receives the layer, entity, stack, arm, pose stack,
 * buffers and light. If it reports that it drew the item, the layer's own drawing for that arm is
 * skipped.
 */
package dev.quavador.recruitsscgunscompat.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.quavador.recruitsscgunscompat.client.HeavyGripVisualBridge;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ItemInHandLayer.class, remap = false)
public abstract class ItemInHandLayerHeavyGunMixin {
    /**
     * The method is named by its SRG name and full descriptor with remap off, so it must match the
     * runtime method exactly. Because this runs at HEAD, the bridge is called even for empty
     * stacks, before the method's own empty check.
     */
    @Inject(
            method = "m_117184_(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;Lnet/minecraft/world/entity/HumanoidArm;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void recruitsscgunscompat$renderHeavyGun(LivingEntity entity, ItemStack stack, ItemDisplayContext context,
                                                     HumanoidArm arm, PoseStack poseStack, MultiBufferSource buffer,
                                                     int light, CallbackInfo info) {
        // The mixin class is not an ItemInHandLayer at compile time, so this is cast through
        // Object to pass the layer instance the code is merged into.
        if (HeavyGripVisualBridge.renderHeavyGun((ItemInHandLayer<?, ?>) (Object) this, entity, stack, context, arm,
                poseStack, buffer, light)) {
            info.cancel();
        }
    }
}
