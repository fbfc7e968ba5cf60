/*
 * Drives beam visuals for crossbowman recruits holding a beam weapon, reaching the game objects
 * and the Scorched Guns network only through reflection. beginAttack stores a BeamState per
 * shooter with an expiry tick, sends the first update, and raises a per-thread flag that
 * shouldSuppressCurrentBulletTrail reads until endAttack clears it. tickRecruit then either
 * resends the beam update or sends a stop packet and drops the state once the weapon, fire order,
 * target or expiry no longer hold. stopFor ends a beam at once. Shooters are weak map keys, so
 * their entries drop out once a shooter is garbage collected.
 */
package dev.quavador.recruitsscgunscompat;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.world.phys.Vec3;

public final class RecruitBeamBridge {
   private static final String CROSSBOWMAN_CLASS = "com.talhanation.recruits.entities.CrossBowmanEntity";
   /**
    * Per-thread flag for the attack now being processed; it is true only when beginAttack got
    * through its update packet and log without throwing.
    */
   private static final ThreadLocal<Boolean> CURRENT_BEAM_ATTACK = ThreadLocal.withInitial(() -> Boolean.FALSE);
   /**
    * Beam state per shooter. Compound steps also lock the map itself, because the synchronized
    * wrapper only guards single calls.
    */
   private static final Map<Object, BeamState> ACTIVE_BEAMS = Collections.synchronizedMap(new WeakHashMap<>());
   /**
    * Shooters already logged about, held weakly. The backing set is not synchronized on its own,
    * so logOnce locks it.
    */
   private static final Set<Object> BEAM_LOGGED = Collections.newSetFromMap(new WeakHashMap<>());

   private RecruitBeamBridge() {
   }

   public static void beginAttack(Object shooter, Object target, Object stack, Object modifiedGun) {
      // Reset first so a flag left from an earlier attack on this thread cannot hide the trail of
      // a non-beam shot.
      CURRENT_BEAM_ATTACK.set(Boolean.FALSE);

      try {
         // Only the crossbowman class and its subclasses get beams; any other shooter keeps its
         // normal trail.
         if (!isClassOrSubclass(shooter, CROSSBOWMAN_CLASS)) {
            return;
         }

         if (!RecruitGunAccuracyBridge.isBeamWeapon(stack)) {
            return;
         }

         boolean continuous = RecruitGunAccuracyBridge.isContinuousBeam(stack);
         Object level = invokeNoArgs(shooter, "m_9236_", "level");
         long now = ((Number)invokeNoArgs(level, "m_46467_", "getGameTime")).longValue();
         // Continuous beams stay visible longer than single-pulse beams
         int durationTicks = continuous ? 12 : 3;
         // Example: a continuous beam fired at game time 1000 expires at 1012, and a pulse beam
         // expires at 1003.
         BeamState state = new BeamState(stack, continuous, now, now + durationTicks);
         synchronized (ACTIVE_BEAMS) {
            ACTIVE_BEAMS.put(shooter, state);
         }

         // Raised before the send; if sendUpdate or logOnce throws, the catch lowers it again
         // while the stored BeamState stays for tickRecruit to handle.
         CURRENT_BEAM_ATTACK.set(Boolean.TRUE);
         sendUpdate(shooter, stack, level);
         logOnce(
            BEAM_LOGGED,
            shooter,
            "[RecruitsScgunsCompat] Replaced recruit laser placeholder trails with Scorched Guns beam updates; continuous/semi-beam timing and weapon-defined colors are preserved client-side."
         );
      } catch (Throwable e) {
         CURRENT_BEAM_ATTACK.set(Boolean.FALSE);
      }
   }

   /**
    * remove drops this thread's value, and the initial value makes later reads false again.
    */
   public static void endAttack() {
      CURRENT_BEAM_ATTACK.remove();
   }

   /**
    * True only on the calling thread, between a beginAttack that finished its send and the
    * matching endAttack.
    */
   public static boolean shouldSuppressCurrentBulletTrail() {
      return Boolean.TRUE.equals(CURRENT_BEAM_ATTACK.get());
   }

