/*
 * Links recruit crossbowman entities to Scorched Guns weapons entirely through reflection, naming
 * the classes and members as strings. Joining entities whose superclass chain includes the
 * crossbowman class are added to a weakly held tracking set. Client-side copies are also indexed
 * by UUID for findClientRecruit. At the end of each server level tick, every tracked recruit in
 * that level has its main-hand stack checked. Holding a gun switches on the targeting, beam and
 * profile bridges, runs a tick-counted reload of the stack's AmmoCount tag, clears burst and
 * strafe timers on the gun's attack goals, and, while a hold position is set, overrides goal
 * ranges and steers the recruit back to that spot. Saved goal defaults and reload progress live in
 * weak maps keyed by goal or recruit, so their entries go once those objects are garbage
 * collected.
 */
package dev.quavador.recruitsscgunscompat;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;

@Mod(RecruitsScgunsCompat.MOD_ID)
public final class RecruitsScgunsCompat {
    public static final String MOD_ID = "recruitsscgunscompat";

    /**
     * These class names are compared as strings against getClass().getName(). The crossbowman and
     * gun item names are checked up the superclass chain; the goal name must match exactly.
     */
    private static final String CROSSBOWMAN_CLASS = "com.talhanation.recruits.entities.CrossBowmanEntity";
    private static final String GUN_ITEM_CLASS = "top.ribs.scguns.item.GunItem";
    private static final String GUN_GOAL_CLASS = "top.ribs.scguns.entity.ai.GunAttackGoal";

    /**
     * Holds every crossbowman that has joined any level, on the client or the server side. The
     * weak-keyed map drops an entity once it is garbage collected. The set itself is not
     * synchronized, so every access here locks on it, and loops iterate over a copied snapshot.
     */
    private static final Set<Object> TRACKED_RECRUITS = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * UUID to client-side recruit cache used by findClientRecruit. The values are weak references,
     * so the cache never keeps an entity alive, and a cleared or stale reference triggers a
     * rescan.
     */
    private static final Map<UUID, WeakReference<Object>> CLIENT_RECRUITS = new ConcurrentHashMap<>();
    /**
     * Original attackRadiusSqr and minRange of a gun goal. They are saved the first time the hold
     * overrides touch the goal and removed when they are restored.
     */
    private static final Map<Object, GoalDefaults> GOAL_DEFAULTS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Per-recruit reload countdown, present only while an empty gun's reload is being counted
     * here.
     */
    private static final Map<Object, ReloadState> RELOAD_STATES =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * The two goal values that the hold-position overrides replace: the squared attack radius and
     * the minimum range.
     */
    private record GoalDefaults(float attackRadiusSqr, double minRange) {
    }

    /**
     * Reload progress for one recruit, tied to the exact stack object the reload began on.
     */
    private static final class ReloadState {
        private final Object stack;
        /**
         * Ticks left before the ammo is refilled. It is decremented once per server tick, starting
         * with the tick after the state was created.
         */
        private int remainingTicks;
        /**
         * Magazine size read from the gun when the reload began. It is passed to the ammo bridge
         * to work out the refill amount.
         */
        private final int maxAmmo;

        private ReloadState(final Object stack, final int remainingTicks, final int maxAmmo) {
            this.stack = stack;
            this.remainingTicks = remainingTicks;
            this.maxAmmo = maxAmmo;
        }
    }

    /**
     * Registers the server config, then subscribes this instance's annotated handlers to the Forge
     * event bus.
     */
    public RecruitsScgunsCompat() {
        CompatServerConfig.register();
        MinecraftForge.EVENT_BUS.register(this);
        System.out.println(
                "[RecruitsScgunsCompat] 1.1.0-Beta1.0 active: command-aware gun AI, finite ammunition, "
                        + "visible close-target prioritization, configurable weapon profiles, bounded recruit-level "
                        + "range/precision growth, exact native heavy-laser muzzle anchoring, configurable heavy-beam "
                        + "width, aim-synchronized recruit beams, and heavy-weapon visuals loaded.");
    }

