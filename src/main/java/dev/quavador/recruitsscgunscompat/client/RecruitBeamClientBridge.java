/*
 * Draws recruit-fired beams on the client by walking Scorched Guns' active beam table each frame
 * and matching each shooter UUID to a client-side recruit. A beam is drawn only once the recruit's
 * interpolated body yaw, head yaw and pitch line up with it. For heavy-grip beam weapons, the beam
 * is moved to a muzzle point. That point comes first from a per-entity anchor captured while the
 * gun renders, and otherwise is rebuilt from the gun's model origin and muzzle-flash position. The
 * capture hooks share a thread-local context and must run begin, base, centre, end on one thread.
 * Heavy beams are drawn with a thread-local width scale that currentHeavyBeamWidthScale reports
 * during the draw.
 */
package dev.quavador.recruitsscgunscompat.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.quavador.recruitsscgunscompat.CompatServerConfig;
import dev.quavador.recruitsscgunscompat.RecruitGunAccuracyBridge;
import dev.quavador.recruitsscgunscompat.RecruitsScgunsCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import top.ribs.scguns.client.handler.BeamHandler;
import top.ribs.scguns.client.render.entity.BeamRenderer;
import top.ribs.scguns.common.Gun;

/** Client-side rendering of Scorched Guns beams fired by recruits. */
public final class RecruitBeamClientBridge {
    /**
     * Once-only log trackers keyed by entity object; the weak keys let an entry vanish when its
     * entity is collected, and logOnce synchronizes on each set because a WeakHashMap-backed set
     * is not thread-safe on its own.
     */
    private static final Set<Object> RENDER_LOGGED = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * UUID-keyed trackers are strong sets, so each UUID stays recorded and its message is never
     * repeated for the life of the client.
     */
    private static final Set<UUID> UPDATE_LOGGED = Collections.synchronizedSet(new HashSet<>());
    private static final Set<UUID> FAILURE_LOGGED = Collections.synchronizedSet(new HashSet<>());
    private static final Set<Object> AIM_WAIT_LOGGED = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Set<Object> HEAVY_BEAM_LOGGED = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Set<Object> EXACT_MUZZLE_CAPTURE_LOGGED = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Set<Object> EXACT_MUZZLE_REJECT_LOGGED = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Per-entity muzzle offset captured by captureHeavyMuzzleCenter and read by
     * calculateHeavyMuzzleOrigin; a new capture for the same entity replaces the old one, and weak
     * keys drop it with the entity.
     */
    private static final Map<Object, MuzzleAnchor> EXACT_MUZZLE_ANCHORS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Holds the capture in progress between the begin and end hooks on the calling thread only, so
     * captures on other threads cannot mix.
     */
    private static final ThreadLocal<MuzzleCaptureContext> MUZZLE_CAPTURE = new ThreadLocal<>();
    /**
     * Cached reflective handles into the gun library's property helper, filled together by
     * ensurePropertyHelperAccess; volatile so a thread that sees them non-null sees fully set
     * handles.
     */
    private static volatile Field propertyDefaultOriginField;
    private static volatile Method propertyModelOriginMethod;
    private static volatile Method propertyMuzzlePositionMethod;
    /**
     * Defaults to 1, meaning normal width; renderBeamWithProfile raises it only for the duration
     * of one heavy beam draw.
     */
    private static final ThreadLocal<Float> HEAVY_BEAM_WIDTH_SCALE = ThreadLocal.withInitial(() -> 1.0F);

    private RecruitBeamClientBridge() {}

    public static void renderAllRecruitBeams(float partialTicks, PoseStack poseStack, MultiBufferSource.BufferSource bufferSource) {
        try {
            // Each beam is guarded by its own try in renderRecruitBeam, so one bad beam does not
            // stop the rest; the outer catch only sees failures of the iteration itself.
            for (Map.Entry<UUID, BeamHandler.BeamInfo> entry : BeamHandler.activeBeams.entrySet()) {
                renderRecruitBeam(partialTicks, poseStack, bufferSource, entry.getKey(), entry.getValue());
            }
        } catch (Throwable error) {
            logFailure(null, "active-beam iteration", error);
        }
    }

    public static void noteBeamUpdate(UUID shooterUuid) {
        // Set.add returns false for a UUID already seen, so only the first update per shooter is
        // reported, whether or not the recruit resolved.
        if (shooterUuid == null || !UPDATE_LOGGED.add(shooterUuid)) return;
        if (RecruitsScgunsCompat.findClientRecruit(shooterUuid) != null) {
            System.out.println("[RecruitsScgunsCompat] Client received a Scorched Guns beam update and resolved its UUID to the client-side recruit.");
        } else {
            System.out.println("[RecruitsScgunsCompat] Client received a recruit beam update, but its client entity was not indexed yet; rendering will retry each frame.");
        }
    }

