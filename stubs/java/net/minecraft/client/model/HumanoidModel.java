/*
 * Stand-in for Minecraft's HumanoidModel (not the real class): its two arms. setupAnim rests them at their shoulder
 * pivots and raises the arm holding an item toward the head's pitch.
 */
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> implements ArmedModel {
    public final ModelPart f_102811_ = new ModelPart(); // rightArm
    public final ModelPart f_102812_ = new ModelPart(); // leftArm

    /**
     * Unlike Minecraft's, this ignores limb swing, age and head yaw.
     */
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
                        float headPitch) { // setupAnim
        rest(f_102811_, -5.0F);
        rest(f_102812_, 5.0F);
        if (!entity.m_21205_().m_41619_()) {
            ModelPart holding = entity.m_5737_() == HumanoidArm.RIGHT ? f_102811_ : f_102812_;
            holding.f_104203_ = (float) Math.toRadians(headPitch - 90.0F);
        }
    }

    private static void rest(ModelPart arm, float x) {
        arm.f_104200_ = x;
        arm.f_104201_ = 2.0F;
        arm.f_104202_ = 0.0F;
        arm.f_104203_ = 0.0F;
        arm.f_104204_ = 0.0F;
        arm.f_104205_ = 0.0F;
    }

    @Override
    public void m_6002_(HumanoidArm arm, PoseStack poseStack) {
        (arm == HumanoidArm.RIGHT ? f_102811_ : f_102812_).m_104299_(poseStack);
    }
}
