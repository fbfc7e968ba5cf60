/*
 * Makes recruits of the crossbowman class that hold a gun item draw real ammunition from their own
 * inventory, but only while the config rule requiring ranged recruits to carry ammo is on;
 * everything runs through reflection on runtime objects. Both reload hooks pass the requested
 * amount through usesFiniteGunAmmo and loadMagazine, which removes the gun's current ammo item
 * from the inventory and returns only what was removed. shouldPauseForNoAmmo compares the magazine
 * and the reserve, and restockFromUpkeep moves matching rounds from a supplied container into the
 * recruit inventory. Failures fall back to the caller's amount, to zero, or to false, and three
 * weak-keyed sets limit each log message to once per recruit.
 */
package dev.quavador.recruitsscgunscompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class RecruitGunAmmoBridge {
    private static final String CROSSBOWMAN_CLASS = "com.talhanation.recruits.entities.CrossBowmanEntity";
    private static final String GUN_ITEM_CLASS = "top.ribs.scguns.item.GunItem";
    private static final String CONFIG_CLASS = "com.talhanation.recruits.config.RecruitsServerConfig";
    private static final String CONFIG_FIELD = "RangedRecruitsNeedArrowsToShoot";

    /**
     * Weak keys let a recruit drop out of a set once nothing else references it. The sets are not
     * synchronized themselves, so every access locks the set.
     */
    private static final Set<Object> RELOAD_LOGGED = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());
    private static final Set<Object> RESTOCK_LOGGED = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());
    private static final Set<Object> EMPTY_LOGGED = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());

    /**
     * Filled on the first successful lookup in rangedRecruitsNeedAmmo and then reused; volatile so
     * the double-checked locking there sees fully written values.
     */
    private static volatile Field finiteAmmoConfigField;
    private static volatile Method configGetMethod;

    private RecruitGunAmmoBridge() {
    }

    /**
     * Only the AmmoCount tag with a positive amount is intercepted; the recruit is read from the
     * goal's shooter field. Example: a native 30 with 12 matching rounds in the inventory returns
     * 12, and a loading failure returns 0.
     */
    public static int resolveNativeReloadAmount(Object goal, String tag, int nativeAmount) {
        if (!"AmmoCount".equals(tag) || nativeAmount <= 0) return nativeAmount;

        try {
            Field shooter = findField(goal.getClass(), "shooter");
            Object recruit = shooter.get(goal);
            // Read before the finite-ammo check, so a recruit without a readable main hand leaves
            // the native amount unchanged through the outer catch.
            Object heldStack = mainHandStack(recruit);
            if (!usesFiniteGunAmmo(recruit)) return nativeAmount;

            try {
                // Only the ammunition actually taken from the recruit inventory is loaded.
                return loadMagazine(recruit, heldStack, nativeAmount);
            } catch (Throwable ignored) {
                // Finite ammo is active but nothing could be consumed: load nothing.
                return 0;
            }
        } catch (Throwable ignored) {
            // Leave the native amount untouched when the reflection lookup fails.
            return nativeAmount;
        }
    }

    /**
     * Same two-level fallback as the native hook but without the tag filter; a request of 0
     * removes nothing and returns 0.
     */
    public static int resolvePersistentReloadAmount(Object recruit, Object itemStack, int requestedAmount) {
        try {
            if (!usesFiniteGunAmmo(recruit)) return requestedAmount;

            try {
                return loadMagazine(recruit, itemStack, requestedAmount);
            } catch (Throwable ignored) {
                return 0;
            }
        } catch (Throwable ignored) {
            return requestedAmount;
        }
    }

    /**
     * Returns true when a finite-ammo gun recruit has an empty magazine and no
     * matching reserve ammunition in its inventory.
     */
    public static boolean shouldPauseForNoAmmo(Object recruit) {
        try {
            if (!usesFiniteGunAmmo(recruit)) return false;

            Object mainHand = mainHandStack(recruit);
            // Magazine ammunition is stored in the stack's AmmoCount tag. If it is
            // greater than zero, ordinary firing should be allowed.
            if (readMagazineAmmo(mainHand) > 0) return false;

            // A null ammo item matches no stack, so the reserve counts as 0 and the recruit
            // pauses.
            Object ammoItem = currentAmmoItem(mainHand);
            boolean noReserve = countAmmoInRecruitInventory(recruit, ammoItem) <= 0;
            if (noReserve) {
                // Printed once until loadMagazine clears the recruit from EMPTY_LOGGED after a
                // reload that moved rounds.
                logOnce(EMPTY_LOGGED, recruit,
                        "[RecruitsScgunsCompat] A gun-equipped recruit has no matching reserve ammunition; its gun goal is paused until ammunition is supplied.");
            }
            return noReserve;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Does nothing for a null container or when finite ammo is off. Example: capacity 30 and 10 in
     * reserve give target 32 and need 22; a donor slot of 15 sends 15, leaving 7 for later slots.
     */
    public static void restockFromUpkeep(Object recruit, Object fedContainer) {
        try {
            if (fedContainer == null || !usesFiniteGunAmmo(recruit)) return;

            Object gunStack = mainHandStack(recruit);
            Object ammoItem = currentAmmoItem(gunStack);
            if (ammoItem == null) return;

            Object recruitInventory = invokeNoArgs(recruit, "getInventory");
            int currentTotal = countMatchingItems(recruitInventory, ammoItem);

            // Top up to at least 32 rounds or one full magazine, whichever is larger.
            int targetReserve = Math.max(32, gunMaxAmmo(gunStack));
            int needed = targetReserve - currentTotal;
            if (needed <= 0) return;

            int moved = 0;
            int size = intValue(invokeNoArgs(fedContainer, "m_6643_", "getContainerSize"));
            for (int slot = 0; slot < size && needed > 0; slot++) {
                Object donorStack = invokeIntArg(fedContainer, slot, "m_8020_", "getItem");
                if (!isMatchingAmmoStack(donorStack, ammoItem)) continue;

                int take = Math.min(stackCount(donorStack), needed);
                if (take <= 0) continue;

                // A copy set to the take count is offered to addItem, so the donor shrinks only by
                // what the inventory accepted; a null remainder means everything fit.
                Object singleChunk = invokeNoArgs(donorStack, "m_41777_", "copy");
                invokeIntVoid(singleChunk, take, "m_41764_", "setCount");
                Object remainder = invokeOneArg(recruitInventory, singleChunk, "m_19173_", "addItem");
                int accepted = take - (remainder == null ? 0 : stackCount(remainder));
                if (accepted <= 0) continue;

                // Shrinking comes after the add. Moves made in earlier slots stay in place if a
                // later step throws into the outer catch.
                invokeIntVoid(donorStack, accepted, "m_41774_", "shrink");
                moved += accepted;
                needed -= accepted;
            }

            if (moved > 0) {
                // Both containers are marked changed only when at least one round moved; missing
                // hooks are skipped.
                invokeNoArgsIfPresent(recruitInventory, "m_6596_", "setChanged");
                invokeNoArgsIfPresent(fedContainer, "m_6596_", "setChanged");
                logOnce(RESTOCK_LOGGED, recruit,
                        "[RecruitsScgunsCompat] Recruits upkeep supplied the exact Scorched Guns ammunition selected by the recruit's current firearm.");
            }
        } catch (Throwable ignored) {
            // Restocking is best-effort; failures are ignored.
        }
    }

    /**
     * Checks run in order: recruit class, then a gun in the main hand, then the config flag. Any
     * exception gives false, so callers then keep their native, unlimited behaviour.
     */
    public static boolean usesFiniteGunAmmo(Object recruit) {
        try {
            if (!isClassOrSubclass(recruit, CROSSBOWMAN_CLASS)) return false;
            Object stack = mainHandStack(recruit);
            if (!isScorchedGunStack(stack)) return false;
            return rangedRecruitsNeedAmmo();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Rechecks the finite-ammo rule and returns the request unchanged when it is off. A gun with
     * no current ammo item loads 0.
     */
    private static int loadMagazine(Object recruit, Object itemStack, int requestedAmount) throws Exception {
        if (!usesFiniteGunAmmo(recruit)) return requestedAmount;

        Object ammoItem = currentAmmoItem(itemStack);
        if (ammoItem == null) return 0;

        int moved = consumeMatchingItems(recruit, ammoItem, requestedAmount);
        if (moved > 0) {
            // Lets the empty-ammo message print again the next time this recruit runs dry.
            synchronized (EMPTY_LOGGED) {
                EMPTY_LOGGED.remove(recruit);
            }
            logOnce(RELOAD_LOGGED, recruit,
                    "[RecruitsScgunsCompat] Finite-ammo reload consumed the firearm's exact selected ammunition from the recruit inventory.");
        }
        return moved;
    }

    /**
     * Takes from matching slots in slot order. Example: a request of 30 over stacks of 20 and 15
     * takes 20 and then 10 and returns 30; with only 12 rounds it returns 12.
     */
    private static int consumeMatchingItems(Object recruit, Object ammoItem, int requestedAmount) throws Exception {
        Object inventory = invokeNoArgs(recruit, "getInventory");
        int size = intValue(invokeNoArgs(inventory, "m_6643_", "getContainerSize"));
        int remaining = requestedAmount;

        for (int slot = 0; slot < size && remaining > 0; slot++) {
            Object slotStack = invokeIntArg(inventory, slot, "m_8020_", "getItem");
            if (!isMatchingAmmoStack(slotStack, ammoItem)) continue;

            int take = Math.min(remaining, stackCount(slotStack));
            if (take <= 0) continue;

            invokeIntVoid(slotStack, take, "m_41774_", "shrink");
            remaining -= take;
        }

        int moved = requestedAmount - remaining;
        if (moved > 0) {
            invokeNoArgsIfPresent(inventory, "m_6596_", "setChanged");
        }
        return moved;
    }

    private static int countAmmoInRecruitInventory(Object recruit, Object ammoItem) throws Exception {
        return countMatchingItems(invokeNoArgs(recruit, "getInventory"), ammoItem);
    }

    /**
     * Sums the counts of every matching non-empty stack across all slots.
     */
    private static int countMatchingItems(Object inventory, Object ammoItem) throws Exception {
        int count = 0;
        int size = intValue(invokeNoArgs(inventory, "m_6643_", "getContainerSize"));
        for (int slot = 0; slot < size; slot++) {
            Object slotStack = invokeIntArg(inventory, slot, "m_8020_", "getItem");
            if (isMatchingAmmoStack(slotStack, ammoItem)) {
                count += stackCount(slotStack);
            }
        }
        return count;
    }

    /**
     * Items are compared by identity; empty stacks never match, even when their item matches.
     */
    private static boolean isMatchingAmmoStack(Object stack, Object ammoItem) throws Exception {
        if (stack == null || ammoItem == null) return false;
        Object empty = invokeNoArgs(stack, "m_41619_", "isEmpty");
        if (empty instanceof Boolean isEmpty && isEmpty) return false;
        return invokeNoArgs(stack, "m_41720_", "getItem") == ammoItem;
    }

    private static int stackCount(Object stack) throws Exception {
        if (stack == null) return 0;
        return intValue(invokeNoArgs(stack, "m_41613_", "getCount"));
    }

    /**
     * Reads the modified gun from the stack's item. The one-argument getCurrentAmmoItem is tried
     * first, and only NoSuchMethodException falls back to the no-argument form; any other failure
     * propagates.
     */
    private static Object currentAmmoItem(Object itemStack) throws Exception {
        Object item = invokeNoArgs(itemStack, "m_41720_", "getItem");
        Object gun = invokeOneArg(item, itemStack, "getModifiedGun");
        try {
            return invokeOneArg(gun, itemStack, "getCurrentAmmoItem");
        } catch (NoSuchMethodException ignored) {
            return invokeNoArgs(gun, "getCurrentAmmoItem");
        }
    }

    /**
     * Magazine capacity comes from the modified gun's reloads settings; restockFromUpkeep uses it
     * to size the reserve.
     */
    private static int gunMaxAmmo(Object itemStack) throws Exception {
        Object item = invokeNoArgs(itemStack, "m_41720_", "getItem");
        Object gun = invokeOneArg(item, itemStack, "getModifiedGun");
        Object reloads = invokeNoArgs(gun, "getReloads");
        return intValue(invokeNoArgs(reloads, "getMaxAmmo"));
    }

    /**
     * The magazine count is the AmmoCount entry read through the tag's int lookup.
     */
    private static int readMagazineAmmo(Object itemStack) throws Exception {
        Object compoundTag = invokeNoArgs(itemStack, "m_41783_", "getOrCreateTag");
        return intValue(invokeOneArg(compoundTag, "AmmoCount", "m_128451_", "getInt"));
    }

    private static Object mainHandStack(Object recruit) throws Exception {
        // SRG name used at runtime first, then the mapped name for development environments.
        return invokeNoArgs(recruit, "m_21205_", "getMainHandItem");
    }

    private static boolean isScorchedGunStack(Object stack) throws Exception {
        if (stack == null) return false;
        Object item = invokeNoArgs(stack, "m_41720_", "getItem");
        return isClassOrSubclass(item, GUN_ITEM_CLASS);
    }

    /**
     * Both caches are copied to locals, and the class is locked only when either is null, then
     * re-read inside the lock. Only the Field and Method are cached: the static field and its get
     * are read on every call, so changed config values are seen. Any non-Boolean value or failure
     * gives false.
     */
    private static boolean rangedRecruitsNeedAmmo() {
        try {
            Field cachedField = finiteAmmoConfigField;
            Method cachedGet = configGetMethod;
            if (cachedField == null || cachedGet == null) {
                synchronized (RecruitGunAmmoBridge.class) {
                    cachedField = finiteAmmoConfigField;
                    cachedGet = configGetMethod;
                    if (cachedField == null || cachedGet == null) {
                        Class<?> configClass = Class.forName(CONFIG_CLASS);
                        cachedField = configClass.getDeclaredField(CONFIG_FIELD);
                        cachedField.setAccessible(true);
                        Object spec = cachedField.get(null);
                        // Resolved on the runtime class of the value present at the first lookup
                        // and reused for later values.
                        cachedGet = spec.getClass().getMethod("get");
                        cachedGet.setAccessible(true);
                        finiteAmmoConfigField = cachedField;
                        configGetMethod = cachedGet;
                    }
                }
            }
            Object value = cachedGet.invoke(cachedField.get(null));
            return value instanceof Boolean bool && bool;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Set.add returns false for a recruit already recorded, so each message prints at most once
     * per recruit while it stays in the set.
     */
    private static void logOnce(Set<Object> store, Object recruit, String message) {
        synchronized (store) {
            if (store.add(recruit)) {
                System.out.println(message);
            }
        }
    }

    /**
     * Names are compared up the superclass chain, which matches subclasses without loading the
     * named class. Interfaces are not checked.
     */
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
     * Throws on null or non-Number values; every caller catches.
     */
    private static int intValue(Object value) {
        return ((Number) value).intValue();
    }

    /**
     * Each name is tried in order, searching declared no-argument methods from the runtime class
     * up through its superclasses. The first hit is invoked, and if nothing matches the exception
     * lists all names joined by a slash.
     */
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

    private static void invokeNoArgsIfPresent(Object target, String... methodNames) {
        try {
            invokeNoArgs(target, methodNames);
        } catch (Throwable ignored) {
            // A missing hook must not fail an already committed inventory change.
        }
    }

    /**
     * Same search, but for a single int parameter; the argument is boxed for invoke.
     */
    private static Object invokeIntArg(Object target, int argument, String... methodNames) throws Exception {
        for (String name : methodNames) {
            Class<?> type = target.getClass();
            while (type != null) {
                try {
                    Method method = type.getDeclaredMethod(name, int.class);
                    method.setAccessible(true);
                    return method.invoke(target, argument);
                } catch (NoSuchMethodException ignored) {
                    type = type.getSuperclass();
                }
            }
        }
        throw new NoSuchMethodException(String.join("/", methodNames));
    }

    private static void invokeIntVoid(Object target, int argument, String... methodNames) throws Exception {
        // The return value is discarded; this is used only for shrink and setCount.
        invokeIntArg(target, argument, methodNames);
    }

    /**
     * Picks a one-parameter method whose declared type accepts the argument's runtime class, so
     * primitive parameters never match a boxed argument. A null argument accepts the first
     * same-named one-parameter method found. The order of getDeclaredMethods is unspecified among
     * several matching overloads.
     */
    private static Object invokeOneArg(Object target, Object argument, String... methodNames) throws Exception {
        for (String name : methodNames) {
            Class<?> type = target.getClass();
            while (type != null) {
                for (Method method : type.getDeclaredMethods()) {
                    if (!method.getName().equals(name) || method.getParameterCount() != 1) continue;

                    Class<?> parameterType = method.getParameterTypes()[0];
                    boolean appropriate = argument == null || parameterType.isAssignableFrom(argument.getClass());
                    if (appropriate) {
                        method.setAccessible(true);
                        return method.invoke(target, argument);
                    }
                }
                type = type.getSuperclass();
            }
        }
        throw new NoSuchMethodException(String.join("/", methodNames));
    }

    /**
     * Field lookup uses the same name-then-superclass order as the method helpers.
     */
    private static Field findField(Class<?> type, String... fieldNames) throws NoSuchFieldException {
        for (String name : fieldNames) {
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
        throw new NoSuchFieldException(String.join("/", fieldNames));
    }
}