   /**
    * Refreshes the beam recorded for this shooter, or ends it. Without a stored state it does
    * nothing.
    */
   public static void tickRecruit(Object shooter, Object mainHandItem, Object level) {
      BeamState state;
      synchronized (ACTIVE_BEAMS) {
         state = ACTIVE_BEAMS.get(shooter);
      }

      if (state == null) {
         return;
      }

      try {
         long now = ((Number)invokeNoArgs(level, "m_46467_", "getGameTime")).longValue();
         // This compares references, so switching to any other stack instance ends the beam, even
         // if the item is the same.
         boolean sameWeapon = state.stack == mainHandItem && RecruitGunAccuracyBridge.isBeamWeapon(mainHandItem);
         boolean shouldFire = invokeBoolean(shooter, "getShouldRanged");
         // A target counts either as a direct attack target or as a set strategic fire position. A
         // missing getShouldStrategicFire method reads as false.
         boolean hasTarget = invokeNoArgs(shooter, "m_5448_", "getTarget") != null
            || invokeBooleanIfPresent(shooter, "getShouldStrategicFire")
               && invokeNoArgs(shooter, "getStrategicFirePos", "StrategicFirePos") != null;
         // Example: a pulse beam started at 1000 with expiry 1003 is refreshed through tick 1003
         // and stopped at 1004.
         if (!sameWeapon || !shouldFire || !hasTarget || now > state.expiryTick) {
            sendStop(shooter, level);
            synchronized (ACTIVE_BEAMS) {
               ACTIVE_BEAMS.remove(shooter);
            }
            return;
         }

         sendUpdate(shooter, mainHandItem, level);
      } catch (Throwable e) {
         try {
            sendStop(shooter, level);
         } catch (Throwable ignored) {
         }

         synchronized (ACTIVE_BEAMS) {
            ACTIVE_BEAMS.remove(shooter);
         }
      }
   }

   /**
    * The state is removed first, so only a shooter with an active beam causes a stop packet, and
    * repeated calls do nothing.
    */
   public static void stopFor(Object shooter) {
      BeamState state;
      synchronized (ACTIVE_BEAMS) {
         state = ACTIVE_BEAMS.remove(shooter);
      }

      if (state == null) {
         return;
      }

      try {
         Object level = invokeNoArgs(shooter, "m_9236_", "level");
         sendStop(shooter, level);
      } catch (Throwable e) {
      }
   }

   /**
    * Sends the shooter's UUID with start and end points. The end lies the weapon's maximum
    * distance along the shooter's current look direction.
    */
   private static void sendUpdate(Object shooter, Object stack, Object level) throws Exception {
      UUID id = (UUID)invokeNoArgs(shooter, "m_20148_", "getUUID");
      Vec3 start = beamStart(shooter, stack);
      Vec3 end = beamEnd(shooter, start, RecruitGunAccuracyBridge.beamMaximumDistance(stack));
      Class<?> packetClass = Class.forName("top.ribs.scguns.network.message.S2CMessageBeamUpdate");
      Object packet = packetClass.getConstructor(UUID.class, Vec3.class, Vec3.class).newInstance(id, start, end);
      sendNearby(level, start, packet);
   }

   private static void sendStop(Object shooter, Object level) throws Exception {
      UUID id = (UUID)invokeNoArgs(shooter, "m_20148_", "getUUID");
      // No stack is passed, so the stop position uses the default 82% eye height. This position
      // only decides which players receive the packet.
      Vec3 start = beamStart(shooter, null);
      Class<?> packetClass = Class.forName("top.ribs.scguns.network.message.S2CMessageStopBeam");
      Object packet = packetClass.getConstructor(UUID.class).newInstance(id);
      sendNearby(level, start, packet);
   }

   // Sends the packet through the Scorched Guns channel to players within 96 blocks of the position
   private static void sendNearby(Object level, Vec3 position, Object packet) throws Exception {
      Class<?> networkClass = Class.forName("top.ribs.scguns.network.PacketHandler");
      Object channel = networkClass.getMethod("getPlayChannel").invoke(null);
      Class<?> locationClass = Class.forName("com.mrcrayfish.framework.api.network.LevelLocation");
      // Takes the first public five-parameter create method, which matches the level, x, y, z and
      // radius passed below.
      Method create = null;

      for (Method method : locationClass.getMethods()) {
         if (method.getName().equals("create") && method.getParameterCount() == 5) {
            create = method;
            break;
         }
      }

      if (create == null) {
         throw new NoSuchMethodException("LevelLocation.create");
      }

      Method finalCreate = create;
      // The channel builds the location lazily through this supplier. A reflection failure inside
      // it surfaces as an IllegalStateException.
      Supplier<?> target = () -> {
         try {
            return finalCreate.invoke(null, level, position.f_82479_, position.f_82480_, position.f_82481_, 96.0);
         } catch (Throwable e) {
            throw new IllegalStateException(e);
         }
      };

      // Uses the first two-parameter sendToNearbyPlayers found, and throws if there is none.
      for (Method method : channel.getClass().getMethods()) {
         if (method.getName().equals("sendToNearbyPlayers") && method.getParameterCount() == 2) {
            method.invoke(channel, target, packet);
            return;
         }
      }

      throw new NoSuchMethodException("FrameworkNetwork.sendToNearbyPlayers");
   }