    /**
     * Runs a chain of early returns: no recruit for the UUID, an inactive beam past its expiry
     * time, a removed recruit, or a main-hand item that is not a beam weapon with a modified Gun
     * each skip the beam for this frame and let it be retried next frame.
     */
    private static void renderRecruitBeam(float partialTicks, PoseStack poseStack, MultiBufferSource.BufferSource bufferSource,
                                          UUID shooterUuid, BeamHandler.BeamInfo beamInfo) {
        try {
            if (shooterUuid == null || beamInfo == null) return;
            Object recruit = RecruitsScgunsCompat.findClientRecruit(shooterUuid);
            if (recruit == null) return;
            if (!beamInfo.isBeamActive && System.currentTimeMillis() > beamInfo.expiryTime) return;
            // Each reflective helper takes alternative member names and uses the first one found;
            // a failed lookup here counts as not removed.
            if (invokeBooleanIfPresent(recruit, "m_213877_", "isRemoved")) return;
            if (!(invokeNoArgs(recruit, "m_21205_", "getMainHandItem") instanceof ItemStack mainHand)
                    || !RecruitGunAccuracyBridge.isBeamWeapon(mainHand)) return;
            Object item = invokeNoArgs(mainHand, "m_41720_", "getItem");
            // The one-argument method is found by name and argument type, so the Gun comes from
            // the item's own getModifiedGun for this exact stack.
            if (!(invokeOneArg(item, mainHand, "getModifiedGun") instanceof Gun modifiedGun)) return;
            // Start and end are blended from last to current tick positions; if one side is null
            // the other is used as is.
            Vec3 start = interpolate(beamInfo.lastStartPos, beamInfo.startPos, partialTicks);
            Vec3 end = interpolate(beamInfo.lastEndPos, beamInfo.endPos, partialTicks);
            if (start == null || end == null) return;
            // Waiting returns before updateFade, so the fade does not advance while the recruit is
            // still turning toward the server's firing direction.
            if (!isVisualAimAligned(recruit, start, end, partialTicks)) {
                logOnce(AIM_WAIT_LOGGED, recruit,
                        "[RecruitsScgunsCompat] Held recruit beam rendering until the client-side gun turn matched the server firing direction.");
                return;
            }
            // Set on every frame from the held stack, so a weapon swap changes the fire mode the
            // fade logic sees.
            beamInfo.isBeamFireMode = RecruitGunAccuracyBridge.isContinuousBeam(mainHand);
            beamInfo.updateFade(partialTicks);
            float[] color = BeamHandler.getBeamColorForWeapon(mainHand, modifiedGun);
            boolean heavy = RecruitGunAccuracyBridge.isHeavyGripWeapon(mainHand);
            if (heavy) {
                // Move the whole beam so it starts at the heavy muzzle, keeping its direction and length.
                Vec3 heavyStart = calculateHeavyMuzzleOrigin(recruit, mainHand, modifiedGun, partialTicks);
                if (heavyStart != null) {
                    // Example: start (0, 1, 0), heavy muzzle (0.5, 1.2, 0) gives delta (0.5, 0.2,
                    // 0), and end moves by the same amount, so the beam keeps its length and
                    // direction.
                    Vec3 delta = subtract(heavyStart, start);
                    start = heavyStart;
                    end = add(end, delta);
                }
            }
            // A false result means the heavy width is configured as zero or less, so nothing was
            // drawn and the render log lines are skipped.
            if (!renderBeamWithProfile(poseStack, bufferSource, partialTicks, start, end, color, beamInfo.fadeProgress, heavy)) return;
            if (heavy) {
                logOnce(HEAVY_BEAM_LOGGED, recruit,
                        "[RecruitsScgunsCompat] Anchored the heavy recruit laser from Scorched Guns' captured muzzle-flash centre (with attachment-aware reconstruction only as the startup fallback) and used the configured heavy-only width.");
            }
            logOnce(recruit, "[RecruitsScgunsCompat] Rendered a recruit laser through the final active-beam loop using Scorched Guns' native texture and weapon-defined colors.");
        } catch (Throwable error) {
            logFailure(shooterUuid, "recruit beam rendering", error);
        }
    }

