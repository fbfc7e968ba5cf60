/*
 * Retunes a recruit's gun-shooting goal and follow range by reflection, based on the held gun's
 * category and the recruit's level, and puts the original values back when the shooter is no
 * longer a crossbowman holding a gun item. applyProfile and applyRecruitTargeting save the native
 * values in weak maps on first use. They then overwrite them from a WeaponProfile scaled by a
 * LevelScale, and restore and restoreRecruitTargeting write those saved values back.
 * applyLeadingAim turns the shooter toward a predicted target position. recordAimLock keeps a
 * per-goal aim history, and within the same game tick delayShotUntilAimed reads it to hold fire
 * until aim has been steady. Every public entry point catches Throwable, so a reflection failure
 * falls back to the goal's own behaviour.
 */
package dev.quavador.recruitsscgunscompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Applies per-weapon NPC combat tuning while preserving GunAttackGoal's
 * existing gun selection, burst handling, strategic fire and reload behaviour.
 */
public final class RecruitGunAccuracyBridge {
    /**
     * Both names are compared as strings against each class in an object's superclass chain, so
     * neither class has to be loadable for the checks to run.
     */
    private static final String GUN_ITEM_CLASS = "top.ribs.scguns.item.GunItem";
    private static final String CROSSBOWMAN_CLASS = "com.talhanation.recruits.entities.CrossBowmanEntity";

    /**
     * Original goal values keyed by goal instance. An entry existing means the goal's fields are
     * currently overridden, which is what restore checks. Weak keys let a discarded goal's entry
     * disappear with it.
     */
    private static final Map<Object, NativeGoalValues> NATIVE_GOAL_VALUES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Original follow-range base value per recruit, captured once before the first override.
     * Removing the entry marks the recruit as no longer overridden.
     */
    private static final Map<Object, Double> NATIVE_FOLLOW_RANGE = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * The *_LOGGED sets make each message print once per goal or recruit. They are not
     * synchronized themselves, so logOnce locks on the set before adding.
     */
    private static final Set<Object> PROFILE_LOGGED = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Set<Object> RANGE_LOGGED = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Set<Object> LEAD_LOGGED = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Latest aim observation per goal, written by recordAimLock and read by delayShotUntilAimed.
     * Each write replaces the entry with a new immutable state.
     */
    private static final Map<Object, AimLockState> AIM_LOCKS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Set<Object> AIM_DELAY_LOGGED = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Set<Object> LEVEL_SCALING_LOGGED = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * These handles are resolved once by ensureLevelAccess and are volatile so every thread sees
     * what was stored before levelAccessAttempted became true.
     */
    private static volatile Method recruitXpLevelMethod;
    private static volatile Object recruitsMaxXpLevelValue;
    private static volatile Method recruitsMaxXpLevelGetMethod;
    /**
     * Written last, in a finally block, so a failed lookup is recorded too and is never retried.
     */
    private static volatile boolean levelAccessAttempted;

    private RecruitGunAccuracyBridge() {}

    /**
     * Does nothing but undo any earlier override unless the goal's shooter is a crossbowman
     * holding a gun item. Each call recomputes the four goal fields from the saved native values,
     * never from the fields' current contents.
     */
    public static void applyProfile(Object shootingGoal, Object weaponStack) {
        try {
            Object recruit = findField(shootingGoal.getClass(), "shooter").get(shootingGoal);
            if (!isRecruitWithScorchedGun(recruit, weaponStack)) {
                restore(shootingGoal);
                return;
            }

            NativeGoalValues nativeValues;
            // The check and the put share the map lock, so only the first call captures values.
            // Later calls reuse that snapshot, which keeps accuracy derived from the untouched
            // original and stops it compounding on every call.
            synchronized (NATIVE_GOAL_VALUES) {
                nativeValues = NATIVE_GOAL_VALUES.get(shootingGoal);
                if (nativeValues == null) {
                    nativeValues = new NativeGoalValues(
                        findField(shootingGoal.getClass(), "accuracyModifier").getFloat(shootingGoal),
                        findField(shootingGoal.getClass(), "idealRange").getDouble(shootingGoal),
                        findField(shootingGoal.getClass(), "minRange").getDouble(shootingGoal),
                        findField(shootingGoal.getClass(), "attackRadiusSqr").getFloat(shootingGoal)
                    );
                    NATIVE_GOAL_VALUES.put(shootingGoal, nativeValues);
                }
            }

            // The native ideal range is only used as the fallback for the GENERAL category; every
            // other category takes its ranges from configuration.
            WeaponProfile profile = profile(weaponStack, nativeValues.idealRange);
            LevelScale levelScale = levelScale(recruit);
            // Multiplies, floors at the profile's minimum accuracy, then applies the level
            // multiplier. Example: native 1.0, multiplier 4.5, configured minimum 3.0 and
            // precision multiplier 1.2 give max(4.5, 3.0) × 1.2 = 5.4.
            float accuracy = (float) (Math.max(nativeValues.accuracy * profile.accuracyMultiplier, profile.minimumAccuracy) * levelScale.precisionMultiplier);
            double idealRange = profile.idealRange * levelScale.rangeMultiplier;

            findField(shootingGoal.getClass(), "accuracyModifier").setFloat(shootingGoal, accuracy);
            findField(shootingGoal.getClass(), "idealRange").setDouble(shootingGoal, idealRange);
            findField(shootingGoal.getClass(), "minRange").setDouble(shootingGoal, profile.minimumRange);
            // attackRadiusSqr is kept as the square of the new ideal range; an ideal range of 30
            // gives 900.
            findField(shootingGoal.getClass(), "attackRadiusSqr").setFloat(shootingGoal, (float) (idealRange * idealRange));
            logLevelScaling(recruit, levelScale);
            logOnce(PROFILE_LOGGED, shootingGoal,
                "[RecruitsScgunsCompat] Applied distinct recruit weapon profiles: sniper/laser precision, rifle, pistol, SMG, shotgun, LMG, plasma and heavy weapons now use different accuracy and engagement ranges.");
        } catch (Throwable throwable) {
            // Keep the recruit combat AI alive if Recruits changes this private goal internally.
        }
    }