   private static Vec3 beamStart(Object shooter, Object stack) throws Exception {
      double x = number(invokeNoArgs(shooter, "m_20185_", "getX"));
      double y = number(invokeNoArgs(shooter, "m_20186_", "getY"));
      double z = number(invokeNoArgs(shooter, "m_20189_", "getZ"));
      double eyeHeight = number(invokeNoArgs(shooter, "m_20192_", "getEyeHeight"));
      // Heavy-grip beam weapons start 0.2 below eye height, less a weapon-specific offset.
      // Everything else starts at 82% of eye height; for example, an eye height of 1.62 gives
      // 1.3284 above the feet.
      if (stack != null && RecruitGunAccuracyBridge.isBeamWeapon(stack) && RecruitGunAccuracyBridge.isHeavyGripWeapon(stack)) {
         double startHeight = eyeHeight - 0.2 - RecruitGunAccuracyBridge.heavyBeamVerticalOffset(stack);
         return new Vec3(x, y + startHeight, z);
      } else {
         return new Vec3(x, y + eyeHeight * 0.82, z);
      }
   }

   private static Vec3 beamEnd(Object shooter, Vec3 start, double maximumDistance) throws Exception {
      float yaw = ((Number)invokeNoArgs(shooter, "m_146908_", "getYRot")).floatValue();
      float pitch = ((Number)invokeNoArgs(shooter, "m_146909_", "getXRot")).floatValue();
      double yawRad = Math.toRadians(yaw);
      double pitchRad = Math.toRadians(pitch);
      // Unit look vector from yaw and pitch in degrees. Yaw 0 with pitch 0 points toward +Z, yaw
      // 90 points toward -X, and pitch 90 points straight down (dirY = -1).
      double pitchHorizontal = Math.cos(pitchRad);
      double dirX = -Math.sin(yawRad) * pitchHorizontal;
      double dirY = -Math.sin(pitchRad);
      double dirZ = Math.cos(yawRad) * pitchHorizontal;
      return new Vec3(start.f_82479_ + dirX * maximumDistance, start.f_82480_ + dirY * maximumDistance, start.f_82481_ + dirZ * maximumDistance);
   }

   /**
    * A non-Boolean result reads as false instead of throwing.
    */
   private static boolean invokeBoolean(Object target, String... names) throws Exception {
      Object value = invokeNoArgs(target, names);
      return value instanceof Boolean bool && bool;
   }

   /**
    * Any failure, including a missing method, yields false.
    */
   private static boolean invokeBooleanIfPresent(Object target, String name) {
      try {
         Object value = invokeNoArgs(target, name);
         return value instanceof Boolean bool && bool;
      } catch (Throwable e) {
         return false;
      }
   }

   /**
    * Tries each name in turn, walking from the runtime class up through its superclasses, and
    * calls the first declared no-arg method it finds, private ones included. If nothing matches,
    * it throws with all the names joined by '/'.
    */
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

   private static double number(Object value) {
      return ((Number)value).doubleValue();
   }

   /**
    * Compares class names rather than Class objects, so the expected class never has to be loaded.
    * Interfaces are not checked.
    */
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
    * add returns false for a key already present, so each key prints once for as long as it stays
    * reachable.
    */
   private static void logOnce(Set<Object> logged, Object key, String message) {
      synchronized (logged) {
         if (logged.add(key)) {
            System.out.println(message);
         }
      }
   }

   /**
    * Per-shooter record of the beam's stack, its mode, the tick it started and the last game tick
    * on which it may still be refreshed.
    */
   private record BeamState(Object stack, boolean continuous, long lastShotTick, long expiryTick) {
   }
}