    /**
     * Fires for client and server joins alike, so both sides' copies land in TRACKED_RECRUITS.
     * Only the client-side copies are also cached by UUID.
     */
    @SubscribeEvent
    public void onEntityJoin(final EntityJoinLevelEvent event) {
        final Entity entity = event.getEntity();
        if (!isClassOrSubclass(entity, CROSSBOWMAN_CLASS)) {
            return;
        }

        synchronized (TRACKED_RECRUITS) {
            TRACKED_RECRUITS.add(entity);
        }

        try {
            final Object entityLevel = currentLevel(entity);
            // Each lookup tries the SRG name first, then the mapped name. A non-Boolean result
            // counts as false.
            if (entityLevel != null && invokeBoolean(entityLevel, "m_5776_", "isClientSide")) {
                final UUID recruitUuid = (UUID) invokeNoArgs(entity, "m_20148_", "getUUID");
                CLIENT_RECRUITS.put(recruitUuid, new WeakReference<>(entity));
            }
        } catch (final Throwable ignored) {
            // Joined-level details are best-effort; findClientRecruit can still discover this entity later.
        }
    }

    /**
     * Runs only in the END phase on the logical server. A recruit is processed only when its
     * current level is the one ticking, so each recruit is handled once per tick of its own level.
     */
    @SubscribeEvent
    public void onLevelTick(final TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.side != LogicalSide.SERVER) {
            return;
        }

        final Level level = event.level;
        final List<Object> trackedSnapshot;
        synchronized (TRACKED_RECRUITS) {
            // The copy is made under the lock so that bridges and reflection run without holding
            // it, and joins during the loop cannot disturb iteration.
            trackedSnapshot = new ArrayList<>(TRACKED_RECRUITS);
        }

