/* Stand-in for Minecraft's ModelPart (not the real class): a pivot and rotation in model pixels, under SRG names. */
package net.minecraft.client.model.geom;

import org.joml.Quaternionf;

import com.mojang.blaze3d.vertex.PoseStack;

public final class ModelPart {
    public float f_104200_; // x
    public float f_104201_; // y
    public float f_104202_; // z
    public float f_104203_; // xRot
    public float f_104204_; // yRot
    public float f_104205_; // zRot

    public void m_104299_(PoseStack poseStack) { // translateAndRotate
        poseStack.m_85837_(f_104200_ / 16.0F, f_104201_ / 16.0F, f_104202_ / 16.0F);
        if (f_104203_ != 0.0F || f_104204_ != 0.0F || f_104205_ != 0.0F) {
            poseStack.m_252781_(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        }
    }
}
