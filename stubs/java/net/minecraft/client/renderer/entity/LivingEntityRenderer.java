/*
 * Stand-in for Minecraft's humanoid LivingEntityRenderer (not the real class): turns by the body yaw, draws the body
 * as a line from the model's centre to its front, poses the model, takes its arms' transforms and draws the held item
 * through the item-in-hand layer.
 */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class LivingEntityRenderer<T extends LivingEntity, M extends HumanoidModel<T>> {
    public static final ResourceLocation BODY_TEXTURE = new ResourceLocation("textures/entity/body.png");

    private final M model;
    private final ItemInHandLayer<T, M> itemLayer;

    public LivingEntityRenderer(M model) {
        this.model = model;
        this.itemLayer = new ItemInHandLayer<>(model, new ItemInHandRenderer());
    }

    public M getModel() {
        return model;
    }

    public void m_7392_(T entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer,
                        int light) { // render
        poseStack.m_85836_();
        float bodyYaw = entity.f_20884_ + (entity.f_20883_ - entity.f_20884_) * partialTicks;
        float headYaw = entity.f_20886_ + (entity.f_20885_ - entity.f_20886_) * partialTicks;
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyYaw));
        poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
        poseStack.m_85837_(0.0D, -1.501D, 0.0D);
        buffer.vertex(BODY_TEXTURE, poseStack.m_85850_().m_252922_(), 0.0F, 0.0F, 0.0F);
        buffer.vertex(BODY_TEXTURE, poseStack.m_85850_().m_252922_(), 0.0F, 0.0F, -0.5F);
        model.m_6973_(entity, 0.0F, 0.0F, 0.0F, headYaw - bodyYaw, entity.m_146909_());
        for (ModelPart arm : new ModelPart[] {model.f_102811_, model.f_102812_}) {
            poseStack.m_85836_();
            arm.m_104299_(poseStack);
            poseStack.m_85849_();
        }
        itemLayer.render(poseStack, buffer, light, entity);
        poseStack.m_85849_();
    }
}
