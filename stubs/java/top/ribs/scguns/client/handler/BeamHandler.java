/*
 * Stand-in for Scorched Guns' client BeamHandler (not the real class): the active beams by shooter UUID, updated and
 * ended by the beam messages. Scorched Guns' own drawing of players' beams is not part of this stand-in.
 */
package top.ribs.scguns.client.handler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import top.ribs.scguns.common.Gun;

public final class BeamHandler {
    /** How long a beam stays visible after its last update. */
    private static final long BEAM_LINGER_MS = 250L;

    public static final Map<UUID, BeamInfo> activeBeams = new ConcurrentHashMap<>();

    private BeamHandler() {
    }

    public static class BeamInfo {
        public boolean isBeamActive;
        public long expiryTime;
        public Vec3 lastStartPos;
        public Vec3 startPos;
        public Vec3 lastEndPos;
        public Vec3 endPos;
        public boolean isBeamFireMode;
        public float fadeProgress;

        public void updateFade(float partialTicks) {
            long left = expiryTime - System.currentTimeMillis();
            fadeProgress = isBeamActive ? 1.0F : Math.max(0.0F, Math.min(1.0F, left / (float) BEAM_LINGER_MS));
        }
    }

    public static void updateBeam(UUID shooterId, Vec3 start, Vec3 end) {
        BeamInfo info = activeBeams.computeIfAbsent(shooterId, id -> new BeamInfo());
        info.lastStartPos = info.startPos == null ? start : info.startPos;
        info.lastEndPos = info.endPos == null ? end : info.endPos;
        info.startPos = start;
        info.endPos = end;
        info.isBeamActive = true;
        info.expiryTime = System.currentTimeMillis() + BEAM_LINGER_MS;
    }

    public static void stopBeam(UUID shooterId) {
        BeamInfo info = activeBeams.get(shooterId);
        if (info != null) {
            info.isBeamActive = false;
            info.expiryTime = System.currentTimeMillis();
        }
    }

    public static float[] getBeamColorForWeapon(ItemStack stack, Gun modifiedGun) {
        return modifiedGun.beamColor;
    }

    public static void renderActiveBeams(Minecraft mc, float partialTicks, PoseStack poseStack,
                                         MultiBufferSource.BufferSource buffer) {
    }
}
