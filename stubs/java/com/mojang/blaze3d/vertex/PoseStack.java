/* Stand-in for Minecraft's PoseStack (not the real class): a stack of JOML pose matrices, under SRG names. */
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    public static final class Pose {
        private final Matrix4f pose;

        private Pose(Matrix4f pose) {
            this.pose = pose;
        }

        public Matrix4f m_252922_() { // pose
            return pose;
        }
    }

    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.addLast(new Pose(new Matrix4f()));
    }

    public void m_85836_() { // pushPose
        poses.addLast(new Pose(new Matrix4f(poses.getLast().pose)));
    }

    public void m_85849_() { // popPose
        poses.removeLast();
    }

    public void m_85841_(float x, float y, float z) { // scale
        poses.getLast().pose.scale(x, y, z);
    }

    public void m_85837_(double x, double y, double z) { // translate
        poses.getLast().pose.translate((float) x, (float) y, (float) z);
    }

    public void m_252781_(Quaternionf rotation) { // mulPose
        poses.getLast().pose.rotate(rotation);
    }

    public Pose m_85850_() { // last
        return poses.getLast();
    }
}
