/*
 * Stand-in for Minecraft's client (not the real one): its level and a frame that draws each present humanoid entity
 * at its interpolated position, then Scorched Guns' beam pass, into a recording buffer (the camera sits at the origin).
 */
package net.minecraft.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import top.ribs.scguns.client.handler.BeamHandler;

public class Minecraft {
    public final ClientLevel level = new ClientLevel();
    public final LivingEntityRenderer<LivingEntity, HumanoidModel<LivingEntity>> humanoidRenderer =
            new LivingEntityRenderer<>(new HumanoidModel<>());

    public MultiBufferSource.BufferSource renderFrame(float partialTicks) {
        MultiBufferSource.BufferSource buffer = new MultiBufferSource.BufferSource();
        PoseStack poseStack = new PoseStack();
        for (Entity entity : level.getEntities()) {
            if (entity instanceof LivingEntity living && !(entity instanceof Player) && !entity.m_213877_()) {
                poseStack.m_85836_();
                poseStack.m_85837_(entity.f_19854_ + (entity.m_20185_() - entity.f_19854_) * partialTicks,
                        entity.f_19855_ + (entity.m_20186_() - entity.f_19855_) * partialTicks,
                        entity.f_19856_ + (entity.m_20189_() - entity.f_19856_) * partialTicks);
                humanoidRenderer.m_7392_(living, living.m_146908_(), partialTicks, poseStack, buffer, 0xF000F0);
                poseStack.m_85849_();
            }
        }
        BeamHandler.renderActiveBeams(this, partialTicks, poseStack, buffer);
        return buffer;
    }
}