    /** Render Scorched Guns' beam, using the configured heavy-only width for heavy weapons. */
    private static boolean renderBeamWithProfile(PoseStack poseStack, MultiBufferSource.BufferSource bufferSource,
                                                 float partialTicks, Vec3 start, Vec3 end, float[] color,
                                                 float fadeProgress, boolean usingHeavyMuzzle) {
        // Both start/end pairs passed to the renderer are the same points, since start and end are
        // already interpolated here.
        if (!usingHeavyMuzzle) {
            BeamRenderer.renderBeam(poseStack, bufferSource, partialTicks, start, end, start, end, color, fadeProgress);
            return true;
        }
        double scaledWidth = CompatServerConfig.heavyLaserBeamSize();
        if (scaledWidth <= 0.0D) return false;
        // The configured size is multiplied by 5 to get the scale; for example 0.2 gives 1.0
        // (normal width) and 0.4 gives 2.0.
        float scale = (float) (scaledWidth * 5.0D);
        float previous = HEAVY_BEAM_WIDTH_SCALE.get();
        HEAVY_BEAM_WIDTH_SCALE.set(scale);
        try {
            BeamRenderer.renderBeam(poseStack, bufferSource, partialTicks, start, end, start, end, color, fadeProgress);
        } finally {
            // Restores the earlier scale even if the renderer throws; when the earlier value was
            // the default 1 the thread-local is cleared, and withInitial then yields 1 again on
            // the next read.
            if (previous == 1.0F) {
                HEAVY_BEAM_WIDTH_SCALE.remove();
            } else {
                HEAVY_BEAM_WIDTH_SCALE.set(previous);
            }
        }
        return true;
    }

    /** Width scale of the beam currently being rendered on this thread. */
    public static float currentHeavyBeamWidthScale() {
        // Returns 1 unless a heavy beam draw is in progress on this same thread.
        Float value = HEAVY_BEAM_WIDTH_SCALE.get();
        return value == null ? 1.0F : value;
    }

