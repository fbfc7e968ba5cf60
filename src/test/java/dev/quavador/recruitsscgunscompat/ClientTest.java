package dev.quavador.recruitsscgunscompat;

import static dev.quavador.recruitsscgunscompat.StandInWorld.gun;
import static dev.quavador.recruitsscgunscompat.StandInWorld.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import com.mojang.blaze3d.vertex.PoseStack;
import com.talhanation.recruits.entities.CrossBowmanEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource.BufferSource;
import net.minecraft.client.renderer.MultiBufferSource.BufferSource.Vertex;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import top.ribs.scguns.client.handler.GunRenderingHandler;
import top.ribs.scguns.client.render.entity.BeamRenderer;
import top.ribs.scguns.item.GunItem;
import top.ribs.scguns.network.message.S2CMessageBeamUpdate;

/** Jobs 17 and 18: recruit beams on the client and heavy-weapon visuals. */
class ClientTest {
    /**
     * Three ticks, the wait AimTest shows for a first shot, so the recruit has fired by the time
     * this returns.
     */
    private static CrossBowmanEntity firing(StandInWorld world, ItemStack weapon) {
        CrossBowmanEntity recruit = world.recruit(weapon, 0, 0);
        recruit.m_6710_(world.mob(0, 10));
        world.tick(3);
        return recruit;
    }

    /**
     * Reduce keeps the later of each pair, so this yields the last update sent by this recruit.
     */
    private static S2CMessageBeamUpdate lastUpdate(CrossBowmanEntity recruit) {
        return sent().stream().filter(message -> message instanceof S2CMessageBeamUpdate update
                && update.shooterId().equals(recruit.m_20148_())).map(S2CMessageBeamUpdate.class::cast)
                .reduce((first, second) -> second).orElseThrow();
    }

    private static Vector3f mid(Vertex a, Vertex b) {
        // add with a destination vector writes into a new Vector3f and leaves a's position
        // unchanged.
        return a.position().add(b.position(), new Vector3f()).mul(0.5F);
    }

    private static void assertNear(Vec3 expected, Vector3f actual) {
        assertEquals(expected.f_82479_, actual.x, 1.0E-3);
        assertEquals(expected.f_82480_, actual.y, 1.0E-3);
        assertEquals(expected.f_82481_, actual.z, 1.0E-3);
    }

    /**
     * Vertices 0 and 1 are the two corners at the beam's start, so half their distance is the
     * beam's half width.
     */
    private static float halfWidth(List<Vertex> beam) {
        return beam.get(0).position().distance(beam.get(1).position()) / 2.0F;
    }

    private static LivingEntity clientCopy(StandInWorld world, CrossBowmanEntity recruit) {
        return (LivingEntity) world.client.level.copyOf(recruit);
    }

    /** Renders only this entity; the yaw of the drawn body's facing line. */
    private static float renderedFacing(StandInWorld world, LivingEntity entity, BufferSource buffer) {
        // Draws into the given buffer, so only this entity's vertices are read back from it.
        world.client.humanoidRenderer.m_7392_(entity, entity.m_146908_(), 1.0F, new PoseStack(), buffer, 0);
        List<Vertex> body = buffer.vertices(LivingEntityRenderer.BODY_TEXTURE);
        // Vector from vertex 0 to vertex 1 of the body, taken as the facing line.
        Vector3f front = body.get(1).position().sub(body.get(0).position(), new Vector3f());
        // atan2(-x, z) gives yaw in degrees: a front of (0, 0, 1) gives 0 and a front of (-1, 0,
        // 0) gives 90.
        return (float) Math.toDegrees(Math.atan2(-front.x, front.z));
    }

    private static void assertArm(ModelPart arm, float xRot, float yRot, float zRot) {
        // The model part stores radians; the expected values are given in degrees.
        assertEquals(xRot, Math.toDegrees(arm.f_104203_), 1.0E-3);
        assertEquals(yRot, Math.toDegrees(arm.f_104204_), 1.0E-3);
        assertEquals(zRot, Math.toDegrees(arm.f_104205_), 1.0E-3);
    }

