/*
 * Stand-in for Scorched Guns' BeamRenderer (not the real class): a beam is a strip along its pose's Y axis, from the
 * interpolated start to the interpolated end, drawn through renderBeamPart.
 */
package top.ribs.scguns.client.render.entity;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public final class BeamRenderer {
    public static final ResourceLocation BEAM_TEXTURE = new ResourceLocation("scguns:textures/effect/beam.png");
    /** Scorched Guns' own beam half-width in blocks. */
    private static final float BEAM_HALF_WIDTH = 0.05F;

    private BeamRenderer() {
    }

    public static void renderBeam(PoseStack poseStack, MultiBufferSource.BufferSource buffer, float partialTicks,
                                  Vec3 start, Vec3 end, Vec3 previousStart, Vec3 previousEnd, float[] color,
                                  float fadeProgress) {
        Vector3f from = lerp(previousStart, start, partialTicks);
        Vector3f to = lerp(previousEnd, end, partialTicks);
        Vector3f direction = to.sub(from, new Vector3f());
        float length = direction.length();
        poseStack.m_85836_();
        poseStack.m_85837_(from.x, from.y, from.z);
        poseStack.m_252781_(new Quaternionf().rotationTo(new Vector3f(0.0F, 1.0F, 0.0F), direction.normalize()));
        renderBeamPart(poseStack, buffer, BEAM_TEXTURE, 0.0F, length, 0L, 1, 0, color, BEAM_HALF_WIDTH, partialTicks);
        poseStack.m_85849_();
    }

    public static void renderBeamPart(PoseStack poseStack, MultiBufferSource buffer, ResourceLocation texture,
                                      float textureOffset, float length, long startTime, int segmentCount, int side,
                                      float[] color, float width, float partialTick) {
        poseStack.m_85836_();
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        buffer.vertex(texture, pose, -width, 0.0F, 0.0F);
        buffer.vertex(texture, pose, width, 0.0F, 0.0F);
        buffer.vertex(texture, pose, width, length, 0.0F);
        buffer.vertex(texture, pose, -width, length, 0.0F);
        poseStack.m_85849_();
    }

    private static Vector3f lerp(Vec3 previous, Vec3 current, float partialTicks) {
        return new Vector3f((float) (previous.f_82479_ + (current.f_82479_ - previous.f_82479_) * partialTicks),
                (float) (previous.f_82480_ + (current.f_82480_ - previous.f_82480_) * partialTicks),
                (float) (previous.f_82481_ + (current.f_82481_ - previous.f_82481_) * partialTicks));
    }
}
