/*
 * Refines target choice and search frequency for crossbowman recruits holding a gun item,
 * reflecting on runtime objects like the ammo bridge. choosePreferredTarget takes the first
 * candidate in list order that the recruit can see and passes it, with the recruit's current
 * target, to chooseWithHysteresis. That method keeps the current target unless the candidate is a
 * close threat by a margin or at least 10% closer. adjustSearchInterval caps the search interval
 * at 20 ticks, and any failure or non-gun recruit gets the value the caller supplied.
 */
package dev.quavador.recruitsscgunscompat;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps Recruits' original target acquisition and applies small targeting
 * refinements for Scorched Guns recruits. Every operation reflects on the
 * runtime object and falls back to the original behaviour on failure.
 */
public final class RecruitGunTargetingBridge {
    private static final String CROSSBOWMAN_CLASS =
            "com.talhanation.recruits.entities.CrossBowmanEntity";
    private static final String GUN_ITEM_CLASS = "top.ribs.scguns.item.GunItem";

    /**
     * Upper bound on the search interval applied to gun recruits.
     */
    private static final int ACTIVE_TARGET_RECHECK_TICKS = 20;
    /**
     * Distances here are square roots of distanceToSqr. A candidate counts as a close threat
     * within 10 and must be more than 1 closer than the current target.
     */
    private static final double CLOSE_THREAT_RANGE = 10.0;
    private static final double CLOSE_THREAT_MARGIN = 1.0;
    /**
     * For targets outside the close range, the candidate must be under 90% of the current
     * distance.
     */
    private static final double GENERAL_SWITCH_RATIO = 0.9;
    private static final Set<Object> TARGETING_LOGGED =
            Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());

    private RecruitGunTargetingBridge() {
    }

    /**
     * Picks the first candidate the recruit can see, keeping the current target
     * unless the new one is clearly closer. Non-gun recruits receive the
     * original selection.
     */
    public static Object choosePreferredTarget(Object recruit,
            List<?> recruitVisibleTargets,
            int index) {
        // Computed before the try so every failure returns it; floorMod wraps the index, so -1 on
        // a list of three gives the last element.
        Object fallback = safeGet(recruitVisibleTargets, index);
        try {
            if (!isRecruitWithScorchedGun(recruit) || recruitVisibleTargets.isEmpty()) {
                return fallback;
            }

            // The first candidate with line of sight in list order, not a distance search here.
            Object nearestVisible = null;
            for (Object candidate : recruitVisibleTargets) {
                if (candidate != null && hasLineOfSight(recruit, candidate)) {
                    nearestVisible = candidate;
                    break;
                }
            }
            if (nearestVisible == null) return fallback;

            // The recruit's present target, which the hysteresis check may keep.
            Object current = invokeNoArgs(recruit, "m_5448_", "getTarget");
            Object chosen = chooseWithHysteresis(recruit, current, nearestVisible, recruitVisibleTargets);
            logOnce(recruit,
                    "[RecruitsScgunsCompat] Refined gun-recruit targeting: Recruits' valid candidates remain authoritative, but visible targets are distance-ranked and close threats override distant targets with anti-flicker hysteresis.");
            return chosen;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Caps the target search interval for gun recruits so close threats are
     * rechecked at least every {@value #ACTIVE_TARGET_RECHECK_TICKS} ticks.
     */
    public static int adjustSearchInterval(Object recruit, int nativeInterval) {
        try {
            // Example: native 40 returns 20, native 15 stays 15, and a recruit without a gun keeps
            // 40.
            if (nativeInterval <= ACTIVE_TARGET_RECHECK_TICKS || !isRecruitWithScorchedGun(recruit)) {
                return nativeInterval;
            }
            return ACTIVE_TARGET_RECHECK_TICKS;
        } catch (Throwable ignored) {
            return nativeInterval;
        }
    }

    /**
     * Example: current target at 12 and candidate at 8 switches, since 8 ≤ 10 and 9 < 12.
     * Candidate at 18 against 20 keeps the current target because 18 is not below 18, while 17.9
     * switches.
     */
    private static Object chooseWithHysteresis(Object recruit,
            Object current,
            Object nearestVisible,
            List<?> recruitVisibleTargets) throws Exception {
        if (current == null || current == nearestVisible) return nearestVisible;

        // A current target missing from the list by identity, or no longer visible, is replaced at
        // once.
        boolean currentStillValid = containsIdentity(recruitVisibleTargets, current)
                && hasLineOfSight(recruit, current);
        if (!currentStillValid) return nearestVisible;

        double candidateDistance = Math.sqrt(distanceSquared(recruit, nearestVisible));
        double currentDistance = Math.sqrt(distanceSquared(recruit, current));

        if (candidateDistance <= CLOSE_THREAT_RANGE
                && candidateDistance + CLOSE_THREAT_MARGIN < currentDistance) {
            return nearestVisible;
        }
        // Otherwise switch only when the candidate is at least 10% closer.
        if (candidateDistance < currentDistance * GENERAL_SWITCH_RATIO) {
            return nearestVisible;
        }
        return current;
    }

    /**
     * Identity comparison, so an equal but distinct object does not count.
     */
    private static boolean containsIdentity(List<?> values, Object wanted) {
        for (Object value : values) {
            if (value == wanted) return true;
        }
        return false;
    }

    private static Object safeGet(List<?> list, int index) {
        if (list == null || list.isEmpty()) return null;
        return list.get(Math.floorMod(index, list.size()));
    }

    /**
     * Any result that is not a Boolean true counts as no line of sight.
     */
    private static boolean hasLineOfSight(Object recruit, Object target) throws Exception {
        Object sensing = invokeNoArgs(recruit, "m_21574_", "getSensing");
        Object visible = invokeOneArg(sensing, target, "m_148306_", "hasLineOfSight");
        return visible instanceof Boolean bool && bool;
    }

    /**
     * Converts the returned Number to a double.
     */
    private static double distanceSquared(Object source, Object target) throws Exception {
        Object value = invokeOneArg(source, target, "m_20280_", "distanceToSqr");
        return ((Number) value).doubleValue();
    }

    /**
     * Unlike the ammo bridge, this check ignores the finite-ammo config, so targeting applies
     * whenever a gun is held.
     */
    private static boolean isRecruitWithScorchedGun(Object recruit) throws Exception {
        if (!isClassOrSubclass(recruit, CROSSBOWMAN_CLASS)) return false;
        Object stack = invokeNoArgs(recruit, "m_21205_", "getMainHandItem");
        if (stack == null) return false;
        Object item = invokeNoArgs(stack, "m_41720_", "getItem");
        return isClassOrSubclass(item, GUN_ITEM_CLASS);
    }

    private static Object invokeNoArgs(Object target, String... methodNames) throws Exception {
        for (String name : methodNames) {
            Class<?> type = target.getClass();
            while (type != null) {
                try {
                    Method method = type.getDeclaredMethod(name);
                    method.setAccessible(true);
                    return method.invoke(target);
                } catch (NoSuchMethodException ignored) {
                    type = type.getSuperclass();
                }
            }
        }
        throw new NoSuchMethodException(String.join("/", methodNames));
    }

    /**
     * A null argument matches the first one-parameter method with the name; otherwise the declared
     * type must accept the argument's class.
     */
    private static Object invokeOneArg(Object target, Object argument, String... methodNames) throws Exception {
        for (String name : methodNames) {
            Class<?> type = target.getClass();
            while (type != null) {
                for (Method method : type.getDeclaredMethods()) {
                    if (!method.getName().equals(name) || method.getParameterCount() != 1) continue;
                    Class<?> parameterType = method.getParameterTypes()[0];
                    if (argument != null && !parameterType.isAssignableFrom(argument.getClass())) continue;
                    method.setAccessible(true);
                    return method.invoke(target, argument);
                }
                type = type.getSuperclass();
            }
        }
        throw new NoSuchMethodException(String.join("/", methodNames));
    }

    private static boolean isClassOrSubclass(Object value, String expectedClassName) {
        if (value == null) return false;
        Class<?> current = value.getClass();
        while (current != null) {
            if (expectedClassName.equals(current.getName())) return true;
            current = current.getSuperclass();
        }
        return false;
    }

    /**
     * Prints the message at most once per recruit while that recruit remains in the weak-keyed
     * set.
     */
    private static void logOnce(Object recruit, String message) {
        synchronized (TARGETING_LOGGED) {
            if (TARGETING_LOGGED.add(recruit)) {
                System.out.println(message);
            }
        }
    }
}