    @Test
    void aRecruitBeamIsDrawnFromItsServerStartToItsEndWithScorchedGunsWidth() throws Exception {
        StandInWorld world = new StandInWorld();
        CrossBowmanEntity recruit = firing(world, gun("laser", "scguns:beam", "scguns:two_handed", 40, 30));
        S2CMessageBeamUpdate update = lastUpdate(recruit);
        List<Vertex> beam = world.client.renderFrame(1.0F).vertices(BeamRenderer.BEAM_TEXTURE);
        // One quad: vertices 0 and 1 at the start, 2 and 3 at the end, each pair centred on the
        // server's start and end points.
        assertEquals(4, beam.size());
        assertNear(update.start(), mid(beam.get(0), beam.get(1)));
        assertNear(update.end(), mid(beam.get(2), beam.get(3)));
        assertEquals(0.05F, halfWidth(beam), 1.0E-4F);
    }

    @Test
    void noBeamIsDrawnUntilTheRenderedAimMatches() throws Exception {
        StandInWorld world = new StandInWorld();
        CrossBowmanEntity recruit = firing(world, gun("laser", "scguns:beam", "scguns:two_handed", 40, 30));
        LivingEntity copy = clientCopy(world, recruit);
        // The client copy's body yaw is set 60 degrees away from the aim, which must hide the beam
        // for this frame.
        copy.f_20883_ = 60.0F;
        copy.f_20884_ = 60.0F;
        assertEquals(0, world.client.renderFrame(1.0F).vertices(BeamRenderer.BEAM_TEXTURE).size());
        // One more server tick, and the frame draws all four beam vertices again.
        world.tick(1);
        assertEquals(4, world.client.renderFrame(1.0F).vertices(BeamRenderer.BEAM_TEXTURE).size());
    }

    @Test
    void aHeavyBeamStartsAtTheHeavyMuzzleWithTheConfiguredWidth() throws Exception {
        StandInWorld world = new StandInWorld(null, "[visuals]\nheavyLaserBeamSize = 0.8\n");
        CrossBowmanEntity recruit = firing(world, gun("laser", "scguns:beam", "scguns:mini_gun", 40, 30));
        S2CMessageBeamUpdate update = lastUpdate(recruit);
        List<Vertex> beam = world.client.renderFrame(1.0F).vertices(BeamRenderer.BEAM_TEXTURE);
        Vector3f start = mid(beam.get(0), beam.get(1));
        Vector3f end = mid(beam.get(2), beam.get(3));
        // End minus start must equal the server's vector, so the heavy beam is moved but keeps its
        // direction and length.
        assertNear(new Vec3(update.end().f_82479_ - update.start().f_82479_, update.end().f_82480_
                - update.start().f_82480_, update.end().f_82481_ - update.start().f_82481_), end.sub(start, new Vector3f()));
        assertTrue(start.distance((float) update.start().f_82479_, (float) update.start().f_82480_,
                (float) update.start().f_82481_) > 0.5F, "moved to the heavy muzzle");
        // With heavyLaserBeamSize 0.8 the half width must be four times the 0.05 of the plain
        // beam.
        assertEquals(0.05F * 4.0F, halfWidth(beam), 1.0E-4F);

        StandInWorld hidden = new StandInWorld(null, "[visuals]\nheavyLaserBeamSize = 0.0\n");
        firing(hidden, gun("laser", "scguns:beam", "scguns:mini_gun", 40, 30));
        // A heavyLaserBeamSize of 0.0 draws no beam at all.
        assertEquals(0, hidden.client.renderFrame(1.0F).vertices(BeamRenderer.BEAM_TEXTURE).size());
    }

    /** Distance from the drawn muzzle flash to the heavy beam's start less the beam's eye-height baseline. */
    private static float flashToBeamBase(Vec3 flashPosition) throws Exception {
        StandInWorld world = new StandInWorld();
        ItemStack weapon = gun("laser", "scguns:beam", "scguns:mini_gun", 40, 30);
        ((GunItem) weapon.m_41720_()).getModifiedGun(weapon).muzzleFlashPosition = flashPosition;
        CrossBowmanEntity recruit = firing(world, weapon);
        BufferSource frame = world.client.renderFrame(1.0F);
        List<Vertex> beam = frame.vertices(BeamRenderer.BEAM_TEXTURE);
        List<Vertex> flash = frame.vertices(GunRenderingHandler.MUZZLE_FLASH_TEXTURE);
        // Lowering the beam start by eye height − 0.2 − 0.72 puts it on the baseline that the
        // flash is compared with.
        Vector3f beamBase = mid(beam.get(0), beam.get(1)).sub(0.0F, recruit.m_20192_() - 0.2F - 0.72F, 0.0F);
        // Vertices 0 and 2 are opposite corners of the flash quad, so their midpoint is its
        // centre.
        return beamBase.distance(mid(flash.get(0), flash.get(2)));
    }

