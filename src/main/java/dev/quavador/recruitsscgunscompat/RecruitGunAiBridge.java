/*
 * Lets crossbowman recruits holding a Scorched Guns item run the gun's attack goal while their own
 * orders stay in control, reading and writing goal and entity members through reflection. Callers
 * ask the predicates whether to suppress gun movement, whether to block the goal (hold fire or no
 * ammo), and whether to force it on for strategic fire. For strategic fire, beginStrategicTick
 * saves the goal's target and its range and strafe fields and then overwrites them,
 * applyStrategicRotation turns the recruit toward the fire position, and endStrategicTick restores
 * the saved values, so begin and end must be paired per goal. Each public method catches every
 * failure and returns false or does nothing.
 */
package dev.quavador.recruitsscgunscompat;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class RecruitGunAiBridge {
   private static final String CROSSBOWMAN_CLASS = "com.talhanation.recruits.entities.CrossBowmanEntity";
   private static final String GUN_ITEM_CLASS = "top.ribs.scguns.item.GunItem";
   /**
    * Maps each goal to its shooter. Both are held weakly, so the cached shooter cannot keep its
    * own entry alive through the map value.
    */
   private static final Map<Object, WeakReference<Object>> SHOOTER_CACHE = Collections.synchronizedMap(new WeakHashMap<>());
   /**
    * Saved goal values while a strategic override is active. A goal having a key here means its
    * fields are currently overwritten.
    */
   private static final Map<Object, StrategicTickState> STRATEGIC_TICKS = Collections.synchronizedMap(new WeakHashMap<>());
   /**
    * One-time log guards keyed weakly by recruit, and locked in logOnce.
    */
   private static final Set<Object> MOVEMENT_LOGGED = Collections.newSetFromMap(new WeakHashMap<>());
   private static final Set<Object> HOLD_FIRE_LOGGED = Collections.newSetFromMap(new WeakHashMap<>());
   private static final Set<Object> STRATEGIC_LOGGED = Collections.newSetFromMap(new WeakHashMap<>());

   private RecruitGunAiBridge() {
   }

   /**
    * True whenever the goal's shooter is a crossbowman holding a gun item. On failure it answers
    * false, so normal movement goes on.
    */
   public static boolean shouldSuppressGunMovement(Object goal) {
      try {
         Object recruit = shooter(goal);
         boolean active = isRecruitWithScorchedGun(recruit);
         if (active) {
            logOnce(
               MOVEMENT_LOGGED,
               recruit,
               "[RecruitsScgunsCompat] Recruits now owns navigation while Scorched Guns owns aiming/firing; Follow, Wander and Hold Position movement conflicts are suppressed."
            );
         }

         return active;
      } catch (Throwable e) {
         return false;
      }
   }

   public static boolean shouldBlockGunGoal(Object goal) {
      try {
         Object recruit = shooter(goal);
         if (!isRecruitWithScorchedGun(recruit)) {
            return false;
         }

         // Hold fire means getShouldRanged returned false or a non-Boolean.
         boolean holdFire = !invokeBoolean(recruit, "getShouldRanged");
         boolean noAmmo = RecruitGunAmmoBridge.shouldPauseForNoAmmo(recruit);
         if (holdFire) {
            logOnce(HOLD_FIRE_LOGGED, recruit, "[RecruitsScgunsCompat] Hold Fire disabled the Scorched Guns attack goal for a recruit.");
         }

         // Either condition blocks the goal, but only hold fire is logged.
         return holdFire || noAmmo;
      } catch (Throwable e) {
         return false;
      }
   }

   public static boolean shouldForceGunGoalForStrategicFire(Object goal) {
      try {
         return isStrategicMode(shooter(goal));
      } catch (Throwable e) {
         return false;
      }
   }

   public static void beginStrategicTick(Object goal) {
      try {
         Object recruit = shooter(goal);
         if (!isStrategicMode(recruit)) {
            return;
         }

         synchronized (STRATEGIC_TICKS) {
            // If the goal is already overridden, returning here keeps the first saved values
            // instead of saving the overrides as if they were the originals.
            if (STRATEGIC_TICKS.containsKey(goal)) {
               return;
            }
         }

         // The originals are all read before any field changes, so endStrategicTick can put them
         // back exactly.
         Object originalTarget = invokeNoArgs(recruit, "m_5448_", "getTarget");
         float originalAttackRangeSqr = getFloatField(goal, "attackRadiusSqr");
         double originalMinRange = getDoubleField(goal, "minRange");
         boolean originalShouldStrafe = getBooleanField(goal, "shouldStrafe");
         int originalStrafingTime = getIntField(goal, "strafingTime");
         StrategicTickState state = new StrategicTickState(
            originalTarget, originalAttackRangeSqr, originalMinRange, originalShouldStrafe, originalStrafingTime
         );
         synchronized (STRATEGIC_TICKS) {
            STRATEGIC_TICKS.put(goal, state);
         }

         // The recruit targets itself so the gun goal keeps running; aim is then set from the fire position
         setTarget(recruit, recruit);
         // The maximum squared radius and a zero minimum range keep any distance in range, and
         // strafing is switched off with a time of -1.
         setFloatField(goal, "attackRadiusSqr", Float.MAX_VALUE);
         setDoubleField(goal, "minRange", 0.0);
         setBooleanField(goal, "shouldStrafe", false);
         setIntField(goal, "strafingTime", -1);
         logOnce(STRATEGIC_LOGGED, recruit, "[RecruitsScgunsCompat] Strategic Fire redirected the Scorched Guns aim to the Recruits command position.");
      } catch (Throwable e) {
      }
   }

   /**
    * Does nothing unless a saved state exists, so a call without a matching begin is ignored.
    */
   public static void endStrategicTick(Object goal) {
      StrategicTickState state;
      synchronized (STRATEGIC_TICKS) {
         state = STRATEGIC_TICKS.remove(goal);
      }

      if (state == null) {
         return;
      }

      try {
         Object shooter = shooter(goal);
         // The target is restored first, then the goal fields. A failure skips the remaining
         // restores, and because the state is already removed it is not retried.
         setTarget(shooter, state.originalTarget);
         setFloatField(goal, "attackRadiusSqr", state.attackRadiusSqr);
         setDoubleField(goal, "minRange", state.minRange);
         setBooleanField(goal, "shouldStrafe", state.shouldStrafe);
         setIntField(goal, "strafingTime", state.strafingTime);
      } catch (Throwable e) {
      }
   }

   public static boolean applyStrategicRotation(Object goal) {
      try {
         Object recruit = shooter(goal);
         if (!isStrategicMode(recruit)) {
            return false;
         }

         Object firePos = invokeNoArgs(recruit, "getStrategicFirePos", "StrategicFirePos");
         if (firePos == null) {
            return false;
         }

         // Adding 0.5 aims at the centre of the integer position.
         double tx = coordinate(firePos, "m_123341_", "getX", "f_123341_") + 0.5;
         double ty = coordinate(firePos, "m_123342_", "getY", "f_123342_") + 0.5;
         double tz = coordinate(firePos, "m_123343_", "getZ", "f_123343_") + 0.5;
         double sx = number(invokeNoArgs(recruit, "m_20185_", "getX"));
         double sy = number(invokeNoArgs(recruit, "m_20186_", "getY"));
         double eyeHeight = number(invokeNoArgs(recruit, "m_20192_", "getBbHeight"));
         double sz = number(invokeNoArgs(recruit, "m_20189_", "getZ"));
         double eyeY = sy + eyeHeight;
         double dx = tx - sx;
         double dy = ty - eyeY;
         double dz = tz - sz;
         double horiz = Math.sqrt(dx * dx + dz * dz);
         // Subtracting 90 makes a target along +Z give yaw 0; pitch is negative when aiming up.
         // Example: dx=0 and dz=10 give an atan2 of 90° and so yaw 0, while dy=10 with horiz=10
         // gives pitch -45.
         float wantYaw = (float)(Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
         float wantPitch = (float)(-(Math.atan2(dy, horiz) * (180.0 / Math.PI)));
         float curYaw = ((Number)invokeNoArgs(recruit, "m_146908_", "getYRot")).floatValue();
         float curPitch = ((Number)invokeNoArgs(recruit, "m_146909_", "getXRot")).floatValue();
         // Turn at most 15 degrees per tick toward the fire position
         float yawDiff = wrapDegrees(wantYaw - curYaw);
         float pitchDiff = wantPitch - curPitch;
         yawDiff = clamp(yawDiff, -15.0F, 15.0F);
         pitchDiff = clamp(pitchDiff, -15.0F, 15.0F);
         float newYaw = curYaw + yawDiff;
         float newPitch = curPitch + pitchDiff;
         invokeFloatArg(recruit, newYaw, "m_146922_", "setYRot");
         invokeFloatArg(recruit, newPitch, "m_146926_", "setXRot");
         // The body and head yaws and their previous-tick copies all get the new yaw, so the whole
         // model faces the aim direction.
         setFloatField(recruit, "f_20883_", "yBodyRot", newYaw);
         setFloatField(recruit, "f_20884_", "yBodyRotO", newYaw);
         setFloatField(recruit, "f_20885_", "yHeadRot", newYaw);
         setFloatField(recruit, "f_20886_", "yHeadRotO", newYaw);
         // True tells the caller the rotation was applied on this tick.
         return true;
      } catch (Throwable e) {
         return false;
      }
   }

   /**
    * All four checks must pass, so strategic fire with no fire position set does not count as
    * strategic mode.
    */
   private static boolean isStrategicMode(Object recruit) throws Exception {
      return isRecruitWithScorchedGun(recruit)
         && invokeBoolean(recruit, "getShouldRanged")
         && invokeBoolean(recruit, "getShouldStrategicFire")
         && invokeNoArgs(recruit, "getStrategicFirePos", "StrategicFirePos") != null;
   }

   private static boolean isRecruitWithScorchedGun(Object recruit) throws Exception {
      if (!isClassOrSubclass(recruit, CROSSBOWMAN_CLASS)) {
         return false;
      } else {
         // A null main-hand stack counts as no gun.
         Object stack = invokeNoArgs(recruit, "m_21205_", "getMainHandItem");
         if (stack == null) {
            return false;
         } else {
            Object item = invokeNoArgs(stack, "m_41720_", "getItem");
            return isClassOrSubclass(item, GUN_ITEM_CLASS);
         }
      }
   }

   /**
    * Cached per goal. A missing entry or a cleared reference triggers a fresh read of the goal's
    * shooter field.
    */
   private static Object shooter(Object goal) throws Exception {
      synchronized (SHOOTER_CACHE) {
         WeakReference<Object> reference = SHOOTER_CACHE.get(goal);
         Object cached = reference == null ? null : reference.get();
         if (cached != null) {
            return cached;
         }
      }

      Object shooter = findField(goal.getClass(), "shooter").get(goal);
      synchronized (SHOOTER_CACHE) {
         SHOOTER_CACHE.put(goal, new WeakReference<>(shooter));
         return shooter;
      }
   }

   /**
    * Searches declared methods by name because the parameter type is not fixed here. It calls the
    * first one-argument method whose parameter accepts the target's class, and a null target
    * matches any such method.
    */
   private static void setTarget(Object mob, Object target) throws Exception {
      for (String name : new String[]{"m_6710_", "setTarget"}) {
         Class<?> type = mob.getClass();

         while (type != null) {
            for (Method method : type.getDeclaredMethods()) {
               if (method.getName().equals(name)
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
    * Looks only for a primitive float parameter, so a method taking a boxed Float would not match.
    */
   private static void invokeFloatArg(Object target, float value, String... names) throws Exception {
      for (String name : names) {
         Class<?> type = target.getClass();

         while (type != null) {
            try {
               Method method = type.getDeclaredMethod(name, float.class);
               method.setAccessible(true);
               method.invoke(target, value);
               return;
            } catch (NoSuchMethodException e) {
               type = type.getSuperclass();
            }
         }
      }

      throw new NoSuchMethodException(String.join("/", names));
   }

   private static boolean invokeBoolean(Object target, String... names) throws Exception {
      Object value = invokeNoArgs(target, names);
      return value instanceof Boolean bool && bool;
   }

   private static Object invokeNoArgs(Object target, String... names) throws Exception {
      for (String name : names) {
         Class<?> type = target.getClass();

         while (type != null) {
            try {
               Method method = type.getDeclaredMethod(name);
               method.setAccessible(true);
               return method.invoke(target);
            } catch (NoSuchMethodException e) {
               type = type.getSuperclass();
            }
         }
      }

      throw new NoSuchMethodException(String.join("/", names));
   }

   /**
    * Tries the two getter names first. Only on NoSuchMethodException does it read a field under
    * either of the two field names.
    */
   private static double coordinate(Object pos, String srgMethod, String mappedName, String srgField) throws Exception {
      try {
         return number(invokeNoArgs(pos, srgMethod, mappedName));
      } catch (NoSuchMethodException e) {
         return ((Number)findField(pos.getClass(), srgField, mappedName).get(pos)).doubleValue();
      }
   }

   private static double number(Object value) {
      return ((Number)value).doubleValue();
   }

   /**
    * Maps any angle into [-180, 180). For example, 540 becomes 180 and then -180, and -190 becomes
    * 170.
    */
   private static float wrapDegrees(float degrees) {
      float wrapped = degrees % 360.0F;
      if (wrapped >= 180.0F) {
         wrapped -= 360.0F;
      }

      if (wrapped < -180.0F) {
         wrapped += 360.0F;
      }

      return wrapped;
   }

   private static float clamp(float value, float min, float max) {
      return Math.max(min, Math.min(max, value));
   }

   private static void logOnce(Set<Object> logged, Object key, String message) {
      synchronized (logged) {
         if (logged.add(key)) {
            System.out.println(message);
         }
      }
   }

   private static boolean isClassOrSubclass(Object target, String expectedClassName) {
      if (target == null) {
         return false;
      } else {
         for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            if (expectedClassName.equals(type.getName())) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Searches the whole hierarchy for each name before trying the next name, and makes the field
    * it finds accessible. If no name matches, it throws with the names joined by '/'.
    */
   private static Field findField(Class<?> owner, String... fieldNames) throws NoSuchFieldException {
      for (String fieldName : fieldNames) {
         Class<?> type = owner;

         while (type != null) {
            try {
               Field field = type.getDeclaredField(fieldName);
               field.setAccessible(true);
               return field;
            } catch (NoSuchFieldException e) {
               type = type.getSuperclass();
            }
         }
      }

      throw new NoSuchFieldException(String.join("/", fieldNames));
   }

   private static int getIntField(Object target, String fieldName) throws Exception {
      return findField(target.getClass(), fieldName).getInt(target);
   }

   private static boolean getBooleanField(Object target, String fieldName) throws Exception {
      return findField(target.getClass(), fieldName).getBoolean(target);
   }

   private static float getFloatField(Object target, String fieldName) throws Exception {
      return findField(target.getClass(), fieldName).getFloat(target);
   }

   private static double getDoubleField(Object target, String fieldName) throws Exception {
      return findField(target.getClass(), fieldName).getDouble(target);
   }

   private static void setIntField(Object target, String fieldName, int value) throws Exception {
      findField(target.getClass(), fieldName).setInt(target, value);
   }

   private static void setFloatField(Object target, String fieldName, float value) throws Exception {
      findField(target.getClass(), fieldName).setFloat(target, value);
   }

   private static void setDoubleField(Object target, String fieldName, double value) throws Exception {
      findField(target.getClass(), fieldName).setDouble(target, value);
   }

   private static void setBooleanField(Object target, String fieldName, boolean value) throws Exception {
      findField(target.getClass(), fieldName).setBoolean(target, value);
   }

   /**
    * Overload that tries the primary field name first, then the fallback name.
    */
   private static void setFloatField(Object target, String primaryName, String fallbackName, float value) throws Exception {
      findField(target.getClass(), primaryName, fallbackName).setFloat(target, value);
   }

   /**
    * Goal values captured before the strategic override, which endStrategicTick writes back.
    */
   private record StrategicTickState(Object originalTarget, float attackRadiusSqr, double minRange, boolean shouldStrafe, int strafingTime) {
   }
}
