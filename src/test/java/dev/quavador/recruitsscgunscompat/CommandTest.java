/*
 * Tests check how the gun goal behaves under recruit commands, using counts of bullet trails and
 * goal fields read by reflection. Hold Fire must stop shooting and reset the firing state. Hold
 * Position must walk the recruit to the position and set the range fields to fire at any distance,
 * then put them back when cleared. The same goal must walk a plain Mob but must not move a
 * recruit. Strategic Fire must turn the recruit step by step and fire at a block without taking a
 * target.
 */
package dev.quavador.recruitsscgunscompat;

import static dev.quavador.recruitsscgunscompat.StandInWorld.field;
import static dev.quavador.recruitsscgunscompat.StandInWorld.goal;
import static dev.quavador.recruitsscgunscompat.StandInWorld.letGo;
import static dev.quavador.recruitsscgunscompat.StandInWorld.sent;
import static dev.quavador.recruitsscgunscompat.StandInWorld.shotsBy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.talhanation.recruits.entities.CrossBowmanEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import top.ribs.scguns.entity.ai.GunAttackGoal;
import top.ribs.scguns.network.message.S2CMessageBulletTrail;

/** Jobs 6 to 9: Hold Fire, Hold Position, movement ownership and Strategic Fire. */
class CommandTest {
    @Test
    void holdFireStopsTheGunGoalAndClearsItsFiringState() throws Exception {
        StandInWorld world = new StandInWorld();
        CrossBowmanEntity recruit = world.recruit(StandInWorld.rifle(), 0, 0);
        recruit.m_6710_(world.mob(0, 10));
        world.tick(5);
        assertTrue(shotsBy(recruit) > 0);

        // Shot count is taken after the command, so any later shot would show up as a difference.
        recruit.setShouldRanged(false);
        long shots = shotsBy(recruit);
        world.tick(10);
        GunAttackGoal goal = goal(recruit);
        assertFalse(goal.m_8036_());
        assertEquals(shots, shotsBy(recruit));
        // Every firing field is reset: no bursts left, attackTime −1, no reload running and
        // reloadTick 0.
        assertEquals(0, field(goal, "remainingBursts"));
        assertEquals(-1, field(goal, "attackTime"));
        assertEquals(false, field(goal, "isReloading"));
        assertEquals(0, field(goal, "reloadTick"));
    }

    @Test
    void holdPositionWalksBackFiresAtAnyRangeAndEndsWithTheGoalValues() throws Exception {
        StandInWorld world = new StandInWorld();
        CrossBowmanEntity recruit = world.recruit(StandInWorld.rifle(), 0, 0);
        recruit.setHoldPos(new Vec3(4, 0, 0));
        // Thirty ticks with no target, to walk from (0, 0, 0) to (4, 0, 0).
        world.tick(30);
        GunAttackGoal goal = goal(recruit);
        // While holding, the attack radius is Float.MAX_VALUE and the minimum range is 0, so any
        // distance is in range, and strafing is off.
        assertEquals(Float.MAX_VALUE, (float) field(goal, "attackRadiusSqr"));
        assertEquals(0.0D, (double) field(goal, "minRange"));
        assertEquals(false, field(goal, "shouldStrafe"));
        // The m_20238_ value for the held position must be at most 0.3 and the navigation must
        // have no destination left.
        assertTrue(recruit.m_20238_(new Vec3(4, 0, 0)) <= 0.3D);
        assertNull(recruit.m_21573_().destination(), "stopped at the position");

        recruit.setHoldPos(null);
        world.tick(1);
        // Clearing the hold position restores a 35-block radius, stored squared as 1225, and a
        // minimum range of 3.
        assertEquals(35.0F * 35.0F, (float) field(goal, "attackRadiusSqr"));
        assertEquals(3.0D, (double) field(goal, "minRange"));
    }

    @Test
    void theGunGoalDoesNotMoveAGunRecruit() throws Exception {
        StandInWorld world = new StandInWorld();
        CrossBowmanEntity recruit = world.recruit(StandInWorld.rifle(), 0, 0);
        // A plain Mob with the same rifle gets the same gun goal, which shows that the goal itself
        // still moves non-recruits.
        Mob gunner = new Mob(world.level);
        gunner.setPos(20, 0, 0);
        gunner.setMainHandItem(StandInWorld.rifle());
        world.level.addFreshEntity(gunner);
        // The target is 37 blocks away, outside the 35-block radius, which a non-recruit closes by
        // walking.
        Mob target = world.mob(0, 37);
        recruit.m_6710_(target);
        gunner.m_6710_(target);
        world.tick(10);

        assertEquals(0.0D, recruit.m_20185_());
        assertEquals(0.0D, recruit.m_20189_());
        assertTrue(gunner.m_20189_() > 1.0D, "the same goal walks a non-recruit toward its target");
    }

    @Test
    void aGunRecruitWhoseGoalRanIsLetGoWithItsWorld() throws Exception {
        assertTrue(letGo(StandInWorld.recruitOfAGoneWorld(false)));
    }

    @Test
    void strategicFireTurnsAtMostFifteenDegreesATickAndFiresAtThePosition() throws Exception {
        StandInWorld world = new StandInWorld();
        CrossBowmanEntity recruit = world.recruit(StandInWorld.rifle(), 0, 0);
        // The fire position lies almost due +x; one block of −z puts it slightly off that axis.
        recruit.setStrategicFirePos(new BlockPos(30, 0, -1));
        GunAttackGoal goal = goal(recruit);
        for (int tick = 1; tick <= 6; tick++) {
            world.tick(1);
            // Each tick turns the yaw by at most 15 degrees, reaching −90 after six ticks, with no
            // shot, no m_5448_ value and the radius unchanged.
            assertEquals(-15.0F * tick, recruit.m_146908_(), 1.0E-3F);
            assertEquals(0, shotsBy(recruit));
            assertNull(recruit.m_5448_());
            assertEquals(35.0F * 35.0F, (float) field(goal, "attackRadiusSqr"));
        }
        world.tick(2);
        S2CMessageBulletTrail trail = (S2CMessageBulletTrail) sent().stream()
                .filter(message -> message instanceof S2CMessageBulletTrail shot
                        && shot.shooterId().equals(recruit.m_20148_()))
                .findFirst().orElse(null);
        assertNotNull(trail);
        // The trail's x direction above 0.99 shows the shot went toward the position and not along
        // the starting facing.
        assertTrue(trail.direction().f_82479_ > 0.99D, "fired east, at the position: " + trail.direction());
    }
}
