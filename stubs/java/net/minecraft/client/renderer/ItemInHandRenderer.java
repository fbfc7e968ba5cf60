/* Stand-in for Minecraft's ItemInHandRenderer (not the real class): hands a held gun to Scorched Guns' renderer. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import top.ribs.scguns.client.handler.GunRenderingHandler;
import top.ribs.scguns.item.GunItem;

public class ItemInHandRenderer {
    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
                           PoseStack poseStack, MultiBufferSource buffer, int light) {
        if (stack.m_41720_() instanceof GunItem) {
            GunRenderingHandler.get().renderWeapon(entity, stack, context, poseStack, buffer, light);
        }
    }
}