        for (final Object recruit : trackedSnapshot) {
            try {
                // Identity comparison, so client-side copies and recruits in other levels are
                // skipped here.
                if (currentLevel(recruit) != level) {
                    continue;
                }

                // Only the main-hand stack is considered.
                final Object heldStack = getMainHandStack(recruit);
                final boolean holdingGun = isScorchedGunStack(heldStack);
                final List<Object> gunGoals = findGunAttackGoals(recruit);
                // Goals found while no gun is held are only restored, never driven. The timer,
                // reload and hold passes below then see an empty list.
                final List<Object> combatGoals = holdingGun ? gunGoals : Collections.emptyList();

                if (holdingGun) {
                    RecruitGunAccuracyBridge.applyRecruitTargeting(recruit, heldStack);
                    RecruitBeamBridge.tickRecruit(recruit, heldStack, level);
                } else {
                    RecruitGunAccuracyBridge.restoreRecruitTargeting(recruit);
                    RecruitBeamBridge.stopFor(recruit);
                }

                // The profile or the restore is applied to every gun goal on every tick, so a
                // weapon change takes effect on the next tick.
                for (final Object goal : gunGoals) {
                    if (holdingGun) {
                        RecruitGunAccuracyBridge.applyProfile(goal, heldStack);
                    } else {
                        RecruitGunAccuracyBridge.restore(goal);
                    }
                }

                // Ranged handling needs both a gun and the recruit's own ranged flag. If either is
                // missing, any reload countdown is dropped.
                final boolean shouldRanged = holdingGun && invokeBoolean(recruit, "getShouldRanged");
                if (shouldRanged) {
                    maintainPersistentReload(recruit, heldStack, combatGoals);
                } else {
                    clearReloadState(recruit);
                }

                // Burst and strafe timers are zeroed on every tick a gun is held, so the goal
                // keeps no pause between bursts and no strafing state.
                for (final Object goal : combatGoals) {
                    setIntField(goal, "burstIntervalTimer", 0);
                    setIntField(goal, "burstResetTimer", 0);
                    setBooleanField(goal, "shouldStrafe", false);
                    setIntField(goal, "strafingTime", -1);

                    // With ranged attack off, pending bursts, attack time and the reload flags are
                    // reset, so the goal keeps no half-finished volley or reload.
                    if (!shouldRanged) {
                        setIntField(goal, "remainingBursts", 0);
                        setIntField(goal, "attackTime", -1);
                        setBooleanField(goal, "isReloading", false);
                        setIntField(goal, "reloadTick", 0);
                    }
                }

                final boolean shouldHold = invokeBoolean(recruit, "getShouldHoldPos");
                final Object holdPos = invokeNoArgs(recruit, "getHoldPos");
                // Example: a recruit holding a gun with getShouldHoldPos true but a null hold
                // position is not in an active hold. Defaults are restored and no steering
                // happens.
                final boolean activeHold = holdingGun && shouldHold && holdPos != null;

                // These writes run after applyProfile. If the profile set attackRadiusSqr or
                // minRange this tick, the hold values written here are the ones left in place
                // while holding.
                for (final Object goal : combatGoals) {
                    if (activeHold) {
                        applyHoldGoalOverrides(goal);
                    } else {
                        restoreGoalDefaults(goal);
                    }
                }
                if (activeHold) {
                    // Steering is re-issued on every tick while the hold is active.
                    enforceHoldPosition(recruit, holdPos);
                }
            } catch (final Throwable ignored) {
                // Tracked recruits can be removed or unloaded between joins, ticks, and shutdown.
            }
        }
    }

    /**
     * Finds the client-side copy of a tracked recruit by UUID, caching the result.
     */
    public static Object findClientRecruit(final UUID uuid) {
        // A null UUID returns null without touching either cache.
        if (uuid == null) {
            return null;
        }

        final WeakReference<Object> cached = CLIENT_RECRUITS.get(uuid);
        final Object cachedRecruit = cached == null ? null : cached.get();
        if (cachedRecruit != null) {
            try {
                final Object level = currentLevel(cachedRecruit);
                // The cached entity is reused only while it is still client-side and not removed.
                // If isRemoved cannot be called, the entity counts as not removed.
                if (level != null && invokeBoolean(level, "m_5776_", "isClientSide")
                        && !invokeBooleanIfPresent(cachedRecruit, "m_213877_", "isRemoved")) {
                    return cachedRecruit;
                }
            } catch (final Throwable ignored) {
                // Fall back to a fresh scan.
            }
        }
        if (cached != null) {
            // The two-argument remove drops only this stale reference, leaving any newer entry
            // another thread has put in its place.
            CLIENT_RECRUITS.remove(uuid, cached);
        }

        final List<Object> snapshot;
        synchronized (TRACKED_RECRUITS) {
            snapshot = new ArrayList<>(TRACKED_RECRUITS);
        }
        // Fresh scan that skips server-side copies. The first client copy with a matching UUID is
        // cached and returned; null means no such copy is tracked.
        for (final Object recruit : snapshot) {
            try {
                final Object level = currentLevel(recruit);
                if (level == null || !invokeBoolean(level, "m_5776_", "isClientSide")) {
                    continue;
                }
                if (uuid.equals(invokeNoArgs(recruit, "m_20148_", "getUUID"))) {
                    CLIENT_RECRUITS.put(uuid, new WeakReference<>(recruit));
                    return recruit;
                }
            } catch (final Throwable ignored) {
                // Entity state can change while joining/unloading, and reflection failures are nonfatal here.
            }
        }
        return null;
    }

    /**
     * The accessor is resolved on every call. If neither name exists this throws, and callers
     * treat that as a failed recruit.
     */
    private static Object currentLevel(final Object recruit) throws Exception {
        return findNoArgMethod(recruit.getClass(), "m_9236_", "level").invoke(recruit);
    }

    private static Object getMainHandStack(final Object recruit) throws Exception {
        return invokeNoArgs(recruit, "m_21205_", "getMainHandItem");
    }

    /**
     * A null stack, or one whose item is not GunItem or a subclass of it, is not a gun.
     */
    private static boolean isScorchedGunStack(final Object stack) throws Exception {
        if (stack == null) {
            return false;
        }
        final Object item = invokeNoArgs(stack, "m_41720_", "getItem");
        return item != null && isClassOrSubclass(item, GUN_ITEM_CLASS);
    }

    /**
     * Counts an empty gun's reload down across ticks once a goal reports reloading, then refills the
     * stack's ammo and resets the goals' reload fields.
     */
    private static void maintainPersistentReload(
            final Object recruit,
            final Object stack,
            final List<Object> goals) {
        try {
            // Any ammo left means no reload is needed, so any leftover countdown is discarded.
            if (getAmmoCount(stack) > 0) {
                clearReloadState(recruit);
                return;
            }

            ReloadState state;
            synchronized (RELOAD_STATES) {
                state = RELOAD_STATES.get(recruit);
            }
            // Identity check: a different stack object in the main hand restarts the countdown
            // instead of carrying it over.
            if (state != null && state.stack != stack) {
                clearReloadState(recruit);
                state = null;
            }

            // A countdown starts only once a gun goal has begun its own reload. Until then the
            // goal's native behaviour runs untouched.
            if (state == null) {
                int startingTick = -1;
                boolean observedReload = false;
                for (final Object goal : goals) {
                    try {
                        if (getBooleanField(goal, "isReloading")) {
                            observedReload = true;
                            // Takes the largest reloadTick among the reloading goals. The -1 start
                            // is kept only if every reloading goal reports a negative tick.
                            startingTick = Math.max(startingTick, getIntField(goal, "reloadTick"));
                        }
                    } catch (final Throwable ignored) {
                        // Ignore a goal from an incompatible Scorched Guns implementation.
                    }
                }
                if (!observedReload) {
                    return;
                }

                // Example: a goal reloadTick of 40 gives 40 ticks. A goal reporting 0 falls back
                // to the gun's reload timer, say 20. Because a new state is not decremented on its
                // creation tick, the ammo is refilled 20 ticks later. A timer of 0 refills on this
                // same tick.
                final int ticks = startingTick > 0 ? startingTick : getGunReloadTimer(stack);
                final int maxAmmo = getGunMaxAmmo(stack);
                // A negative timer, or a gun with no magazine, leaves the reload to the goal.
                if (ticks < 0 || maxAmmo <= 0) {
                    return;
                }
                state = new ReloadState(stack, ticks, maxAmmo);
                synchronized (RELOAD_STATES) {
                    RELOAD_STATES.put(recruit, state);
                }
            } else if (state.remainingTicks > 0) {
                state.remainingTicks--;
            }

            if (state.remainingTicks <= 0) {
                // The ammo bridge turns the magazine size into the amount actually loaded. The
                // goals then get attackTime 1 when rounds were loaded and -1 when none were.
                final int completedAmmo =
                        RecruitGunAmmoBridge.resolvePersistentReloadAmount(recruit, stack, state.maxAmmo);
                setAmmoCount(stack, completedAmmo);
                for (final Object goal : goals) {
                    try {
                        setIntField(goal, "reloadTick", 0);
                        setBooleanField(goal, "isReloading", false);
                        setIntField(goal, "attackTime", completedAmmo > 0 ? 1 : -1);
                    } catch (final Throwable ignored) {
                        // Skip goals whose fields cannot be written.
                    }
                }
                clearReloadState(recruit);
            } else {
                // While counting down, the goals' reloading flag and reloadTick are rewritten on
                // every pass, so the goals see this countdown's value each tick.
                for (final Object goal : goals) {
                    try {
                        setBooleanField(goal, "isReloading", true);
                        setIntField(goal, "reloadTick", state.remainingTicks);
                    } catch (final Throwable ignored) {
                        // A missing optional field should not prevent the rest of the compatibility pass.
                    }
                }
            }
        } catch (final Throwable ignored) {
            // Leave Scorched Guns in control if the dependency changes an internal detail.
            clearReloadState(recruit);
        }
    }

    /**
     * Reads the AmmoCount int from the stack's tag, creating the tag if it is absent; a missing
     * key reads as 0. Here "AmmoCount" is the call argument, and the remaining strings are the
     * method names tried.
     */
    private static int getAmmoCount(final Object stack) throws Exception {
        final Object tag = invokeNoArgs(stack, "m_41783_", "getOrCreateTag");
        return ((Number) invokeOneArg(tag, "AmmoCount", "m_128451_", "getInt")).intValue();
    }

    /**
     * Uses the exact (String, int) putInt signature, because findMethod matches parameter types
     * exactly.
     */
    private static void setAmmoCount(final Object stack, final int value) throws Exception {
        final Object tag = invokeNoArgs(stack, "m_41783_", "getOrCreateTag");
        findMethod(tag.getClass(), new String[]{"m_128405_", "putInt"}, String.class, int.class)
                .invoke(tag, "AmmoCount", value);
    }

    /**
     * Follows the chain item, then modified gun for this stack, then reload settings. It throws if
     * any step is missing.
     */
    private static int getGunReloadTimer(final Object stack) throws Exception {
        final Object item = invokeNoArgs(stack, "m_41720_", "getItem");
        final Object gun = invokeOneArg(item, stack, "getModifiedGun");
        final Object reloads = invokeNoArgs(gun, "getReloads");
        return ((Number) invokeNoArgs(reloads, "getReloadTimer")).intValue();
    }

    /**
     * Same lookup chain as getGunReloadTimer, ending at the magazine size.
     */
    private static int getGunMaxAmmo(final Object stack) throws Exception {
        final Object item = invokeNoArgs(stack, "m_41720_", "getItem");
        final Object gun = invokeOneArg(item, stack, "getModifiedGun");
        final Object reloads = invokeNoArgs(gun, "getReloads");
        return ((Number) invokeNoArgs(reloads, "getMaxAmmo")).intValue();
    }

    private static void clearReloadState(final Object recruit) {
        synchronized (RELOAD_STATES) {
            RELOAD_STATES.remove(recruit);
        }
    }

    /**
     * Reads the goal selector field and scans its available goals. Only entries whose class name
     * equals the gun goal class exactly are returned, so subclasses are not picked up. A wrapper
     * without getGoal is skipped rather than failing.
     */
    private static List<Object> findGunAttackGoals(final Object recruit) throws Exception {
        final Field goalSelectorField = findField(recruit.getClass(), "f_21345_", "goalSelector");
        final Object selector = goalSelectorField.get(recruit);
        if (selector == null) {
            return Collections.emptyList();
        }

        final Method getAvailableGoals =
                findNoArgMethod(selector.getClass(), "m_148105_", "getAvailableGoals");
        final Object result = getAvailableGoals.invoke(selector);
        // A result that is not Iterable is treated as having no goals.
        if (!(result instanceof Iterable<?> iterable)) {
            return Collections.emptyList();
        }

        final List<Object> gunGoals = new ArrayList<>();
        for (final Object wrapper : iterable) {
            if (wrapper == null) {
                continue;
            }
            final Object goal;
            if (GUN_GOAL_CLASS.equals(wrapper.getClass().getName())) {
                // The entry may already be the goal itself.
                goal = wrapper;
            } else {
                // Otherwise unwrap the goal from its wrapper.
                final Method getGoal = findNoArgMethodOrNull(wrapper.getClass(), "m_26015_", "getGoal");
                goal = getGoal == null ? null : getGoal.invoke(wrapper);
            }
            if (goal != null && GUN_GOAL_CLASS.equals(goal.getClass().getName())) {
                gunGoals.add(goal);
            }
        }
        return gunGoals;
    }

    /**
     * Defaults are captured only when absent, so repeated ticks in hold mode never save the
     * overridden Float.MAX_VALUE as a default. The overrides remove the squared-radius limit, zero
     * the minimum range and stop strafing.
     */
    private static void applyHoldGoalOverrides(final Object goal) {
        try {
            synchronized (GOAL_DEFAULTS) {
                if (GOAL_DEFAULTS.get(goal) == null) {
                    GOAL_DEFAULTS.put(goal,
                            new GoalDefaults(getFloatField(goal, "attackRadiusSqr"), getDoubleField(goal, "minRange")));
                }
            }
            setFloatField(goal, "attackRadiusSqr", Float.MAX_VALUE);
            setDoubleField(goal, "minRange", 0.0D);
            setBooleanField(goal, "shouldStrafe", false);
            setIntField(goal, "strafingTime", -1);
        } catch (final Throwable ignored) {
            // If Scorched Guns changes this goal, the weapon can still fire without the hold overrides.
        }
    }

    /**
     * Removing the entry before writing means defaults are restored at most once. A goal that was
     * never overridden has no entry and is left alone.
     */
    private static void restoreGoalDefaults(final Object goal) {
        final GoalDefaults defaults;
        synchronized (GOAL_DEFAULTS) {
            defaults = GOAL_DEFAULTS.remove(goal);
        }
        if (defaults == null) {
            return;
        }
        try {
            setFloatField(goal, "attackRadiusSqr", defaults.attackRadiusSqr);
            setDoubleField(goal, "minRange", defaults.minRange);
        } catch (final Throwable ignored) {
            // The entity may have been removed between scans.
        }
    }

    /**
     * distanceToSqr is called with the hold position as its single argument, chosen by assignable
     * parameter type.
     */
    private static void enforceHoldPosition(final Object recruit, final Object holdPos) throws Exception {
        final double distanceSq = ((Number) invokeOneArg(recruit, holdPos, "m_20238_", "distanceToSqr")).doubleValue();
        final Object navigation = invokeNoArgs(recruit, "m_21573_", "getNavigation");
        if (navigation == null) {
            return;
        }

        // Example: a threshold of 0.3 squared is about 0.55 blocks. A recruit 1 block away
        // (distanceSq 1.0) is sent back at speed 1.0; one 0.5 blocks away (0.25) is stopped in
        // place.
        if (distanceSq > 0.3D) {
            final double x = coordinate(holdPos, "m_7096_", "x", "f_82479_");
            final double y = coordinate(holdPos, "m_7098_", "y", "f_82480_");
            final double z = coordinate(holdPos, "m_7094_", "z", "f_82481_");
            final Method moveTo = findMethod(navigation.getClass(), new String[]{"m_26519_", "moveTo"},
                    double.class, double.class, double.class, double.class);
            moveTo.invoke(navigation, x, y, z, 1.0D);
        } else {
            invokeNoArgs(navigation, "m_26573_", "stop");
            // Strafing with 0 forward and 0 sideways clears any strafe values the move control
            // still holds after navigation stops.
            final Object moveControl = invokeNoArgs(recruit, "m_21566_", "getMoveControl");
            if (moveControl != null) {
                final Method strafe = findMethod(moveControl.getClass(), new String[]{"m_24988_", "strafe"},
                        float.class, float.class);
                strafe.invoke(moveControl, 0.0F, 0.0F);
            }
        }
    }

    /**
     * Reads one coordinate from the hold position. It tries a no-arg accessor by SRG or mapped
     * name first, then a field by the SRG field name, then by the mapped name.
     */
    private static double coordinate(
            final Object vec,
            final String srgMethod,
            final String mappedName,
            final String srgField) throws Exception {
        final Method noArgAccessor = findNoArgMethodOrNull(vec.getClass(), srgMethod, mappedName);
        return noArgAccessor != null
                ? ((Number) noArgAccessor.invoke(vec)).doubleValue()
                : ((Number) findField(vec.getClass(), srgField, mappedName).get(vec)).doubleValue();
    }

    /**
     * Any non-Boolean result, including null, returns false. Lookup or invocation failures still
     * throw.
     */
    private static boolean invokeBoolean(final Object target, final String... names) throws Exception {
        final Object result = invokeNoArgs(target, names);
        return result instanceof Boolean bool && bool;
    }

    /**
     * Every failure becomes false, so a missing method reads as "not removed".
     */
    private static boolean invokeBooleanIfPresent(final Object target, final String... names) {
        try {
            return invokeBoolean(target, names);
        } catch (final Throwable ignored) {
            return false;
        }
    }

    private static Object invokeNoArgs(final Object target, final String... names) throws Exception {
        return findNoArgMethod(target.getClass(), names).invoke(target);
    }

    /**
     * Matches by name and by a single parameter that accepts arg's runtime class, walking
     * superclasses. The first match found wins, and getDeclaredMethods has no specified order, so
     * two overloads that both accept arg may resolve either way. A null arg throws
     * NullPointerException.
     */
    private static Object invokeOneArg(final Object target, final Object arg, final String... names) throws Exception {
        for (final String name : names) {
            for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
                for (final Method method : type.getDeclaredMethods()) {
                    if (method.getName().equals(name)
                            && method.getParameterCount() == 1
                            && method.getParameterTypes()[0].isAssignableFrom(arg.getClass())) {
                        method.setAccessible(true);
                        return method.invoke(target, arg);
                    }
                }
            }
        }
        throw new NoSuchMethodException(String.join("/", names));
    }

    private static Method findNoArgMethod(final Class<?> type, final String... names) throws NoSuchMethodException {
        final Method method = findNoArgMethodOrNull(type, names);
        if (method == null) {
            throw new NoSuchMethodException(String.join("/", names));
        }
        return method;
    }

    /**
     * Searches the whole superclass chain for the first name before trying the next one, so an SRG
     * name declared anywhere beats the mapped name. Private and inherited declarations are both
     * found and made accessible.
     */
    private static Method findNoArgMethodOrNull(final Class<?> type, final String... names) {
        for (final String name : names) {
            for (Class<?> current = type; current != null; current = current.getSuperclass()) {
                try {
                    final Method method = current.getDeclaredMethod(name);
                    method.setAccessible(true);
                    return method;
                } catch (final NoSuchMethodException ignored) {
                    // Check SRG and mapped names on every superclass.
                }
            }
        }
        return null;
    }

    /**
     * Parameter types must match exactly, unlike the assignable check in invokeOneArg.
     */
    private static Method findMethod(
            final Class<?> type,
            final String[] names,
            final Class<?>... parameters) throws NoSuchMethodException {
        for (final String name : names) {
            for (Class<?> current = type; current != null; current = current.getSuperclass()) {
                try {
                    final Method method = current.getDeclaredMethod(name, parameters);
                    method.setAccessible(true);
                    return method;
                } catch (final NoSuchMethodException ignored) {
                    // Continue through inherited declarations.
                }
            }
        }
        throw new NoSuchMethodException(String.join("/", names));
    }

    /**
     * Uses the same name order as findNoArgMethodOrNull and throws NoSuchFieldException listing
     * every name tried.
     */
    private static Field findField(final Class<?> type, final String... names) throws NoSuchFieldException {
        for (final String name : names) {
            for (Class<?> current = type; current != null; current = current.getSuperclass()) {
                try {
                    final Field field = current.getDeclaredField(name);
                    field.setAccessible(true);
                    return field;
                } catch (final NoSuchFieldException ignored) {
                    // Continue through inherited declarations.
                }
            }
        }
        throw new NoSuchFieldException(String.join("/", names));
    }

    /**
     * Compares superclass names only, so interfaces are not checked. A null instance never
     * matches.
     */
    private static boolean isClassOrSubclass(final Object instance, final String className) {
        if (instance == null) {
            return false;
        }
        for (Class<?> type = instance.getClass(); type != null; type = type.getSuperclass()) {
            if (className.equals(type.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The field helpers look up the field on every call. Their primitive accessors throw
     * IllegalArgumentException when the field's type cannot be widened to or from the requested
     * primitive, and callers catch that.
     */
    private static int getIntField(final Object target, final String name) throws Exception {
        return findField(target.getClass(), name).getInt(target);
    }

    private static boolean getBooleanField(final Object target, final String name) throws Exception {
        return findField(target.getClass(), name).getBoolean(target);
    }

    private static float getFloatField(final Object target, final String name) throws Exception {
        return findField(target.getClass(), name).getFloat(target);
    }

    private static double getDoubleField(final Object target, final String name) throws Exception {
        return findField(target.getClass(), name).getDouble(target);
    }

    private static void setIntField(final Object target, final String name, final int value) throws Exception {
        findField(target.getClass(), name).setInt(target, value);
    }

    private static void setFloatField(final Object target, final String name, final float value) throws Exception {
        findField(target.getClass(), name).setFloat(target, value);
    }

    private static void setDoubleField(final Object target, final String name, final double value) throws Exception {
        findField(target.getClass(), name).setDouble(target, value);
    }

    private static void setBooleanField(final Object target, final String name, final boolean value) throws Exception {
        findField(target.getClass(), name).setBoolean(target, value);
    }
}
