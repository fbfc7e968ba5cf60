/* Stand-in for Minecraft's MultiBufferSource (not the real interface): takes vertices through a pose matrix. */
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import net.minecraft.resources.ResourceLocation;

public interface MultiBufferSource {
    void vertex(ResourceLocation texture, Matrix4f pose, float x, float y, float z);

    /** Records each vertex it is given, transformed by its pose, so what was drawn can be read back. */
    class BufferSource implements MultiBufferSource {
        public record Vertex(ResourceLocation texture, Vector3f position) {
        }

        private final List<Vertex> vertices = new ArrayList<>();

        @Override
        public void vertex(ResourceLocation texture, Matrix4f pose, float x, float y, float z) {
            vertices.add(new Vertex(texture, pose.transformPosition(x, y, z, new Vector3f())));
        }

        public List<Vertex> vertices(ResourceLocation texture) {
            return vertices.stream().filter(vertex -> vertex.texture.equals(texture)).toList();
        }
    }
}