    /**
     * Applies weapon-class target acquisition without replacing Recruits' regular AI.
     * The follow-range base value is set from the weapon profile, so long-range
     * weapons acquire distant targets while short-range weapons keep shorter ranges.
     */
    public static void applyRecruitTargeting(Object recruit, Object weaponStack) {
        try {
            if (!isRecruitWithScorchedGun(recruit, weaponStack)) {
                restoreRecruitTargeting(recruit);
                return;
            }
            // The 18.0 fallback only reaches the GENERAL category, giving aggro max(23, 21) = 23
            // there.
            WeaponProfile profile = profile(weaponStack, 18.0D);
            LevelScale levelScale = levelScale(recruit);
            // Example: a profile aggro range of 48 and a range multiplier of 1.25 give a follow
            // range of 60.
            double aggroRange = profile.aggroRange * levelScale.rangeMultiplier;
            Object followRange = followRangeAttributeInstance(recruit);
            // A null attribute instance skips both the snapshot and the override, but the target
            // check below still runs.
            if (followRange != null) {
                synchronized (NATIVE_FOLLOW_RANGE) {
                    // containsKey keeps the first captured base value. Later calls would otherwise
                    // read back the already-overridden base and lose the original.
                    if (!NATIVE_FOLLOW_RANGE.containsKey(recruit)) {
                        NATIVE_FOLLOW_RANGE.put(recruit, getAttributeBaseValue(followRange));
                    }
                }
                setAttributeBaseValue(followRange, aggroRange);
            }

            // Strategic fire aims at an explicit point; keep that engagement
            // from being cleared by the weapon range.
            boolean strategicFire = invokeBooleanIfPresent(recruit, "getShouldStrategicFire");
            if (!strategicFire) {
                Object currentTarget = invokeNoArgs(recruit, "m_5448_", "getTarget");
                // The 1.10 factor applies to squared distances, so it is about 4.9% slack in
                // distance. With aggro 40 the limit is 1760, so a target farther than about 41.95
                // blocks is dropped.
                if (currentTarget != null && distanceSquared(recruit, currentTarget) > aggroRange * aggroRange * 1.10D) {
                    // Passing null makes setTarget accept the first one-parameter method with a
                    // matching name, whatever its parameter type.
                    setTarget(recruit, null);
                }
            }
            logLevelScaling(recruit, levelScale);
            logOnce(RANGE_LOGGED, recruit,
                "[RecruitsScgunsCompat] Applied weapon-aware recruit target acquisition: snipers and long-range lasers acquire farther targets than rifles, while pistols, SMGs and shotguns remain progressively shorter ranged.");
        } catch (Throwable throwable) {
            // Leave Recruits' own targeting untouched if this optional bridge fails.
        }
    }

    /**
     * The map entry is removed before any write-back, so this runs at most once per override.
     */
    public static void restoreRecruitTargeting(Object recruit) {
        Double original;
        synchronized (NATIVE_FOLLOW_RANGE) {
            original = NATIVE_FOLLOW_RANGE.remove(recruit);
        }
        // No snapshot means nothing was overridden, so calling this on an untouched entity does
        // nothing.
        if (original == null) {
            return;
        }
        try {
            Object followRange = followRangeAttributeInstance(recruit);
            if (followRange != null) {
                setAttributeBaseValue(followRange, original);
            }
        } catch (Throwable ignored) {
            // Non-recruit entities or build differences must not disturb normal behaviour.
        }
    }

    public static void restore(Object shootingGoal) {
        NativeGoalValues nativeValues;
        synchronized (NATIVE_GOAL_VALUES) {
            nativeValues = NATIVE_GOAL_VALUES.remove(shootingGoal);
        }
        // No entry means the goal was never tuned or was already restored, so its fields are left
        // alone.
        if (nativeValues == null) return;

        try {
            findField(shootingGoal.getClass(), "accuracyModifier").setFloat(shootingGoal, nativeValues.accuracy);
            findField(shootingGoal.getClass(), "idealRange").setDouble(shootingGoal, nativeValues.idealRange);
            findField(shootingGoal.getClass(), "minRange").setDouble(shootingGoal, nativeValues.minimumRange);
            findField(shootingGoal.getClass(), "attackRadiusSqr").setFloat(shootingGoal, nativeValues.attackRadiusSqr);
        } catch (Throwable ignored) {
            // Nothing else should be affected if the private goal no longer matches.
        }
    }