    @Test
    void theMuzzleCentreCapturedFromTheFlashPoseIsKeptOnlyWhenItAgreesWithTheGunsProperties() throws Exception {
        assertEquals(0.72F, flashToBeamBase(new Vec3(8.0D, 10.0D, 14.0D)), 1.0E-3F,
                "the beam starts at the captured centre, which the flash is drawn 0.72 below");
        // The second sample lies far from the muzzle given by the gun's properties, so its
        // distance must differ from 0.72 by more than 0.5.
        assertTrue(Math.abs(flashToBeamBase(new Vec3(8.0D, 4.0D, -6.0D)) - 0.72F) > 0.5F,
                "a sample far from the properties' muzzle is rejected");
    }

    @Test
    void aHeavyRecruitRendersWithFixedArmsAYawOffsetAndItsFlashAtTheOriginalYaw() throws Exception {
        StandInWorld world = new StandInWorld();
        CrossBowmanEntity recruit = firing(world, gun("heavy", "scguns:automatic", "scguns:mini_gun", 0, 100));
        LivingEntity copy = clientCopy(world, recruit);
        float bodyYaw = copy.f_20883_;
        BufferSource buffer = new BufferSource();
        // A mini gun grip draws the body turned by +45 degrees, and the copy's own body yaw must
        // be the same after the render.
        assertEquals(bodyYaw + 45.0F, renderedFacing(world, copy, buffer), 1.0E-3F);
        assertEquals(bodyYaw, copy.f_20883_, "restored after rendering");

        HumanoidModel<LivingEntity> model = world.client.humanoidRenderer.getModel();
        assertArm(model.f_102811_, -15.0F, -45.0F, 0.0F);
        assertArm(model.f_102812_, -45.0F, 30.0F, 0.0F);
        // Setting xRot to 0 and calling m_104299_ must bring back −15, so the fixed pose is
        // applied again at that call.
        model.f_102811_.f_104203_ = 0.0F;
        model.f_102811_.m_104299_(new PoseStack());
        assertArm(model.f_102811_, -15.0F, -45.0F, 0.0F);
        List<Vertex> flash = buffer.vertices(GunRenderingHandler.MUZZLE_FLASH_TEXTURE);
        Vector3f across = flash.get(1).position().sub(flash.get(0).position(), new Vector3f());
        // The flash's across edge, by atan2(z, x) − 180, must match the unturned body yaw.
        assertEquals(bodyYaw, Math.toDegrees(Math.atan2(across.z, across.x)) - 180.0D, 1.0E-3);
    }

    @Test
    void armsAndYawOffsetFollowTheGripAndMirrorForTheLeftHand() throws Exception {
        StandInWorld world = new StandInWorld();
        CrossBowmanEntity bazooka = firing(world, gun("heavy", "scguns:semi_auto", "scguns:bazooka", 0, 1));
        LivingEntity left = clientCopy(world, bazooka);
        // Making the main arm the left one mirrors the bazooka pose: a −35 degree offset and the
        // arm angles swapped between sides.
        left.setMainArm(HumanoidArm.LEFT);
        HumanoidModel<LivingEntity> model = world.client.humanoidRenderer.getModel();
        assertEquals(left.f_20883_ - 35.0F, renderedFacing(world, left, new BufferSource()), 1.0E-3F);
        assertArm(model.f_102812_, -82.0F, 35.0F, 0.0F);
        assertArm(model.f_102811_, -88.0F, -35.0F, 4.0F);

        // A mini_gun_4 grip gives +45 degrees but its own arm angles, different from the plain
        // mini gun.
        LivingEntity minigun = clientCopy(world, firing(world, gun("heavy", "scguns:automatic", "scguns:mini_gun_4", 0, 100)));
        assertEquals(minigun.f_20883_ + 45.0F, renderedFacing(world, minigun, new BufferSource()), 1.0E-3F);
        assertArm(model.f_102811_, -60.0F, -55.0F, 0.0F);
        assertArm(model.f_102812_, -65.0F, -10.0F, 5.0F);

        LivingEntity rifleman = clientCopy(world, firing(world, StandInWorld.rifle()));
        assertEquals(rifleman.f_20883_, renderedFacing(world, rifleman, new BufferSource()), 1.0E-3F);
        // The model is shared between renders, so the rifle's render must have left the left arm's
        // xRot at 0.
        assertEquals(0.0F, model.f_102812_.f_104203_, "a light gun keeps the model's own pose");
    }
}
