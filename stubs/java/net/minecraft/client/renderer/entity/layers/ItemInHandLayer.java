/* Stand-in for Minecraft's ItemInHandLayer (not the real class): draws the main-hand item at the model's hand. */
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemInHandLayer<T extends LivingEntity, M extends HumanoidModel<T>> {
    private final M parentModel;
    private final ItemInHandRenderer itemInHandRenderer;

    public ItemInHandLayer(M parentModel, ItemInHandRenderer itemInHandRenderer) {
        this.parentModel = parentModel;
        this.itemInHandRenderer = itemInHandRenderer;
    }

    public M m_117386_() { // getParentModel
        return parentModel;
    }

    /**
     * Draws only the main-hand item, at the main arm. Minecraft's layer draws both the main-hand
     * and off-hand items, one at each arm, and scales them down for baby models.
     */
    public void render(PoseStack poseStack, MultiBufferSource buffer, int light, T entity) {
        HumanoidArm arm = entity.m_5737_();
        m_117184_(entity, entity.m_21205_(), arm == HumanoidArm.RIGHT ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                : ItemDisplayContext.THIRD_PERSON_LEFT_HAND, arm, poseStack, buffer, light);
    }

    protected void m_117184_(LivingEntity entity, ItemStack stack, ItemDisplayContext context, HumanoidArm arm,
                             PoseStack poseStack, MultiBufferSource buffer, int light) { // renderArmWithItem
        if (stack.m_41619_()) {
            return;
        }
        poseStack.m_85836_();
        m_117386_().m_6002_(arm, poseStack);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        boolean leftHand = arm == HumanoidArm.LEFT;
        poseStack.m_85837_((leftHand ? -1.0F : 1.0F) / 16.0F, 0.125D, -0.625D);
        itemInHandRenderer.renderItem(entity, stack, context, leftHand, poseStack, buffer, light);
        poseStack.m_85849_();
    }
}