    /**
     * Layers category-specific target leading on top of Recruits' existing stochastic
     * spread. This improves hit probability against running targets without rewriting
     * Recruits' combat goal, cooldowns, burst count or spread randomization.
     */
    public static void applyLeadingAim(Object shootingGoal, Object target) {
        try {
            // Reads the gun from the shooter's main hand, not from a passed stack, so the lead
            // always matches what is actually held.
            if (target == null) return;
            Object recruit = findField(shootingGoal.getClass(), "shooter").get(shootingGoal);
            Object stack = invokeNoArgs(recruit, "m_21205_", "getMainHandItem");
            if (!isRecruitWithScorchedGun(recruit, stack)) return;

            // Do not change strategic-fire direction. It deliberately points at an explicit
            // world location whose trajectory is selected by the player.
            if (invokeBooleanIfPresent(recruit, "getShouldStrategicFire")) return;

            WeaponProfile profile = profile(stack, 18.0D);
            // Written as a negated comparison so that a NaN strength also returns.
            if (!(profile.leadStrength > 0.0D)) return;

            Object gun = modifiedGun(stack);
            Object projectile;
            // The one-argument getProjectile(stack) is tried first, and the no-argument form is
            // used when no such method exists.
            try {
                projectile = invokeOneArg(gun, stack, "getProjectile");
            } catch (NoSuchMethodException old) {
                projectile = invokeNoArgs(gun, "getProjectile");
            }
            double projectileSpeed = number(invokeNoArgs(projectile, "getSpeed"));
            // A near-zero or NaN speed would make the flight-time estimate meaningless, so the
            // recruit keeps its current aim.
            if (!(projectileSpeed > 0.01D)) return;

            double startX = number(invokeNoArgs(recruit, "m_20185_", "getX"));
            // The aim origin is the top of the shooter's bounding box: position Y plus box height.
            double startY = number(invokeNoArgs(recruit, "m_20186_", "getY")) + number(invokeNoArgs(recruit, "m_20192_", "getBbHeight"));
            double startZ = number(invokeNoArgs(recruit, "m_20189_", "getZ"));
            double targetX = number(invokeNoArgs(target, "m_20185_", "getX"));
            // Aim at the target's upper chest.
            double targetY = number(invokeNoArgs(target, "m_20186_", "getY")) + number(invokeNoArgs(target, "m_20192_", "getBbHeight")) * 0.80D;
            double targetZ = number(invokeNoArgs(target, "m_20189_", "getZ"));

            Object motion = invokeNoArgs(target, "m_20184_", "getDeltaMovement");
            double vx = coordinate(motion, "m_7096_", "x", "f_82479_");
            double vy = coordinate(motion, "m_7098_", "y", "f_82480_");
            double vz = coordinate(motion, "m_7094_", "z", "f_82481_");
            double distance = Math.sqrt((targetX - startX) * (targetX - startX)
                + (targetY - startY) * (targetY - startY)
                + (targetZ - startZ) * (targetZ - startZ));
            // Flight time treats speed as distance per tick and caps it at 20 ticks. Example: 30
            // blocks at speed 6 is 5 ticks.
            double flightTicks = clamp(distance / projectileSpeed, 0.0D, 20.0D);
            // Assumes the target keeps its current per-tick motion. Strengths below 1 under-lead:
            // with vx 0.2, 5 ticks and sniper strength 0.92, X moves 0.92 blocks.
            double leadX = targetX + vx * flightTicks * profile.leadStrength;
            double leadY = targetY + vy * flightTicks * profile.leadStrength;
            double leadZ = targetZ + vz * flightTicks * profile.leadStrength;
            double dx = leadX - startX;
            double dy = leadY - startY;
            double dz = leadZ - startZ;
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            // atan2(dz, dx) measures from +X, and subtracting 90 makes yaw 0 face +Z. Example: a
            // point straight along +Z gives atan2(1, 0) = 90°, so yaw 0.
            float yaw = (float) (Math.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;
            // Negated so that aiming upward gives a negative pitch. Equal rise and horizontal
            // distance give -45°.
            float pitch = (float) -(Math.atan2(dy, horizontal) * (180.0D / Math.PI));

            // The rotation setters must exist, or the catch abandons the lead. The body and head
            // fields, including their O copies, are written best-effort. renderedAimMatches later
            // reads yBodyRot and yHeadRot.
            invokeFloatArg(recruit, yaw, "m_146922_", "setYRot");
            invokeFloatArg(recruit, pitch, "m_146926_", "setXRot");
            setFloatIfPresent(recruit, yaw, "f_20883_", "yBodyRot");
            setFloatIfPresent(recruit, yaw, "f_20884_", "yBodyRotO");
            setFloatIfPresent(recruit, yaw, "f_20885_", "yHeadRot");
            setFloatIfPresent(recruit, yaw, "f_20886_", "yHeadRotO");

            logOnce(LEAD_LOGGED, shootingGoal, "[RecruitsScgunsCompat] Enabled category-aware target leading: sniper and precision-rifle fire receives the strongest correction, with reduced assistance for automatic and spread weapons.");
        } catch (Throwable ignored) {
            // If the Recruits target accessor changes, keep its default aiming behaviour.
        }
    }

    /**
     * Records the latest directional target selected by Recruits this tick.
     * A stable selected direction is used instead of transient per-tick randomization,
     * allowing shooting to wait for a deliberate, repeatable aim point.
     */
    public static void recordAimLock(Object shootingGoal, Object target) {
        // Call once per server tick, after the goal has rotated the recruit. A second call in the
        // same tick fails the consecutive-tick test and resets the count to 1.
        try {
            Object recruit = findField(shootingGoal.getClass(), "shooter").get(shootingGoal);
            Object stack = invokeNoArgs(recruit, "m_21205_", "getMainHandItem");
            // Dropping the entry when the weapon is no longer a gun means a later switch back
            // starts counting from 1.
            if (!isRecruitWithScorchedGun(recruit, stack)) {
                synchronized (AIM_LOCKS) {
                    AIM_LOCKS.remove(shootingGoal);
                }
                return;
            }
            // Reads the rotation the recruit already has, so it captures whatever turning happened
            // earlier this tick.
            float yaw = ((Number) invokeNoArgs(recruit, "m_146908_", "getYRot")).floatValue();
            float pitch = ((Number) invokeNoArgs(recruit, "m_146909_", "getXRot")).floatValue();
            long gameTime = ((Number) invokeNoArgs(invokeNoArgs(recruit, "m_9236_", "level"), "m_46467_", "getGameTime")).longValue();
            Object aimKey = aimKey(recruit, target);
            synchronized (AIM_LOCKS) {
                AimLockState previous = AIM_LOCKS.get(shootingGoal);
                // The count grows only for the same aim key, exactly consecutive ticks, a wrapped
                // yaw change of at most 8° and a pitch change of at most 10°. It is capped at 20
                // and otherwise resets to 1. Ticks 100, 101, 102 give 1, 2, 3, and a gap to 104
                // gives 1.
                int stableTicks = previous != null
                    && sameAimKey(previous.aimKey, aimKey)
                    && gameTime == previous.gameTime + 1L
                    // Small turns between consecutive ticks still count as continuous aiming.
                    && Math.abs(wrapDegrees(yaw - previous.yaw)) <= 8.0F
                    && Math.abs(pitch - previous.pitch) <= 10.0F
                    ? Math.min(previous.stableTicks + 1, 20) : 1;
                AIM_LOCKS.put(shootingGoal, new AimLockState(aimKey, yaw, pitch, gameTime, stableTicks));
            }
        } catch (Throwable ignored) {
            // Target or rotation accessors may vary between packed Recruits builds.
        }
    }

    /**
     * A null target makes the aim key the strategic-fire position when strategic fire is on, and
     * null otherwise.
     */
    public static void recordStrategicAimLock(Object shootingGoal) {
        recordAimLock(shootingGoal, null);
    }

    /**
     * Returns true when this server tick's directional aim has not yet been stable
     * long enough, delaying only the server-authoritative projectile/hit acceptance.
     * Normal Recruits cooldowns and burst accounting are unchanged after alignment.
     */
    public static boolean delayShotUntilAimed(Object shootingGoal, Object defaultTarget) {
        // Returns true to hold this shot and false to let it fire. It only sees a state recorded
        // by recordAimLock during the same game tick.
        try {
            Object recruit = findField(shootingGoal.getClass(), "shooter").get(shootingGoal);
            Object stack = invokeNoArgs(recruit, "m_21205_", "getMainHandItem");
            if (!isRecruitWithScorchedGun(recruit, stack)) return false;

            long gameTime = ((Number) invokeNoArgs(invokeNoArgs(recruit, "m_9236_", "level"), "m_46467_", "getGameTime")).longValue();
            Object aimKey = aimKey(recruit, defaultTarget);
            AimLockState state;
            synchronized (AIM_LOCKS) {
                state = AIM_LOCKS.get(shootingGoal);
            }
            // Require the directional solution to remain stable for several ticks,
            // and require the rendered body, head and pitch to match it.
            boolean stable = state != null
                && state.gameTime == gameTime
                && sameAimKey(state.aimKey, aimKey)
                && state.stableTicks >= 3;
            // Stable means a record from this exact tick with the same key and at least three
            // stable ticks. The earliest shot is therefore on the third consecutive recorded tick,
            // and only if the body, head and pitch also match.
            if (stable && renderedAimMatches(recruit, state.yaw, state.pitch)) return false;

            // Give back one burst so the normal fire scheduler retries on a later
            // tick without hard-coding any weapon's cadence.
            Field remaining = findField(shootingGoal.getClass(), "remainingBursts");
            // A missing remainingBursts field throws into the catch, which returns false, so the
            // shot then fires without the delay.
            remaining.setInt(shootingGoal, remaining.getInt(shootingGoal) + 1);
            logOnce(AIM_DELAY_LOGGED, recruit, "[RecruitsScgunsCompat] Delayed recruit fire until the body, head and held gun had remained aligned with the selected direction for three server ticks.");
            return true;
        } catch (Throwable ignored) {
            // Any reflection failure lets the shot proceed, so this check can never block firing
            // when its accessors are absent.
            return false;
        }
    }

    /**
     * Body and head yaw must be within 5° of the locked yaw after wrapping, and pitch within 7°.
     * Example: locked 179° against body -179° wraps 358 to -2, which matches.
     */
    private static boolean renderedAimMatches(Object recruit, float yaw, float pitch) throws Exception {
        float body = findField(recruit.getClass(), "f_20883_", "yBodyRot").getFloat(recruit);
        float head = findField(recruit.getClass(), "f_20885_", "yHeadRot").getFloat(recruit);
        float renderedPitch = ((Number) invokeNoArgs(recruit, "m_146909_", "getXRot")).floatValue();
        return Math.abs(wrapDegrees(yaw - body)) <= 5.0F
            && Math.abs(wrapDegrees(yaw - head)) <= 5.0F
            && Math.abs(pitch - renderedPitch) <= 7.0F;
    }

    /**
     * Strategic fire with a position keys on that position. Otherwise the key is the target's
     * UUID, or null when there is no target.
     */
    private static Object aimKey(Object recruit, Object target) throws Exception {
        boolean strategicFire = invokeBooleanIfPresent(recruit, "getShouldStrategicFire");
        // A target is keyed by its UUID, so that a kept aim lock does not hold the target and its level.
        Object targetKey = target == null ? null : invokeNoArgs(target, "m_20148_", "getUUID");
        if (strategicFire) {
            // Falls back to the target key when strategic fire is on but the position is null.
            Object pos = invokeNoArgs(recruit, "getStrategicFirePos", "StrategicFirePos");
            return pos != null ? pos : targetKey;
        }
        return targetKey;
    }

    private static boolean sameAimKey(Object first, Object second) {
        // Null-safe equality: two null keys count as the same aim, which is what lets untargeted
        // strategic locks accumulate.
        return first == second || (first != null && first.equals(second));
    }

    /** True when the gun uses a minigun or bazooka grip. */
    public static boolean isHeavyGripWeapon(Object stack) {
        try {
            Object modified = modifiedGun(stack);
            Object grip = invokeOneArg(invokeNoArgs(modified, "getGeneral"), stack, "getGripType");
            Object value;
            try {
                value = invokeNoArgs(grip, "id");
            } catch (NoSuchMethodException old) {
                value = grip;
            }
            String gripId = String.valueOf(value).toLowerCase(Locale.ROOT);
            // Each variant is listed separately because endsWith("mini_gun") does not match
            // "mini_gun_2" and the other numbered ids.
            return gripId.endsWith("mini_gun") || gripId.endsWith("mini_gun_2")
                || gripId.endsWith("mini_gun_3") || gripId.endsWith("mini_gun_4")
                || gripId.endsWith("mini_gun_5") || gripId.endsWith("bazooka");
        } catch (Throwable ignored) {
            return false;
        }
    }


    /** Vertical beam origin offset for heavy-grip weapons; zero for all others. */
    public static double heavyBeamVerticalOffset(Object stack) {
        try {
            Object general = invokeNoArgs(modifiedGun(stack), "getGeneral");
            Object grip = invokeOneArg(general, stack, "getGripType");
            Object value;
            try { value = invokeNoArgs(grip, "id"); }
            catch (NoSuchMethodException old) { value = grip; }
            String gripId = String.valueOf(value).toLowerCase(Locale.ROOT);
            if (gripId.endsWith("mini_gun_5") || gripId.endsWith("bazooka")) return 0.52D;
            if (gripId.endsWith("mini_gun_4")) return 0.60D;
            return isHeavyGripWeapon(stack) ? 0.72D : 0.0D;
        } catch (Throwable ignored) {
            return 0.0D;
        }
    }
    /** True for both semi-beam and continuous-beam weapons. */
    public static boolean isBeamWeapon(Object stack) {
        try {
            String fireMode = fireMode(stack);
            // Matches "semi_beam" anywhere, an exact "beam", or a namespaced id ending ":beam".
            // Example: "x:beam" is true and "x:burst" is false.
            return fireMode.contains("semi_beam") || fireMode.endsWith(":beam") || fireMode.equals("beam");
        } catch (Throwable ignored) {
            return false;
        }
    }


    /** True only for continuous beams; semi-beam lasers fire discrete shots. */
    public static boolean isContinuousBeam(Object stack) {
        try {
            String fireMode = fireMode(stack);
            return (fireMode.endsWith(":beam") || fireMode.equals("beam")) && !fireMode.contains("semi_beam");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Non-positive, NaN or unreadable distances fall back to 40.
     */
    public static double beamMaximumDistance(Object stack) {
        try {
            double range = number(invokeNoArgs(invokeNoArgs(modifiedGun(stack), "getGeneral"), "getBeamMaxDistance"));
            return range > 0.0D ? range : 40.0D;
        } catch (Throwable ignored) {
            return 40.0D;
        }
    }

    /**
     * The weapon type is lowercased with the default locale, unlike the grip checks, which use
     * Locale.ROOT.
     */
    private static WeaponProfile profile(Object stack, double fallbackIdealRange) throws Exception {
        Object general = invokeNoArgs(modifiedGun(stack), "getGeneral");
        String weaponType = String.valueOf(invokeNoArgs(general, "getWeaponType")).toLowerCase();
        String fireMode = fireModeFromGeneral(general);

        Category category;
        // Checks run top to bottom and the first substring match wins. "sniper_rifle" becomes
        // SNIPER, "plasma_rifle" becomes a plasma category, and a type naming both magnum and
        // pistol becomes MAGNUM.
        if (weaponType.contains("sniper")) {
            category = Category.SNIPER;
        } else if (weaponType.contains("laser")) {
            category = fireMode.contains("semi_beam") ? Category.LASER_SEMI : Category.LASER_CONTINUOUS;
        } else if (weaponType.contains("shotgun")) {
            category = Category.SHOTGUN;
        } else if (weaponType.contains("smg")) {
            category = Category.SMG;
        } else if (weaponType.contains("lmg")) {
            category = Category.LMG;
        } else if (weaponType.contains("magnum")) {
            category = Category.MAGNUM;
        } else if (weaponType.contains("pistol")) {
            category = Category.PISTOL;
        } else if (weaponType.contains("plasma") || weaponType.contains("shock")) {
            // Plasma and shock weapons split only on "automatic"; every other fire mode counts as
            // precision.
            category = fireMode.contains("automatic") ? Category.PLASMA_AUTO : Category.PLASMA_PRECISION;
        } else if (weaponType.contains("rifle")) {
            // Rifles become automatic, then burst (burst or pulse modes), and otherwise semi-auto.
            category = fireMode.contains("automatic")
                ? Category.RIFLE_AUTO
                : fireMode.contains("burst") || fireMode.contains("pulse")
                    ? Category.RIFLE_BURST
                    : Category.RIFLE_SEMI;
        } else if (weaponType.contains("heavy")) {
            category = Category.HEAVY;
        } else {
            // Unmatched types use the same fire-mode split, but their values are fixed below
            // instead of read from configuration.
            category = fireMode.contains("automatic")
                ? Category.GENERAL_AUTO
                : fireMode.contains("burst") || fireMode.contains("pulse") ? Category.GENERAL_BURST : Category.GENERAL;
        }

        // Only laser categories read the gun's beam distance. Other categories pass 40, which
        // configuredProfile ignores for them.
        double beamRange = 40.0D;
        if (category == Category.LASER_SEMI || category == Category.LASER_CONTINUOUS) {
            try {
                beamRange = number(invokeNoArgs(general, "getBeamMaxDistance"));
            } catch (Throwable ignored) {
                // Fall back to the default beam range below.
            }
            // Also replaces NaN, because a NaN fails the > 0 comparison.
            if (!(beamRange > 0.0D)) beamRange = 40.0D;
        }
        // Configured cases supply the accuracy multiplier, lead strength and minimum range.
        // Configuration supplies the preferred range, aggro range and minimum accuracy.
        return switch (category) {
            case SNIPER -> configuredProfile(
                category,
                4.5F,
                0.92D,
                4.0D,
                beamRange
            );
            case LASER_SEMI -> configuredProfile(
                category,
                4.0F,
                0.88D,
                3.0D,
                beamRange
            );
            case LASER_CONTINUOUS -> configuredProfile(
                category,
                3.5F,
                0.78D,
                3.0D,
                beamRange
            );
            case RIFLE_SEMI -> configuredProfile(
                category,
                2.8F,
                0.76D,
                3.0D,
                beamRange
            );
            case RIFLE_BURST -> configuredProfile(
                category,
                2.1F,
                0.58D,
                2.5D,
                beamRange
            );
            case RIFLE_AUTO -> configuredProfile(
                category,
                1.7F,
                0.40D,
                2.5D,
                beamRange
            );
            case PLASMA_PRECISION -> configuredProfile(
                category,
                2.3F,
                0.62D,
                3.0D,
                beamRange
            );
            case PLASMA_AUTO -> configuredProfile(
                category,
                1.7F,
                0.40D,
                2.5D,
                beamRange
            );
            case LMG -> configuredProfile(
                category,
                1.55F,
                0.34D,
                3.0D,
                beamRange
            );
            case HEAVY -> configuredProfile(
                category,
                1.45F,
                0.30D,
                3.0D,
                beamRange
            );
            case MAGNUM -> configuredProfile(
                category,
                2.1F,
                0.58D,
                2.5D,
                beamRange
            );
            case PISTOL -> configuredProfile(
                category,
                1.65F,
                0.46D,
                2.0D,
                beamRange
            );
            case SMG -> configuredProfile(
                category,
                1.35F,
                0.28D,
                2.0D,
                beamRange
            );
            case SHOTGUN -> configuredProfile(
                category,
                1.18F,
                0.20D,
                1.0D,
                beamRange
            );
            // General categories are not configurable and use fixed values.
            case GENERAL_BURST ->
                new WeaponProfile(category, 1.75F, 4.4F, 0.45D, 25.0D, 2.5D, 28.0D);
            // Argument order is accuracy multiplier, minimum accuracy, lead, ideal range, minimum
            // range, then aggro range.
            case GENERAL_AUTO ->
                new WeaponProfile(category, 1.4F, 3.6F, 0.30D, 23.0D, 2.5D, 26.0D);
            // Floors the goal's native ideal range. Native 25 gives ideal 25 and aggro 28, while
            // native 18 gives 20 and 23.
            case GENERAL ->
                new WeaponProfile(category, 1.6F, 4.0F, 0.45D, Math.max(20.0D, fallbackIdealRange), 2.5D, Math.max(23.0D, fallbackIdealRange + 3.0D));
        };
    }

    /**
     * Beam categories clamp the gun's beam distance into the configured bounds. Others use the
     * minimum preferred and aggro values directly, so the maximum bounds only affect lasers.
     * Example: with preferred bounds 20 and 48, a beam of 60 gives 48 and a beam of 10 gives 20.
     */
    private static WeaponProfile configuredProfile(Category category, float accuracyMultiplier, double leadStrength, double minRange, double beamRange) {
        CompatServerConfig.WeaponProfileValues values = CompatServerConfig
            .weaponProfile(configProfileKey(category));
        boolean beam = category == Category.LASER_SEMI
            || category == Category.LASER_CONTINUOUS;
        double idealRange = beam ? clamp(beamRange,
            values.minimumPreferredRange(), values.maximumPreferredRange())
            : values.minimumPreferredRange();
        double aggroRange = beam ? clamp(beamRange,
            values.minimumAggroRange(), values.maximumAggroRange())
            : values.minimumAggroRange();
        return new WeaponProfile(category,
            accuracyMultiplier,
            (float) values.minimumAccuracy(),
            leadStrength,
            idealRange, minRange, aggroRange);
    }

    /**
     * General categories throw here. profile builds those directly and never passes them to
     * configuredProfile.
     */
    private static CompatServerConfig.WeaponProfile configProfileKey(Category category) {
        return switch (category) {
            case SNIPER -> CompatServerConfig.WeaponProfile.SNIPER_RIFLE;
            case LASER_SEMI -> CompatServerConfig.WeaponProfile.SEMI_BEAM_LASER;
            case LASER_CONTINUOUS -> CompatServerConfig.WeaponProfile.CONTINUOUS_LASER;
            case RIFLE_SEMI -> CompatServerConfig.WeaponProfile.SEMI_AUTO_RIFLE;
            case RIFLE_BURST -> CompatServerConfig.WeaponProfile.BURST_RIFLE;
            case RIFLE_AUTO -> CompatServerConfig.WeaponProfile.AUTOMATIC_RIFLE;
            case PLASMA_PRECISION -> CompatServerConfig.WeaponProfile.PRECISION_PLASMA;
            case PLASMA_AUTO -> CompatServerConfig.WeaponProfile.AUTOMATIC_PLASMA;
            case LMG -> CompatServerConfig.WeaponProfile.LMG;
            case HEAVY -> CompatServerConfig.WeaponProfile.HEAVY_WEAPON;
            case MAGNUM -> CompatServerConfig.WeaponProfile.MAGNUM;
            case PISTOL -> CompatServerConfig.WeaponProfile.PISTOL;
            case SMG -> CompatServerConfig.WeaponProfile.SMG;
            case SHOTGUN -> CompatServerConfig.WeaponProfile.SHOTGUN;
            case GENERAL_BURST, GENERAL_AUTO, GENERAL -> throw new IllegalArgumentException(
                "General profile is not configurable: " + category);
        };
    }

    /**
     * Scales range and precision with recruit level, reaching the configured
     * maximum-level multipliers at the maximum recruit level.
     */
    private static LevelScale levelScale(Object recruit) {
        // These defaults give progress 0, so both multipliers are exactly 1.0 whenever level
        // lookup is unavailable.
        int level = 1;
        int maxLevel = 1;
        double progress = 0.0D;
        try {
            ensureLevelAccess(recruit);
            Method xpLevel = recruitXpLevelMethod;
            Object maxLevelConfig = recruitsMaxXpLevelValue;
            Method maxLevelGetter = recruitsMaxXpLevelGetMethod;
            if (xpLevel != null && maxLevelConfig != null && maxLevelGetter != null) {
                level = Math.max(1, ((Number) xpLevel.invoke(recruit)).intValue());
                maxLevel = Math.max(1, ((Number) maxLevelGetter.invoke(maxLevelConfig)).intValue());
                // Progress is linear from level 1 to the maximum. Example: level 11 of 21 gives
                // 0.5. A maximum of 1 always gives 1, because level is floored at 1.
                progress = maxLevel <= 1
                    ? level >= maxLevel ? 1.0D : 0.0D
                    : clamp((level - 1.0D) / (maxLevel - 1.0D), 0.0D, 1.0D);
            }
        } catch (Throwable ignored) {
            progress = 0.0D;
            level = 1;
            maxLevel = 1;
        }
        // Linear interpolation toward the configured value. A range multiplier of 1.5 at progress
        // 0.5 gives 1.25, and progress 0 gives 1.0.
        double range = 1.0D + (CompatServerConfig.maxLevelRangeMultiplier() - 1.0D) * progress;
        double precision = 1.0D + (CompatServerConfig.maxLevelPrecisionMultiplier() - 1.0D) * progress;
        return new LevelScale(range, precision, level, maxLevel);
    }

    /**
     * Double-checked lazy lookup. getXpLevel is found by walking the superclass chain of the first
     * recruit passed in. The config holder object is cached rather than its number, so get() is
     * re-invoked on every scale and sees later config changes.
     */
    private static void ensureLevelAccess(Object recruit) {
        if (levelAccessAttempted) return;
        synchronized (RecruitGunAccuracyBridge.class) {
            if (levelAccessAttempted) return;
            try {
                Method xpLevel = null;
                Class<?> type = recruit.getClass();
                while (type != null) {
                    try {
                        xpLevel = type.getDeclaredMethod("getXpLevel");
                        xpLevel.setAccessible(true);
                        break;
                    } catch (NoSuchMethodException notHere) {
                        type = type.getSuperclass();
                    }
                }
                // Throwing here sends control to the catch, which clears all three handles
                // together, so levelScale never sees a partial set.
                if (xpLevel == null) throw new NoSuchMethodException("AbstractRecruitEntity.getXpLevel");
                Field maxLevelField = Class.forName("com.talhanation.recruits.config.RecruitsServerConfig")
                    .getDeclaredField("RecruitsMaxXpLevel");
                maxLevelField.setAccessible(true);
                Object maxLevel = maxLevelField.get(null);
                Method maxLevelGetter = maxLevel.getClass().getMethod("get");
                recruitXpLevelMethod = xpLevel;
                recruitsMaxXpLevelValue = maxLevel;
                recruitsMaxXpLevelGetMethod = maxLevelGetter;
            } catch (Throwable unavailable) {
                recruitXpLevelMethod = null;
                recruitsMaxXpLevelValue = null;
                recruitsMaxXpLevelGetMethod = null;
            } finally {
                levelAccessAttempted = true;
            }
        }
    }

    private static void logLevelScaling(Object owner, LevelScale scale) {
        // Both multipliers at or below 1, with a small tolerance for rounding, print nothing. That
        // includes multipliers configured below 1.
        if (scale.rangeMultiplier <= 1.000001D && scale.precisionMultiplier <= 1.000001D) return;
        logOnce(LEVEL_SCALING_LOGGED, owner,
            "[RecruitsScgunsCompat] Applied bounded recruit-level weapon growth at level "
                + scale.level + "/" + scale.maximumLevel
                + ": range x" + rounded(scale.rangeMultiplier)
                + ", precision x" + rounded(scale.precisionMultiplier)
                + ".");
    }

    private static String rounded(double value) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the server's locale.
        return String.format(Locale.ROOT, "%.3f", value);
    }

    private record LevelScale(double rangeMultiplier, double precisionMultiplier,
                              int level, int maximumLevel) {}

    /**
     * Calls getItem() on the stack, then getModifiedGun(stack) on that item.
     */
    private static Object modifiedGun(Object stack) throws Exception {
        return invokeOneArg(invokeNoArgs(stack, "m_41720_", "getItem"), stack, "getModifiedGun");
    }

    private static String fireMode(Object stack) throws Exception {
        return fireModeFromGeneral(invokeNoArgs(modifiedGun(stack), "getGeneral"));
    }

    /**
     * Uses the fire mode's id() when present, otherwise its string form, lowercased.
     */
    private static String fireModeFromGeneral(Object general) throws Exception {
        Object fireMode = invokeNoArgs(general, "getFireMode");
        Object value;
        try { value = invokeNoArgs(fireMode, "id"); }
        catch (NoSuchMethodException old) { value = fireMode; }
        return String.valueOf(value).toLowerCase();
    }

    /**
     * Reads the static FOLLOW_RANGE attribute, then searches each class up the hierarchy for a
     * one-parameter method that accepts it. All classes are tried for the first name before the
     * second name is tried.
     */
    private static Object followRangeAttributeInstance(Object livingEntity) throws Exception {
        Object followRange = staticField(Class.forName(
            "net.minecraft.world.entity.ai.attributes.Attributes"), "f_22277_",
            "FOLLOW_RANGE");
        for (String methodName : new String[] { "m_21051_", "getAttribute" }) {
            Class<?> type = livingEntity.getClass();
            while (type != null) {
                for (Method method : type.getDeclaredMethods()) {
                    if (method.getName().equals(methodName)
                        && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isAssignableFrom(followRange.getClass())) {
                        method.setAccessible(true);
                        return method.invoke(livingEntity, followRange);
                    }
                }
                type = type.getSuperclass();
            }
        }
        throw new NoSuchMethodException("getAttribute/FOLLOW_RANGE");
    }

    private static double getAttributeBaseValue(Object instance) throws Exception {
        try {
            return number(invokeNoArgs(instance, "m_22115_", "getBaseValue"));
        } catch (NoSuchMethodException old) {
            // The fallback takes the first public no-argument double method whose name contains
            // "base". getMethods has no defined order, so which one wins depends on the runtime.
            for (Method method : instance.getClass().getMethods()) {
                if (method.getParameterCount() == 0
                    && method.getReturnType() == double.class
                    && method.getName().toLowerCase().contains("base")) {
                    method.setAccessible(true);
                    return number(method.invoke(instance));
                }
            }
            // Rethrows the original lookup failure when no fallback method exists.
            throw old;
        }
    }

    /**
     * Tries each name up the class hierarchy and stops at the first declared method taking a
     * single double.
     */
    private static void setAttributeBaseValue(Object instance, double value) throws Exception {
        for (String methodName : new String[] { "m_22100_", "setBaseValue" }) {
            Class<?> type = instance.getClass();
            while (type != null) {
                try {
                    Method method = type.getDeclaredMethod(methodName, double.class);
                    method.setAccessible(true);
                    method.invoke(instance, value);
                    return;
                } catch (NoSuchMethodException ignored) {
                    type = type.getSuperclass();
                }
            }
        }
        throw new NoSuchMethodException("setBaseValue");
    }

    /**
     * A field with a matching name that is not static is skipped, and the next name is tried.
     */
    private static Object staticField(Class<?> type, String... names) throws Exception {
        for (String name : names) {
            try {
                Field field = type.getDeclaredField(name);
                if (Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    return field.get(null);
                }
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(String.join("/", names));
    }

    /**
     * Picks the first declared method with the name and one compatible parameter, walking up from
     * the runtime class.
     */
    private static void setTarget(Object mob, Object target) throws Exception {
        for (String methodName : new String[] { "m_6710_", "setTarget" }) {
            Class<?> type = mob.getClass();
            while (type != null) {
                for (Method method : type.getDeclaredMethods()) {
                    if (method.getName().equals(methodName)
                        && method.getParameterCount() == 1
                        && (target == null || method.getParameterTypes()[0].isAssignableFrom(target.getClass()))) {
                        method.setAccessible(true);
                        method.invoke(mob, target);
                        return;
                    }
                }
                type = type.getSuperclass();
            }
        }
        throw new NoSuchMethodException("setTarget");
    }

    /**
     * Uses the entities' base positions, not eye height, so it can differ from the lead-aim
     * distance.
     */
    private static double distanceSquared(Object first, Object second) throws Exception {
        double dx = number(invokeNoArgs(first, "m_20185_", "getX")) - number(invokeNoArgs(second, "m_20185_", "getX"));
        double dy = number(invokeNoArgs(first, "m_20186_", "getY")) - number(invokeNoArgs(second, "m_20186_", "getY"));
        double dz = number(invokeNoArgs(first, "m_20189_", "getZ")) - number(invokeNoArgs(second, "m_20189_", "getZ"));
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Tries the accessor methods first, then reads a field under either given name.
     */
    private static double coordinate(Object vec3, String srgMethod, String mappedName, String srgField) throws Exception {
        try {
            return number(invokeNoArgs(vec3, srgMethod, mappedName));
        } catch (NoSuchMethodException old) {
            return ((Number) findField(vec3.getClass(), srgField, mappedName).get(vec3)).doubleValue();
        }
    }

    /**
     * Maps any angle into [-180, 180). Example: 190 becomes -170, and -350 becomes 10.
     */
    private static float wrapDegrees(float value) {
        value %= 360.0F;
        if (value >= 180.0F) value -= 360.0F;
        if (value < -180.0F) value += 360.0F;
        return value;
    }

    private static double clamp(double value, double minimum, double maximum) {
        // If the minimum exceeds the maximum, the minimum is returned.
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * A null or non-numeric value throws, and the calling method's catch handles it.
     */
    private static double number(Object value) {
        return ((Number) value).doubleValue();
    }

    private static void setFloatIfPresent(Object owner, float value, String... names) {
        try { findField(owner.getClass(), names).setFloat(owner, value); }
        catch (Throwable ignored) { /* SRG and mapped field names differ. */ }
    }

    private static void invokeFloatArg(Object owner, float value, String... names) throws Exception {
        for (String name : names) {
            Class<?> type = owner.getClass();
            while (type != null) {
                try {
                    Method method = type.getDeclaredMethod(name, float.class);
                    method.setAccessible(true);
                    method.invoke(owner, value);
                    return;
                } catch (NoSuchMethodException ignored) { type = type.getSuperclass(); }
            }
        }
        throw new NoSuchMethodException(String.join("/", names));
    }

    /**
     * For each name, walks from the runtime class upward with getDeclaredMethod, so private
     * inherited methods are found. An exception thrown by the invoked method itself propagates
     * instead of falling through to the next name.
     */
    private static Object invokeNoArgs(Object owner, String... names) throws Exception {
        for (String name : names) {
            Class<?> type = owner.getClass();
            while (type != null) {
                try {
                    Method method = type.getDeclaredMethod(name);
                    method.setAccessible(true);
                    return method.invoke(owner);
                } catch (NoSuchMethodException ignored) { type = type.getSuperclass(); }
            }
        }
        throw new NoSuchMethodException(String.join("/", names));
    }

    /**
     * A null argument matches the first same-named single-parameter method, whatever its parameter
     * type.
     */
    private static Object invokeOneArg(Object owner, Object argument, String... names) throws Exception {
        for (String name : names) {
            Class<?> type = owner.getClass();
            while (type != null) {
                for (Method method : type.getDeclaredMethods()) {
                    if (method.getName().equals(name) && method.getParameterCount() == 1
                        && (argument == null || method.getParameterTypes()[0].isAssignableFrom(argument.getClass()))) {
                        method.setAccessible(true);
                        return method.invoke(owner, argument);
                    }
                }
                type = type.getSuperclass();
            }
        }
        throw new NoSuchMethodException(String.join("/", names));
    }

    /**
     * Names are tried in order, each across the whole superclass chain, before moving to the next
     * name.
     */
    private static Field findField(Class<?> type, String... names) throws NoSuchFieldException {
        for (String name : names) {
            Class<?> current = type;
            while (current != null) {
                try {
                    Field field = current.getDeclaredField(name);
                    field.setAccessible(true);
                    return field;
                } catch (NoSuchFieldException ignored) {
                    current = current.getSuperclass();
                }
            }
        }
        throw new NoSuchFieldException(String.join("/", names));
    }

    /**
     * The stack's item is only looked up when the recruit check passes.
     */
    private static boolean isRecruitWithScorchedGun(Object recruit, Object stack) throws Exception {
        return isClassOrSubclass(recruit, CROSSBOWMAN_CLASS)
            && stack != null
            && isClassOrSubclass(invokeNoArgs(stack, "m_41720_", "getItem"), GUN_ITEM_CLASS);
    }

    private static boolean invokeBooleanIfPresent(Object owner, String name) {
        try {
            Object value = invokeNoArgs(owner, name);
            // Only a Boolean true counts. A missing method, a failure or a non-Boolean result all
            // give false.
            return value instanceof Boolean bool && bool;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isClassOrSubclass(Object value, String className) {
        if (value == null) return false;
        // Only the superclass chain is walked, not interfaces, so both class-name constants must
        // name classes.
        for (Class<?> type = value.getClass(); type != null; type = type.getSuperclass()) {
            if (className.equals(type.getName())) return true;
        }
        return false;
    }

    private static void logOnce(Set<Object> target, Object key, String message) {
        synchronized (target) {
            // Set.add returns false for a key already present, which suppresses repeat messages
            // for that key.
            if (target.add(key)) System.out.println(message);
        }
    }

    /**
     * Each category maps to one profile, and all but the three GENERAL ones have a configuration
     * key.
     */
    private enum Category {
        SNIPER, LASER_SEMI, LASER_CONTINUOUS, RIFLE_SEMI, RIFLE_BURST,
        RIFLE_AUTO, PLASMA_PRECISION, PLASMA_AUTO, LMG, HEAVY, MAGNUM,
        PISTOL, SMG, SHOTGUN, GENERAL_BURST, GENERAL_AUTO, GENERAL
    }

    /**
     * A computed tuning for one weapon category. The ranges here are before level scaling;
     * applyProfile and applyRecruitTargeting multiply them by the level range multiplier.
     */
    private record WeaponProfile(Category category, float accuracyMultiplier, float minimumAccuracy,
                                 double leadStrength, double idealRange, double minimumRange, double aggroRange) {}

    /**
     * The four goal fields as they were before the first override, written back by restore.
     */
    private record NativeGoalValues(float accuracy, double idealRange, double minimumRange, float attackRadiusSqr) {}

    /**
     * One tick's aim observation. recordAimLock compares the next tick against it, and
     * delayShotUntilAimed checks it for the current tick.
     */
    private static final class AimLockState {
        private final Object aimKey;
        private final float yaw;
        private final float pitch;
        private final long gameTime;
        private final int stableTicks;

        private AimLockState(Object aimKey, float yaw, float pitch, long gameTime, int stableTicks) {
            this.aimKey = aimKey;
            this.yaw = yaw;
            this.pitch = pitch;
            this.gameTime = gameTime;
            this.stableTicks = stableTicks;
        }
    }
}