    /**
     * Compares the beam's heading with the recruit's interpolated body yaw, head yaw and pitch,
     * allowing 8 degrees of yaw and 10 degrees of pitch; any reflection failure returns true, so
     * the beam is then drawn without waiting.
     */
    private static boolean isVisualAimAligned(Object recruit, Vec3 start, Vec3 end, float partialTicks) {
        try {
            double dx = end.f_82479_ - start.f_82479_;
            double dy = end.f_82480_ - start.f_82480_;
            double dz = end.f_82481_ - start.f_82481_;
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            // A beam with almost no length has no direction to compare, so it counts as aligned.
            if (horizontal < 1.0E-6D && Math.abs(dy) < 1.0E-6D) return true;

            // Converts the direction into the same yaw convention as the entity rotations; for
            // example a direction with dx = 0, dz = 1 gives atan2 of 90 degrees minus 90, which is
            // yaw 0.
            float beamYaw = (float) (Math.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;
            // Pitch is negative when the beam rises; dy = 1 over horizontal 1 gives -45 degrees.
            float beamPitch = (float) -(Math.atan2(dy, horizontal) * (180.0D / Math.PI));
            float bodyYaw = lerpDegrees(readFloatField(recruit, "f_20884_", "yBodyRotO"),
                    readFloatField(recruit, "f_20883_", "yBodyRot"), partialTicks);
            float headYaw = lerpDegrees(readFloatField(recruit, "f_20886_", "yHeadRotO"),
                    readFloatField(recruit, "f_20885_", "yHeadRot"), partialTicks);
            float renderedPitch = lerp(readFloatField(recruit, "f_19860_", "xRotO"),
                    ((Number) invokeNoArgs(recruit, "m_146909_", "getXRot")).floatValue(), partialTicks);
            // Yaw differences are wrapped so that 355 against 3 counts as 8 degrees apart, not
            // 352; pitch is compared directly.
            return Math.abs(wrapDegrees(beamYaw - bodyYaw)) <= 8.0F
                    && Math.abs(wrapDegrees(beamYaw - headYaw)) <= 8.0F
                    && Math.abs(beamPitch - renderedPitch) <= 10.0F;
        } catch (Throwable error) {
            return true;
        }
    }

    /** Transient render-thread context used to recover Scorched Guns' muzzle-flash local anchor. */
    public static void beginHeavyMuzzleAnchorCapture(PoseStack poseStack, LivingEntity shooter,
                                                     ItemStack weapon, Gun modifiedGun) {
        // A capture starts only for heavy-grip beam weapons with every argument present; any other
        // call clears a stale context, so later base and centre hooks on this thread do nothing.
        if (poseStack != null && shooter != null && weapon != null && modifiedGun != null
                && RecruitGunAccuracyBridge.isBeamWeapon(weapon)
                && RecruitGunAccuracyBridge.isHeavyGripWeapon(weapon)) {
            MUZZLE_CAPTURE.set(new MuzzleCaptureContext(shooter, weapon, modifiedGun));
        } else {
            MUZZLE_CAPTURE.remove();
        }
    }

    /** Record the base pose matrix that the muzzle-flash matrix is later measured against. */
    public static void captureHeavyMuzzleBase(PoseStack poseStack, LivingEntity shooter,
                                              ItemStack weapon, Gun modifiedGun) {
        MuzzleCaptureContext context = MUZZLE_CAPTURE.get();
        // Identity checks on entity, stack and Gun keep a sample from another entity's render from
        // being paired with this context.
        if (context == null || !context.matches(shooter, weapon, modifiedGun) || poseStack == null) {
            return;
        }
        context.baseMatrix = MatrixSnapshot.capture(poseStack);
    }

    /** Capture the final matrix just before Scorched Guns renders the muzzle flash. */
    public static void captureHeavyMuzzleCenter(PoseStack poseStack, LivingEntity shooter,
                                                ItemStack weapon, Gun modifiedGun) {
        MuzzleCaptureContext context = MUZZLE_CAPTURE.get();
        // Needs the base matrix from captureHeavyMuzzleBase first; without it the sample is
        // ignored and any earlier anchor stays.
        if (context == null || !context.matches(shooter, weapon, modifiedGun)
                || context.baseMatrix == null || poseStack == null) {
            return;
        }
        try {
            MatrixSnapshot muzzleMatrix = MatrixSnapshot.capture(poseStack);
            // The pose translation between base and flash matrices, expressed in the base matrix's
            // frame.
            Vec3 relativeLocal = relativeOrigin(context.baseMatrix, muzzleMatrix);
            if (relativeLocal == null) return;

            // Uses the current body yaw and pitch, not values blended by partial ticks, to undo
            // the rotation that positioned the flash.
            float bodyYaw = readFloatField(shooter, "f_20883_", "yBodyRot");
            float pitch = ((Number) invokeNoArgs(shooter, "m_146909_", "getXRot")).floatValue();
            Vec3 localMuzzle = inverseRotateMuzzleOffset(relativeLocal, bodyYaw, pitch);
            // Scale is the entity's height divided by 1.8, so a height of 1.8 gives scale 1 and
            // 0.9 gives 0.5.
            double scale = ((Number) invokeNoArgs(shooter, "m_20206_", "getBbHeight")).doubleValue() / 1.8D;
            Vec3 expectedLocal = calculatePropertyMuzzleLocal(weapon, modifiedGun, scale);
            // The sample is kept only if its length is plausible and it lies within 0.9 of the
            // offset rebuilt from the gun's properties; otherwise the property-based fallback is
            // used for this entity.
            if (!isSensibleMuzzleLocal(localMuzzle) || expectedLocal == null
                    || distance(localMuzzle, expectedLocal) > 0.90D) {
                logOnce(EXACT_MUZZLE_REJECT_LOGGED, shooter,
                        "[RecruitsScgunsCompat] Rejected an unexpected heavy muzzle-flash matrix sample and kept the attachment-aware fallback anchor.");
                return;
            }

            // The anchor stores the Item, not the stack, so it stays valid while the same item is
            // held, even if the stack changes.
            EXACT_MUZZLE_ANCHORS.put(shooter, new MuzzleAnchor(weapon.m_41720_(), localMuzzle));
            logOnce(EXACT_MUZZLE_CAPTURE_LOGGED, shooter,
                    "[RecruitsScgunsCompat] Captured the authoritative heavy-laser muzzle centre directly from Scorched Guns' final muzzle-flash PoseStack.");
        } catch (Throwable error) {
            logFailure(null, "exact heavy muzzle capture", error);
        }
    }

    public static void endHeavyMuzzleAnchorCapture(LivingEntity shooter) {
        MuzzleCaptureContext context = MUZZLE_CAPTURE.get();
        // Clears the context when it belongs to this shooter, or when none is set; an end call for
        // a different shooter leaves the active capture alone.
        if (context == null || context.entity == shooter) {
            MUZZLE_CAPTURE.remove();
        }
    }

    /**
     * Builds the world muzzle point from the recruit's interpolated position and rotation plus a
     * local offset; any reflection failure returns null, and the caller then keeps the unshifted
     * beam.
     */
    private static Vec3 calculateHeavyMuzzleOrigin(Object recruit, ItemStack weapon, Gun modifiedGun, float partialTicks) {
        try {
            double originX = lerp(readDoubleField(recruit, "f_19854_", "xo"),
                    ((Number) invokeNoArgs(recruit, "m_20185_", "getX")).doubleValue(), partialTicks);
            double originY = lerp(readDoubleField(recruit, "f_19855_", "yo"),
                    ((Number) invokeNoArgs(recruit, "m_20186_", "getY")).doubleValue(), partialTicks);
            double originZ = lerp(readDoubleField(recruit, "f_19856_", "zo"),
                    ((Number) invokeNoArgs(recruit, "m_20189_", "getZ")).doubleValue(), partialTicks);
            double eyeHeight = ((Number) invokeNoArgs(recruit, "m_20192_", "getEyeHeight")).doubleValue();
            double scale = ((Number) invokeNoArgs(recruit, "m_20206_", "getBbHeight")).doubleValue() / 1.8D;
            float bodyYaw = lerpDegrees(readFloatField(recruit, "f_20884_", "yBodyRotO"),
                    readFloatField(recruit, "f_20883_", "yBodyRot"), partialTicks);
            float pitch = lerp(readFloatField(recruit, "f_19860_", "xRotO"),
                    ((Number) invokeNoArgs(recruit, "m_146909_", "getXRot")).floatValue(), partialTicks);

            Vec3 local = null;
            MuzzleAnchor exact = EXACT_MUZZLE_ANCHORS.get(recruit);
            // A captured anchor is used only while the recruit holds the same item it was captured
            // with; otherwise the offset is rebuilt from the gun properties.
            if (exact != null && exact.matches(weapon)) {
                local = exact.localOffset;
            }
            if (local == null) {
                local = calculatePropertyMuzzleLocal(weapon, modifiedGun, scale);
            }
            if (local == null) return null;
            Vec3 world = rotateMuzzleOffset(local, bodyYaw, pitch);
            // Eye height minus a fixed 0.2 baseline and the heavy-only vertical
            // bias; positive bias values lower the beam.
            double verticalBias =
                    RecruitGunAccuracyBridge.heavyBeamVerticalOffset(weapon);
            // Example: y 64, eye height 1.5 and bias 0.1 give 64 + 1.5 - 0.2 - 0.1 = 65.2, before
            // the rotated offset's y is added.
            double finalY = originY + eyeHeight - 0.2D - verticalBias;
            return new Vec3(originX + world.f_82479_, finalY + world.f_82480_, originZ + world.f_82481_);
        } catch (Throwable error) {
            return null;
        }
    }

    /**
     * Returns an entity-local offset, or null when the property helper cannot be reached or gives
     * no origin or flash point.
     */
    private static Vec3 calculatePropertyMuzzleLocal(ItemStack weapon, Gun modifiedGun, double scale) {
        try {
            ensurePropertyHelperAccess();
            // Model origin and muzzle-flash point are both resolved from the held stack.
            Vec3 defaultOrigin = (Vec3) propertyDefaultOriginField.get(null);
            Vec3 modelOrigin = (Vec3) propertyModelOriginMethod.invoke(null, weapon, defaultOrigin);
            Vec3 itemFlashPoint = (Vec3) propertyMuzzlePositionMethod.invoke(null, weapon, modifiedGun);
            if (modelOrigin == null || itemFlashPoint == null) return null;

            // Flash point relative to the model origin; for example a flash point of (16, 0, -8)
            // against origin (0, 0, 0) gives (16, 0, -8), which becomes (1.8, -0.1, -1.5) at scale
            // 1.
            Vec3 flashOffset = new Vec3(
                    itemFlashPoint.f_82479_ - modelOrigin.f_82479_,
                    itemFlashPoint.f_82480_ - modelOrigin.f_82480_,
                    itemFlashPoint.f_82481_ - modelOrigin.f_82481_);
            // Scaled base offset plus the flash offset converted from pixels (1/16 block).
            return new Vec3(
                    0.8D * scale + flashOffset.f_82479_ * 0.0625D,
                    -0.1D * scale + flashOffset.f_82480_ * 0.0625D,
                    -1.0D * scale + flashOffset.f_82481_ * 0.0625D);
        } catch (Throwable error) {
            return null;
        }
    }

    /**
     * Pitches the offset first, turning y and z by minus the pitch, then yaws x and z by 180 minus
     * the body yaw; at pitch 0 and body yaw 180 both angles are zero and the offset is unchanged,
     * and at body yaw 90 the result is (z, y, -x).
     */
    private static Vec3 rotateMuzzleOffset(Vec3 localOffset, float bodyYaw, float pitch) {
        double pitchRad = Math.toRadians(-pitch);
        double cosPitch = Math.cos(pitchRad);
        double sinPitch = Math.sin(pitchRad);
        double x = localOffset.f_82479_;
        double y = localOffset.f_82480_ * cosPitch - localOffset.f_82481_ * sinPitch;
        double z = localOffset.f_82480_ * sinPitch + localOffset.f_82481_ * cosPitch;

        double yawRad = Math.toRadians(-bodyYaw + 180.0F);
        double cosYaw = Math.cos(yawRad);
        double sinYaw = Math.sin(yawRad);
        return new Vec3(x * cosYaw + z * sinYaw, y, -x * sinYaw + z * cosYaw);
    }

    /**
     * Inverse of rotateMuzzleOffset for the same angles, so a captured world offset can be stored
     * locally and rotated back out when the recruit has turned.
     */
    private static Vec3 inverseRotateMuzzleOffset(Vec3 relativeWorld, float bodyYaw, float pitch) {
        // Reverse the forward yaw and pitch rotations in the opposite order.
        double yawRad = Math.toRadians(-bodyYaw + 180.0F);
        double cosYaw = Math.cos(yawRad);
        double sinYaw = Math.sin(yawRad);
        double x = relativeWorld.f_82479_ * cosYaw - relativeWorld.f_82481_ * sinYaw;
        double z = relativeWorld.f_82479_ * sinYaw + relativeWorld.f_82481_ * cosYaw;
        double y = relativeWorld.f_82480_;

        double pitchRad = Math.toRadians(-pitch);
        double cosPitch = Math.cos(pitchRad);
        double sinPitch = Math.sin(pitchRad);
        return new Vec3(x, y * cosPitch + z * sinPitch, -y * sinPitch + z * cosPitch);
    }

    /**
     * Maps the change in translation through the inverse of the base matrix's 3x3 part, built from
     * cofactors over the determinant; for example a base scaled by 2 turns a delta of (2, 0, 0)
     * into (1, 0, 0).
     */
    private static Vec3 relativeOrigin(MatrixSnapshot base, MatrixSnapshot current) {
        if (base == null || current == null) return null;
        double tx = current.tx - base.tx;
        double ty = current.ty - base.ty;
        double tz = current.tz - base.tz;
        double determinant = base.m00 * (base.m11 * base.m22 - base.m12 * base.m21)
                - base.m01 * (base.m10 * base.m22 - base.m12 * base.m20)
                + base.m02 * (base.m10 * base.m21 - base.m11 * base.m20);
        // A nearly singular base has no usable inverse, so the sample is dropped instead of
        // dividing by almost zero.
        if (Math.abs(determinant) < 1.0E-8D) return null;
        double invDet = 1.0D / determinant;

        double i00 = (base.m11 * base.m22 - base.m12 * base.m21) * invDet;
        double i01 = (base.m02 * base.m21 - base.m01 * base.m22) * invDet;
        double i02 = (base.m01 * base.m12 - base.m02 * base.m11) * invDet;
        double i10 = (base.m12 * base.m20 - base.m10 * base.m22) * invDet;
        double i11 = (base.m00 * base.m22 - base.m02 * base.m20) * invDet;
        double i12 = (base.m02 * base.m10 - base.m00 * base.m12) * invDet;
        double i20 = (base.m10 * base.m21 - base.m11 * base.m20) * invDet;
        double i21 = (base.m01 * base.m20 - base.m00 * base.m21) * invDet;
        double i22 = (base.m00 * base.m11 - base.m01 * base.m10) * invDet;

        return new Vec3(i00 * tx + i01 * ty + i02 * tz,
                i10 * tx + i11 * ty + i12 * tz,
                i20 * tx + i21 * ty + i22 * tz);
    }

    private static boolean isSensibleMuzzleLocal(Vec3 local) {
        if (local == null) return false;
        double lengthSq = local.f_82479_ * local.f_82479_
                + local.f_82480_ * local.f_82480_
                + local.f_82481_ * local.f_82481_;
        // Checks squared length against 0.01 and 25, meaning an offset length between 0.1 and 5;
        // NaN or infinite parts fail the finite check.
        return Double.isFinite(lengthSq) && lengthSq >= 0.01D && lengthSq <= 25.0D;
    }

    private static double distance(Vec3 left, Vec3 right) {
        double deltaX = left.f_82479_ - right.f_82479_;
        double deltaY = left.f_82480_ - right.f_82480_;
        double deltaZ = left.f_82481_ - right.f_82481_;
        return Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
    }

    private static void ensurePropertyHelperAccess() throws Exception {
        // Double-checked setup; the handles are published only after all three lookups succeed, so
        // a failed lookup leaves them null and is retried on the next call.
        if (propertyDefaultOriginField != null && propertyModelOriginMethod != null && propertyMuzzlePositionMethod != null) return;
        synchronized (RecruitBeamClientBridge.class) {
            if (propertyDefaultOriginField != null && propertyModelOriginMethod != null && propertyMuzzlePositionMethod != null) return;
            // Lookup errors propagate to calculatePropertyMuzzleLocal, which turns them into a
            // null offset.
            Class<?> helper = Class.forName("top.ribs.scguns.client.util.PropertyHelper");
            Field origin = helper.getField("GUN_DEFAULT_ORIGIN");
            Method modelOrigin = helper.getMethod("getModelOrigin", ItemStack.class, Vec3.class);
            Method flashPosition = helper.getMethod("getMuzzleFlashPosition", ItemStack.class, Gun.class);
            origin.setAccessible(true);
            modelOrigin.setAccessible(true);
            flashPosition.setAccessible(true);
            propertyDefaultOriginField = origin;
            propertyModelOriginMethod = modelOrigin;
            propertyMuzzlePositionMethod = flashPosition;
        }
    }

    /**
     * One capture in progress, tied to the exact entity, stack and Gun objects passed to
     * beginHeavyMuzzleAnchorCapture; baseMatrix stays null until the base hook runs.
     */
    private static final class MuzzleCaptureContext {
        private final LivingEntity entity;
        private final ItemStack weapon;
        private final Gun modifiedGun;
        private MatrixSnapshot baseMatrix;

        private MuzzleCaptureContext(LivingEntity entity, ItemStack weapon, Gun modifiedGun) {
            this.entity = entity;
            this.weapon = weapon;
            this.modifiedGun = modifiedGun;
        }

        private boolean matches(LivingEntity entity, ItemStack weapon, Gun modifiedGun) {
            return this.entity == entity && this.weapon == weapon && this.modifiedGun == modifiedGun;
        }
    }

    /**
     * A captured local muzzle offset together with the item it belongs to.
     */
    private static final class MuzzleAnchor {
        private final Object item;
        private final Vec3 localOffset;

        private MuzzleAnchor(Object item, Vec3 localOffset) {
            this.item = item;
            this.localOffset = localOffset;
        }

        private boolean matches(ItemStack weapon) {
            return weapon != null && weapon.m_41720_() == item;
        }
    }

    private static final class MatrixSnapshot {
        private final double m00;
        private final double m01;
        private final double m02;
        private final double m10;
        private final double m11;
        private final double m12;
        private final double m20;
        private final double m21;
        private final double m22;
        private final double tx;
        private final double ty;
        private final double tz;

        private MatrixSnapshot(Matrix4f matrix) {
            // JOML names elements column first; store them row-major.
            this.m00 = matrix.m00();
            this.m01 = matrix.m10();
            this.m02 = matrix.m20();
            this.m10 = matrix.m01();
            this.m11 = matrix.m11();
            this.m12 = matrix.m21();
            this.m20 = matrix.m02();
            this.m21 = matrix.m12();
            this.m22 = matrix.m22();
            this.tx = matrix.m30();
            this.ty = matrix.m31();
            this.tz = matrix.m32();
        }

        /**
         * Returns null when the stack's top entry or its matrix is missing; callers treat that as
         * no sample.
         */
        private static MatrixSnapshot capture(PoseStack poseStack) {
            if (poseStack == null || poseStack.m_85850_() == null) return null;
            Matrix4f matrix = poseStack.m_85850_().m_252922_();
            return matrix == null ? null : new MatrixSnapshot(matrix);
        }
    }

    private static Vec3 add(Vec3 left, Vec3 right) {
        return new Vec3(left.f_82479_ + right.f_82479_, left.f_82480_ + right.f_82480_, left.f_82481_ + right.f_82481_);
    }

    private static Vec3 subtract(Vec3 left, Vec3 right) {
        return new Vec3(left.f_82479_ - right.f_82479_, left.f_82480_ - right.f_82480_, left.f_82481_ - right.f_82481_);
    }

    /**
     * Searches each name from the runtime class up through every superclass; the first match wins,
     * and the exception lists all names joined by "/".
     */
    private static double readDoubleField(Object object, String... names) throws Exception {
        for (String name : names) {
            Class<?> type = object.getClass();
            while (type != null) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.getDouble(object);
                } catch (NoSuchFieldException ignored) {
                    type = type.getSuperclass();
                }
            }
        }
        throw new NoSuchFieldException(String.join("/", names));
    }

    private static float readFloatField(Object object, String... names) throws Exception {
        for (String name : names) {
            Class<?> type = object.getClass();
            while (type != null) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.getFloat(object);
                } catch (NoSuchFieldException ignored) {
                    type = type.getSuperclass();
                }
            }
        }
        throw new NoSuchFieldException(String.join("/", names));
    }

    private static double lerp(double previous, double current, float partialTicks) {
        // Partial ticks are clamped to 0..1, so values outside that range never extrapolate past
        // either tick.
        return previous + (current - previous) * Math.max(0.0D, Math.min(1.0D, partialTicks));
    }

    private static float lerp(float previous, float current, float partialTicks) {
        return previous + (current - previous) * Math.max(0.0F, Math.min(1.0F, partialTicks));
    }

    private static float lerpDegrees(float previous, float current, float partialTicks) {
        float clamped = Math.max(0.0F, Math.min(1.0F, partialTicks));
        // Takes the short way round: from 170 to -170 the wrapped difference is 20, so halfway
        // gives 180; the result itself is not wrapped.
        return previous + wrapDegrees(current - previous) * clamped;
    }

    /**
     * Maps any angle into -180 up to but not including 180; for example 350 gives -10, -190 gives
     * 170, and 540 gives -180.
     */
    private static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    private static Vec3 interpolate(Vec3 previous, Vec3 current, float partialTicks) {
        // With one side null the other is returned as is, and null only when both are null.
        if (current == null) return previous;
        if (previous == null) return current;
        double progress = Math.max(0.0D, Math.min(1.0D, partialTicks));
        return new Vec3(previous.f_82479_ + (current.f_82479_ - previous.f_82479_) * progress,
                previous.f_82480_ + (current.f_82480_ - previous.f_82480_) * progress,
                previous.f_82481_ + (current.f_82481_ - previous.f_82481_) * progress);
    }

    private static boolean invokeBooleanIfPresent(Object object, String... names) {
        try {
            Object value = invokeNoArgs(object, names);
            // Anything but a Boolean true, including a missing method or a thrown error, counts as
            // false.
            return value instanceof Boolean bool && bool;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Looks up a no-argument method by each name in turn, walking the class chain as the field
     * readers do.
     */
    private static Object invokeNoArgs(Object object, String... names) throws Exception {
        for (String name : names) {
            Class<?> type = object.getClass();
            while (type != null) {
                try {
                    Method method = type.getDeclaredMethod(name);
                    method.setAccessible(true);
                    return method.invoke(object);
                } catch (NoSuchMethodException ignored) {
                    type = type.getSuperclass();
                }
            }
        }
        throw new NoSuchMethodException(String.join("/", names));
    }

    /**
     * Picks the first declared one-parameter method with the name whose parameter type accepts the
     * argument's class; a null argument matches any such method.
     */
    private static Object invokeOneArg(Object object, Object argument, String... names) throws Exception {
        for (String name : names) {
            Class<?> type = object.getClass();
            while (type != null) {
                for (Method method : type.getDeclaredMethods()) {
                    if (method.getName().equals(name) && method.getParameterCount() == 1) {
                        Class<?> parameter = method.getParameterTypes()[0];
                        if (argument == null || parameter.isAssignableFrom(argument.getClass())) {
                            method.setAccessible(true);
                            return method.invoke(object, argument);
                        }
                    }
                }
                type = type.getSuperclass();
            }
        }
        throw new NoSuchMethodException(String.join("/", names));
    }

    private static void logOnce(Set<Object> tracker, Object key, String message) {
        synchronized (tracker) {
            if (tracker.add(key)) System.out.println(message);
        }
    }

    private static void logOnce(Object object, String message) {
        synchronized (RENDER_LOGGED) {
            if (RENDER_LOGGED.add(object)) System.out.println(message);
        }
    }

    private static void logFailure(UUID shooterUuid, String operation, Throwable error) {
        // Failures with no shooter all share one fixed key, so only the first of them is ever
        // printed.
        UUID key = shooterUuid == null ? new UUID(0L, 0L) : shooterUuid;
        if (!FAILURE_LOGGED.add(key)) return;
        System.err.println("[RecruitsScgunsCompat] Failed during " + operation + ": "
                + error.getClass().getSimpleName() + ": " + error.getMessage());
    }
}
