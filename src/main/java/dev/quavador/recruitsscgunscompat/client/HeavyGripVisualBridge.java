/*
 * Adjusts client-side rendering of crossbowman recruits whose main-hand gun has a heavy grip type,
 * which is found by reflection on the gun item. Paired begin/end calls swap the entity's body-yaw
 * fields to a per-grip offset and back. Per-thread stacks keep nested or failed calls balanced,
 * and the muzzle-flash pair briefly undoes that offset. applyFinalArmPose forces fixed arm angles
 * and snapshots them in FINAL_PART_POSES, which enforceAtPartTransform later reapplies to the same
 * parts. renderHeavyGun draws the held gun with its own transform, finding the layer's item
 * renderer by method signature. Each diagnostic message prints at most once, since no logged flag
 * is ever reset.
 */
package dev.quavador.recruitsscgunscompat.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class HeavyGripVisualBridge {
    private static final String CROSSBOWMAN_CLASS = "com.talhanation.recruits.entities.CrossBowmanEntity";
    private static final String GUN_ITEM_CLASS = "top.ribs.scguns.item.GunItem";

    /**
     * One-shot flags: each is set just before its message is first printed and is never cleared.
     */
    private static boolean loggedTransform;
    private static boolean loggedDirectHook;
    private static boolean loggedTransformFailure;
    private static boolean loggedItemRender;
    private static boolean loggedMainArmPartRender;
    private static boolean loggedSupportArmPartRender;
    private static boolean loggedHeavyMuzzleFlashOffset;
    private static boolean loggedHeavyRenderYaw;
    private static boolean loggedHeavyRenderYawFailure;
    private static boolean loggedHeavyMuzzleYawNeutralized;
    /**
     * Resolved once at class load. findField returns null when the name is absent from the whole
     * hierarchy, and any null here makes beginHeavyRenderYaw push an inactive state instead of
     * changing yaw.
     */
    private static final Field BODY_YAW_FIELD =
            findField(LivingEntity.class, "f_20883_");
    private static final Field PREVIOUS_BODY_YAW_FIELD =
            findField(LivingEntity.class, "f_20884_");
    private static final Field PREVIOUS_ENTITY_YAW_FIELD =
            findField(Entity.class, "f_19859_");
    /**
     * Per-thread stacks let begin/end pairs nest. Each begin pushes exactly one entry, even when
     * it changes nothing, so the matching end always pops its own entry.
     */
    private static final ThreadLocal<ArrayDeque<RenderYawState>> RENDER_YAW_STACK =
            ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<ArrayDeque<MuzzleYawState>> MUZZLE_YAW_STACK =
            ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * Keyed by ModelPart identity, not equality. An entry lives until the next applyFinalArmPose
     * call for a model owning that part removes or replaces it.
     */
    private static final Map<ModelPart, FinalPartPose> FINAL_PART_POSES =
            new IdentityHashMap<>();

    private HeavyGripVisualBridge() {
    }

    /**
     * For recruits holding a heavy gun, sets the body yaw and previous body yaw to the entity yaw
     * plus a per-grip offset (mirrored for left-handed entities) before rendering. The original
     * values are pushed onto a per-thread stack and restored by {@link #endHeavyRenderYaw}.
     * Non-heavy mobs and players are not affected.
     */
    public static void beginHeavyRenderYaw(LivingEntity entity) {
        ArrayDeque<RenderYawState> stack = RENDER_YAW_STACK.get();
        // This inactive placeholder is pushed on every early exit and on failure, so
        // endHeavyRenderYaw always has an entry to pop.
        RenderYawState state = new RenderYawState(entity, false, 0f, 0f);
        try {
            if (!hasHeavyMainHand(entity) || BODY_YAW_FIELD == null
                    || PREVIOUS_BODY_YAW_FIELD == null || PREVIOUS_ENTITY_YAW_FIELD == null) {
                stack.push(state);
                return;
            }
            // The original values are read before any write so endHeavyRenderYaw can restore them
            // exactly.
            float originalBodyYaw = BODY_YAW_FIELD.getFloat(entity);
            float originalPreviousBodyYaw = PREVIOUS_BODY_YAW_FIELD.getFloat(entity);
            // The new yaw is built from the entity's current yaw, not its existing body yaw;
            // getCurrentYaw yields 0 if its lookup fails.
            float baseBodyYaw = getCurrentYaw(entity);
            float basePreviousYaw = PREVIOUS_ENTITY_YAW_FIELD.getFloat(entity);
            String gripId = getHeavyGripId(entity.m_21205_());
            float missingRenderOffset = heavyRenderYawOffset(gripId);
            // Example: a grip ending in bazooka gives 35. If m_5737_ is LEFT it becomes -35, so a
            // current yaw of 90 stores 55 into BODY_YAW_FIELD.
            if (entity.m_5737_() == HumanoidArm.LEFT) missingRenderOffset = -missingRenderOffset;
            BODY_YAW_FIELD.setFloat(entity, baseBodyYaw + missingRenderOffset);
            PREVIOUS_BODY_YAW_FIELD.setFloat(entity, basePreviousYaw + missingRenderOffset);
            // Pushed only after both writes succeed.
            stack.push(new RenderYawState(entity, true, originalBodyYaw, originalPreviousBodyYaw));
            if (!loggedHeavyRenderYaw) {
                loggedHeavyRenderYaw = true;
                System.out.println("[RecruitsScgunsCompat] Applied missing heavy render-yaw offset of "
                        + missingRenderOffset + " degrees for " + gripId
                        + "; non-heavy entities are unchanged.");
            }
        } catch (Throwable t) {
            stack.push(state);
            if (!loggedHeavyRenderYawFailure) {
                loggedHeavyRenderYawFailure = true;
                System.out.println("[RecruitsScgunsCompat] Heavy render-yaw alignment failed: "
                        + t.getClass().getName() + ": " + t.getMessage());
            }
        }
    }

    public static void endHeavyRenderYaw(LivingEntity entity) {
        ArrayDeque<RenderYawState> stack = RENDER_YAW_STACK.get();
        // An empty stack means no matching begin ran on this thread; returning early avoids an
        // exception from pop.
        if (stack.isEmpty()) return;
        RenderYawState state = stack.pop();
        try {
            // Restores only when the popped entry was active and belongs to this entity. A
            // different entity leaves the fields untouched but still consumes the entry.
            if (state.active && state.entity == entity
                    && BODY_YAW_FIELD != null && PREVIOUS_BODY_YAW_FIELD != null) {
                BODY_YAW_FIELD.setFloat(entity, state.bodyYaw);
                PREVIOUS_BODY_YAW_FIELD.setFloat(entity, state.previousBodyYaw);
            }
        } catch (Throwable ignored) {
        } finally {
            // Dropping the thread-local once it is empty releases the deque; the next get creates
            // a fresh one.
            if (stack.isEmpty()) RENDER_YAW_STACK.remove();
        }
    }

    /**
     * While the heavy render yaw from {@link #beginHeavyRenderYaw} is active for this entity,
     * temporarily puts the original body yaw back for the muzzle flash. The corrected yaw is
     * restored by {@link #endHeavyMuzzleFlashYaw}. Non-heavy entities never enter this path.
     */
    public static void beginHeavyMuzzleFlashYaw(LivingEntity entity) {
        ArrayDeque<MuzzleYawState> stack = MUZZLE_YAW_STACK.get();
        MuzzleYawState state = new MuzzleYawState(entity, false, 0f);
        try {
            if (!hasHeavyMainHand(entity) || BODY_YAW_FIELD == null) {
                stack.push(state);
                return;
            }
            // Peeks rather than pops, so the render-yaw entry stays for endHeavyRenderYaw. This
            // acts only inside an active render-yaw bracket for the same entity, so
            // beginHeavyRenderYaw must run first.
            RenderYawState renderState = RENDER_YAW_STACK.get().peek();
            if (renderState == null || !renderState.active || renderState.entity != entity) {
                stack.push(state);
                return;
            }
            // The current value, which holds the offset yaw (55 in the earlier example), is saved
            // before the pre-render body yaw from renderState is written back.
            float correctedYaw = BODY_YAW_FIELD.getFloat(entity);
            BODY_YAW_FIELD.setFloat(entity, renderState.bodyYaw);
            stack.push(new MuzzleYawState(entity, true, correctedYaw));
            if (!loggedHeavyMuzzleYawNeutralized) {
                loggedHeavyMuzzleYawNeutralized = true;
            System.out.println("[RecruitsScgunsCompat] Restored the recruit's original body yaw while "
                    + "rendering the heavy muzzle flash; the heavy-barrel alignment remains active "
                    + "for the model only.");
            }
        } catch (Throwable ignored) {
            stack.push(state);
        }
    }

    public static void endHeavyMuzzleFlashYaw(LivingEntity entity) {
        ArrayDeque<MuzzleYawState> stack = MUZZLE_YAW_STACK.get();
        if (stack.isEmpty()) return;
        MuzzleYawState state = stack.pop();
        try {
            // Writes the saved offset yaw back only for an active entry of the same entity, so the
            // model keeps its alignment after the flash.
            if (state.active && state.entity == entity && BODY_YAW_FIELD != null) {
                BODY_YAW_FIELD.setFloat(entity, state.correctedBodyYaw);
            }
        } catch (Throwable ignored) {
        } finally {
            if (stack.isEmpty()) MUZZLE_YAW_STACK.remove();
        }
    }

    /**
     * Snapshot from beginHeavyRenderYaw: the target entity, whether yaw was changed, and the
     * pre-change values of both body-yaw fields.
     */
    private static final class RenderYawState {
        private final LivingEntity entity;
        private final boolean active;
        private final float bodyYaw;
        private final float previousBodyYaw;

        private RenderYawState(LivingEntity entity, boolean active, float bodyYaw,
                               float previousBodyYaw) {
            this.entity = entity;
            this.active = active;
            this.bodyYaw = bodyYaw;
            this.previousBodyYaw = previousBodyYaw;
        }
    }

    /**
     * Snapshot from beginHeavyMuzzleFlashYaw, holding the offset yaw that endHeavyMuzzleFlashYaw
     * writes back.
     */
    private static final class MuzzleYawState {
        private final LivingEntity entity;
        private final boolean active;
        private final float correctedBodyYaw;

        private MuzzleYawState(LivingEntity entity, boolean active, float correctedBodyYaw) {
            this.entity = entity;
            this.active = active;
            this.correctedBodyYaw = correctedBodyYaw;
        }
    }

    /**
     * Render-yaw offset in degrees: thirty-five for mini_gun_5 and bazooka, forty-five for the
     * other heavy IDs.
     */
    private static float heavyRenderYawOffset(String gripId) {
        // A suffix match on the lowercased grip ID, so any namespace prefix is accepted. For
        // example, mini_gun_4 is not in this set and gets 45.
        if (gripId != null && (gripId.endsWith("mini_gun_5") || gripId.endsWith("bazooka"))) {
            return 35f;
        }
        return 45f;
    }

    private static float getCurrentYaw(LivingEntity entity) {
        try {
            // Searches the runtime class chain, trying m_146908_ before getYRot. Any failure or
            // non-numeric result yields 0.
            Method method = findMethod(entity.getClass(), new String[] {"m_146908_", "getYRot"}, new Class<?>[0]);
            if (method == null) return 0f;
            Object yaw = method.invoke(entity);
            return yaw instanceof Number number ? number.floatValue() : 0f;
        } catch (Throwable ignored) {
            return 0f;
        }
    }

    /**
     * Walks up from owner. Only a missing field moves the search to the superclass; any other
     * error, such as a refused setAccessible, ends it with null.
     */
    private static Field findField(Class<?> owner, String name) {
        Class<?> current = owner;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    public static boolean hasHeavyMainHand(LivingEntity entity) {
        // Both checks must pass: the class chain must include CROSSBOWMAN_CLASS, and the m_21205_
        // stack must map to a heavy grip ID. A null entity gives false.
        return isRecruit(entity) && getHeavyGripId(entity.m_21205_()) != null;
    }

    public static void applyFinalArmPose(HumanoidModel<?> model, LivingEntity entity) {
        if (model == null) return;
        // Old snapshots for both arms are removed first, so a model reused for a non-heavy entity
        // does not get a previous heavy pose reapplied by enforceAtPartTransform.
        FINAL_PART_POSES.remove(model.f_102811_);
        FINAL_PART_POSES.remove(model.f_102812_);
        if (!loggedDirectHook && hasHeavyMainHand(entity)) {
            loggedDirectHook = true;
            System.out.println("[RecruitsScgunsCompat] Captured heavy recruit pose during setupAnim.");
        }
        // A null entity defaults to RIGHT; applyNativeArmPose then returns without changes because
        // hasHeavyMainHand is false.
        applyNativeArmPose(model, entity, entity == null ? HumanoidArm.RIGHT : entity.m_5737_());
        if (hasHeavyMainHand(entity)) {
            // Snapshots are taken after applyNativeArmPose has written the angles. The flag is
            // true for the part chosen by m_5737_: f_102811_ for RIGHT, f_102812_ otherwise.
            rememberPartPose(model.f_102811_,
                    model.f_102811_ == (entity.m_5737_() == HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_));
            rememberPartPose(model.f_102812_,
                    model.f_102812_ == (entity.m_5737_() == HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_));
        }
    }

    /**
     * Re-applies the heavy pose remembered in {@link #applyFinalArmPose} to the given part, if
     * one is stored for it.
     */
    public static void enforceAtPartTransform(ModelPart part) {
        if (part == null) return;
        // Nothing is stored for parts of a model last set up for a non-heavy entity, so those
        // parts pass through unchanged.
        FinalPartPose pose = FINAL_PART_POSES.get(part);
        if (pose == null) return;
        pose.apply(part);
        // Main and support arms use separate flags, so each arm's first enforcement is logged
        // once.
        if (pose.mainArm) {
            if (!loggedMainArmPartRender) {
                loggedMainArmPartRender = true;
                System.out.println("[RecruitsScgunsCompat] Final ModelPart transform enforced for heavy main arm: "
                        + pose.describe());
            }
        } else if (!loggedSupportArmPartRender) {
            loggedSupportArmPartRender = true;
            System.out.println("[RecruitsScgunsCompat] Final ModelPart transform enforced for heavy support arm: "
                    + pose.describe());
        }
    }

    private static void rememberPartPose(ModelPart part, boolean mainArm) {
        if (part == null) return;
        // Stores all six values, the three position fields and the three rotation fields;
        // rotations are in radians, as setRotation wrote them.
        FINAL_PART_POSES.put(part, new FinalPartPose(part.f_104200_, part.f_104201_, part.f_104202_,
                part.f_104203_, part.f_104204_, part.f_104205_, mainArm));
    }

    private static void applyNativeArmPose(HumanoidModel<?> model, LivingEntity entity, HumanoidArm mainArm) {
        try {
            if (!hasHeavyMainHand(entity) || model == null) return;
            String gripId = getHeavyGripId(entity.m_21205_());
            ModelPart right = model.f_102811_;
            ModelPart left = model.f_102812_;
            if (right == null || left == null) {
                // Thrown rather than returned so the catch below logs the failure once.
                throw new IllegalStateException("Humanoid arm parts are unavailable");
            }
            ModelPart main = mainArm == HumanoidArm.RIGHT ? right : left;
            ModelPart support = mainArm == HumanoidArm.RIGHT ? left : right;
            // side mirrors the y and z angles for a left main arm; the x angle is not mirrored.
            float side = mainArm == HumanoidArm.RIGHT ? 1f : -1f;

            applyFallbackPose(gripId, main, support, side);

            if (!loggedTransform) {
                loggedTransform = true;
                System.out.println("[RecruitsScgunsCompat] Forced recruit-native heavy arm angles for " + gripId
                        + ": main=(" + radiansToDegrees(main.f_104203_) + "," + radiansToDegrees(main.f_104204_)
                        + "," + radiansToDegrees(main.f_104205_) + "), support=("
                        + radiansToDegrees(support.f_104203_) + "," + radiansToDegrees(support.f_104204_)
                        + "," + radiansToDegrees(support.f_104205_) + ")");
            }
        } catch (Throwable t) {
            // Any failure leaves the arms as they were, and the error is logged at most once.
            if (!loggedTransformFailure) {
                loggedTransformFailure = true;
                System.out.println("[RecruitsScgunsCompat] Heavy arm transform failed: "
                        + t.getClass().getName() + ": " + t.getMessage());
            }
        }
    }

    private static void applyFallbackPose(String gripId, ModelPart main, ModelPart support, float side) {
        // Angles are degrees in setRotation order (x, y, z). Example: a bazooka with a right main
        // arm sets main to (-82,-35,0) and support to (-88,35,-4); a left main arm gives
        // (-82,35,0) and (-88,-35,4).
        if (gripId != null && (gripId.endsWith("mini_gun_5") || gripId.endsWith("bazooka"))) {
            setRotation(main, -82f, -35f * side, 0f);
            setRotation(support, -88f, 35f * side, -4f * side);
        } else if (gripId != null && gripId.endsWith("mini_gun_4")) {
            setRotation(main, -60f, -55f * side, 0f);
            setRotation(support, -65f, -10f * side, 5f * side);
        } else {
            // Covers mini_gun, mini_gun_2 and mini_gun_3, the remaining heavy IDs.
            setRotation(main, -15f, -45f * side, 0f);
            setRotation(support, -45f, 30f * side, 0f);
        }
        // Both arms get the same value in f_104201_, which FinalPartPose stores as y, whatever the
        // grip.
        main.f_104201_ = 2f;
        support.f_104201_ = 2f;
    }

    public static boolean renderHeavyGun(ItemInHandLayer<?, ?> layer, LivingEntity entity, ItemStack stack,
                                         ItemDisplayContext context, HumanoidArm arm, PoseStack poseStack,
                                         MultiBufferSource buffer, int light) {
        try {
            // Returns false for an entity that is not a heavy recruit, and on any failure, since
            // the outer catch maps every Throwable to false.
            if (!hasHeavyMainHand(entity)) return false;
            ItemStack mainStack = entity.m_21205_();
            String gripId = getHeavyGripId(mainStack);
            if (gripId == null) return false;
            // Compared by identity: any other stack held by a heavy recruit returns true without
            // anything being drawn.
            if (stack != mainStack) return true;

            // Every exit after this, including the return false when no renderer is found, passes
            // through the finally that calls m_85849_.
            poseStack.m_85836_();
            try {
                // Resolved by name on each call. If the parent model is not an ArmedModel, the
                // arm-specific m_6002_ step is skipped and the fixed transforms still run.
                Object parentModel = invokeNoArgs(layer, "m_117386_", "getParentModel");
                if (parentModel instanceof ArmedModel armedModel) {
                    armedModel.m_6002_(arm, poseStack);
                }
                // Fixed turns of -90 and 180 degrees, then a first-axis shift of 1/16 for the
                // right arm or -1/16 (-0.0625) for the left, a small further shift, and then the
                // per-grip pitch. gripId is non-null here because of the earlier check.
                poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
                poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
                poseStack.m_85837_((arm == HumanoidArm.LEFT ? -1.0F : 1.0F) / 16.0F,
                        0.125D, -0.625D);
                poseStack.m_85837_(0.0D, 0.02D, 0.02D);
                poseStack.m_252781_(Axis.f_252529_.m_252977_(itemPitchCorrection(gripId)));

                // The renderer is found by scanning the layer's fields for an object with a
                // matching method signature, so no field or method name is assumed.
                Object heldItemRenderer = findHeldItemRenderer(layer);
                Method renderMethod = heldItemRenderer == null ? null
                        : findHeldItemRenderMethod(heldItemRenderer.getClass());
                if (renderMethod == null) return false;
                // The boolean argument is true only for the left arm.
                renderMethod.invoke(heldItemRenderer, entity, stack, context, arm == HumanoidArm.LEFT,
                        poseStack, buffer, light);

                if (!loggedItemRender) {
                    loggedItemRender = true;
                    System.out.println("[RecruitsScgunsCompat] Heavy held-item transform executed for " + gripId);
                }
                return true;
            } finally {
                poseStack.m_85849_();
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Lowers the muzzle-flash position for recruits holding a heavy gun by a per-grip amount.
     */
    public static void offsetHeavyEntityMuzzleFlash(PoseStack poseStack, LivingEntity entity) {
        // A null poseStack or a non-heavy entity leaves the pose untouched.
        if (poseStack == null || !hasHeavyMainHand(entity)) return;
        String gripId = getHeavyGripId(entity.m_21205_());
        double yOffset = heavyMuzzleVerticalOffset(gripId);
        // The negated offset goes into the second argument. Example: mini_gun_4 gives 0.60, so the
        // call receives (0, -0.60, 0).
        poseStack.m_85837_(0.0D, -yOffset, 0.0D);
        if (!loggedHeavyMuzzleFlashOffset) {
            loggedHeavyMuzzleFlashOffset = true;
            System.out.println("[RecruitsScgunsCompat] Lowered heavy-recruit muzzle flash by "
                    + yOffset + " blocks for " + gripId
                    + "; non-heavy muzzle flashes are unchanged.");
        }
    }

    private static double heavyMuzzleVerticalOffset(String gripId) {
        // Three tiers: 0.52 for mini_gun_5 and bazooka, 0.60 for mini_gun_4, and 0.72 for every
        // other ID, including null.
        if (gripId != null && (gripId.endsWith("mini_gun_5") || gripId.endsWith("bazooka"))) {
            return 0.52D;
        }
        if (gripId != null && gripId.endsWith("mini_gun_4")) return 0.60D;
        return 0.72D;
    }

    private static float radiansToDegrees(float radians) {
        return (float) Math.toDegrees(radians);
    }

    /**
     * Extra pitch in degrees applied to the held item for each heavy grip.
     */
    private static float itemPitchCorrection(String gripId) {
        // gripId must not be null here; renderHeavyGun calls this only after its null check.
        if (gripId.endsWith("mini_gun_4")) return -30f;
        if (gripId.endsWith("mini_gun_5") || gripId.endsWith("bazooka")) return 0f;
        return -72f;
    }

    private static String getHeavyGripId(ItemStack stack) {
        try {
            // Any failure in the reflective chain yields null, the same result as a non-heavy or
            // non-gun item.
            Object grip = getGrip(stack);
            if (grip == null) return null;
            Object id = invokeNoArgs(grip, "id");
            // String.valueOf turns a null id into the text null, which matches no heavy suffix, so
            // the result is null. Locale.ROOT keeps the lowercasing independent of the system
            // locale.
            String gripId = String.valueOf(id).toLowerCase(Locale.ROOT);
            return isHeavyGrip(gripId) ? gripId : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Object getGrip(ItemStack stack) {
        try {
            if (stack == null) return null;
            Item item = stack.m_41720_();
            // The gun type is checked by class name along the superclass chain, so this code never
            // references that class directly.
            if (item == null || !isInstanceOfNamedClass(item, GUN_ITEM_CLASS)) return null;
            // The chain is getModifiedGun(stack), then getGeneral(), then getGripType(stack). A
            // null at any step makes the next call throw, and the catch turns that into null.
            Object modified = invoke(item, "getModifiedGun", new Class[] {ItemStack.class}, stack);
            Object general = invokeNoArgs(modified, "getGeneral");
            return invoke(general, "getGripType", new Class[] {ItemStack.class}, stack);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean isHeavyGrip(String gripId) {
        // An explicit list, because endsWith with mini_gun does not match mini_gun_2 through
        // mini_gun_5.
        return gripId.endsWith("mini_gun")
                || gripId.endsWith("mini_gun_2")
                || gripId.endsWith("mini_gun_3")
                || gripId.endsWith("mini_gun_4")
                || gripId.endsWith("mini_gun_5")
                || gripId.endsWith("bazooka");
    }

    private static boolean isRecruit(LivingEntity entity) {
        if (entity == null) return false;
        Class<?> type = entity.getClass();
        // Compares names up the superclass chain, so subclasses count; interfaces are not checked.
        while (type != null) {
            if (CROSSBOWMAN_CLASS.equals(type.getName())) return true;
            type = type.getSuperclass();
        }
        return false;
    }

    private static boolean isInstanceOfNamedClass(Object value, String className) {
        if (value == null) return false;
        Class<?> type = value.getClass();
        while (type != null) {
            if (className.equals(type.getName())) return true;
            type = type.getSuperclass();
        }
        return false;
    }

    private static void setRotation(ModelPart part, float x, float y, float z) {
        // Inputs are degrees; stored values are radians.
        part.f_104203_ = (float) Math.toRadians(x);
        part.f_104204_ = (float) Math.toRadians(y);
        part.f_104205_ = (float) Math.toRadians(z);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static Object findHeldItemRenderer(Object layer) {
        Class<?> type = layer.getClass();
        while (type != null) {
            // Fields are checked in getDeclaredFields order, subclass before superclass. The first
            // non-null value whose class has the expected render method wins, and inaccessible
            // fields are skipped.
            for (Field field : type.getDeclaredFields()) {
                try {
                    field.setAccessible(true);
                    Object value = field.get(layer);
                    if (value != null && findHeldItemRenderMethod(value.getClass()) != null) return value;
                } catch (Throwable ignored) {
                    // Keep searching.
                }
            }
            type = type.getSuperclass();
        }
        return null;
    }

    private static Method findHeldItemRenderMethod(Class<?> rendererType) {
        Class<?> type = rendererType;
        while (type != null) {
            for (Method method : type.getDeclaredMethods()) {
                Class<?>[] params = method.getParameterTypes();
                // Matched by signature alone: a void return and parameters of LivingEntity or a
                // subtype, ItemStack, ItemDisplayContext, boolean, PoseStack, MultiBufferSource
                // and int. The first match in getDeclaredMethods order is used.
                if (params.length == 7
                        && method.getReturnType() == void.class
                        && LivingEntity.class.isAssignableFrom(params[0])
                        && params[1] == ItemStack.class
                        && params[2] == ItemDisplayContext.class
                        && params[3] == boolean.class
                        && params[4] == PoseStack.class
                        && params[5] == MultiBufferSource.class
                        && params[6] == int.class) {
                    method.setAccessible(true);
                    return method;
                }
            }
            type = type.getSuperclass();
        }
        return null;
    }

    private static Object readField(Object target, String... names) {
        if (target == null) return null;
        // Tries each name in turn across the class chain. An error other than a missing field
        // stops the search for that name only, and null means no name was found.
        for (String name : names) {
            Class<?> type = target.getClass();
            while (type != null) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(target);
                } catch (NoSuchFieldException ignored) {
                    type = type.getSuperclass();
                } catch (Throwable ignored) {
                    break;
                }
            }
        }
        return null;
    }

    private static Object invokeNoArgs(Object target, String... names) throws Exception {
        // Throws instead of returning null so a broken reflective chain reaches the caller's
        // single catch block.
        if (target == null) throw new NullPointerException("target");
        Method method = findMethod(target.getClass(), names, new Class<?>[0]);
        if (method == null) throw new NoSuchMethodException(String.join("/", names));
        return method.invoke(target);
    }

    private static Object invoke(Object target, String name, Class<?>[] parameterTypes, Object... args) throws Exception {
        if (target == null) throw new NullPointerException("target");
        Method method = findMethod(target.getClass(), new String[] {name}, parameterTypes);
        if (method == null) throw new NoSuchMethodException(name);
        return method.invoke(target, args);
    }

    private static Method findMethod(Class<?> type, String[] names, Class<?>[] parameterTypes) {
        // Names are tried in order, each across the whole class chain, so an earlier name in a
        // superclass beats a later name in the subclass. Only NoSuchMethodException is caught;
        // other reflection errors propagate.
        for (String name : names) {
            Class<?> current = type;
            while (current != null) {
                try {
                    Method method = current.getDeclaredMethod(name, parameterTypes);
                    method.setAccessible(true);
                    return method;
                } catch (NoSuchMethodException ignored) {
                    current = current.getSuperclass();
                }
            }
        }
        return null;
    }

    /**
     * Snapshot of a part's position and rotation (radians), plus whether the part was the main
     * arm, which only chooses the log message.
     */
    private static final class FinalPartPose {
        private final float x;
        private final float y;
        private final float z;
        private final float xRot;
        private final float yRot;
        private final float zRot;
        private final boolean mainArm;

        private FinalPartPose(float x, float y, float z, float xRot, float yRot, float zRot,
                              boolean mainArm) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.xRot = xRot;
            this.yRot = yRot;
            this.zRot = zRot;
            this.mainArm = mainArm;
        }

        private void apply(ModelPart part) {
            part.f_104200_ = x;
            part.f_104201_ = y;
            part.f_104202_ = z;
            part.f_104203_ = xRot;
            part.f_104204_ = yRot;
            part.f_104205_ = zRot;
        }

        private String describe() {
            // Formats only the three rotations, converted to degrees.
            return "(" + radiansToDegrees(xRot) + ","
                    + radiansToDegrees(yRot) + ","
                    + radiansToDegrees(zRot) + ")";
        }
    }
}
