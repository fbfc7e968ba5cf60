/*
 * Tests run a StandInWorld tick by tick and check how a rifle recruit faces and when it fires at
 * the mob given to its m_6710_. The first test works out the expected yaw from the runner's
 * position and its per-tick motion, with a lead. The next two count bullet trails: a shot comes on
 * the third tick of one aim, and a second mob starts that count again. The last checks that a
 * recruit which aimed is let go once its world is dropped.
 */
package dev.quavador.recruitsscgunscompat;

import static dev.quavador.recruitsscgunscompat.StandInWorld.field;
import static dev.quavador.recruitsscgunscompat.StandInWorld.goal;
import static dev.quavador.recruitsscgunscompat.StandInWorld.letGo;
import static dev.quavador.recruitsscgunscompat.StandInWorld.shotsBy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.talhanation.recruits.entities.CrossBowmanEntity;

import net.minecraft.world.entity.Mob;

/** Jobs 14 and 15: target leading and aim-synchronized fire. */
class AimTest {
    @Test
    void aRecruitAimsWhereAMovingTargetWillBe() throws Exception {
        StandInWorld world = new StandInWorld();
        Mob runner = world.mob(-10, 20);
        // The runner is given a point to walk to at speed 1.0, so after one tick it has x motion
        // for the lead to use.
        runner.m_21573_().m_26519_(50, 0, 20, 1.0D);
        CrossBowmanEntity recruit = world.recruit(StandInWorld.rifle(), 0, 0);
        recruit.m_6710_(runner);
        world.tick(1);

        double eyeY = recruit.m_20192_();
        // The aim point is 0.8 of the runner's m_20192_ value, and the recruit's own m_20192_
        // value is the other end of the sight line.
        double targetY = runner.m_20192_() * 0.8D;
        double distance = Math.sqrt(runner.m_20185_() * runner.m_20185_() + (targetY - eyeY) * (targetY - eyeY)
                + runner.m_20189_() * runner.m_20189_());
        // Lead along x is motion × distance / 4.0 × 0.76; a distance of 20 with 0.25 motion gives
        // 0.25 × 20 / 4 × 0.76 = 0.95 blocks ahead.
        double leadX = runner.m_20185_() + runner.m_20184_().f_82479_ * distance / 4.0D * 0.76D;
        // atan2(z, x) in degrees minus 90 gives the yaw that the three facing fields below must
        // all match to within 0.001.
        float expectedYaw = (float) Math.toDegrees(Math.atan2(runner.m_20189_(), leadX)) - 90.0F;
        assertEquals(0.25D, runner.m_20184_().f_82479_, 1.0E-9);
        assertEquals(expectedYaw, recruit.m_146908_(), 1.0E-3F);
        assertEquals(expectedYaw, recruit.f_20883_, 1.0E-3F);
        assertEquals(expectedYaw, recruit.f_20885_, 1.0E-3F);
    }

    @Test
    void aShotWaitsUntilTheAimHasHeldThreeTicks() throws Exception {
        StandInWorld world = new StandInWorld();
        CrossBowmanEntity recruit = world.recruit(StandInWorld.rifle(), 0, 0);
        recruit.m_6710_(world.mob(0, 10));
        // Two ticks are not enough for a shot, and the burst the goal would have used is still
        // counted as 1.
        world.tick(2);
        assertEquals(0, shotsBy(recruit));
        assertEquals(1, field(goal(recruit), "remainingBursts"), "the burst is given back");
        world.tick(1);
        assertEquals(1, shotsBy(recruit));
    }

    @Test
    void aNewTargetRestartsTheWait() throws Exception {
        StandInWorld world = new StandInWorld();
        CrossBowmanEntity recruit = world.recruit(StandInWorld.rifle(), 0, 0);
        recruit.m_6710_(world.mob(0, 10));
        // Five ticks give exactly one shot, and attackTime is back at 0.
        world.tick(5);
        assertEquals(1, shotsBy(recruit));
        assertEquals(0, field(goal(recruit), "attackTime"), "ready to fire again");

        recruit.m_6710_(world.mob(10, 0));
        // A different mob restarts the three-tick wait, so after two ticks the count is still 1
        // and the third tick makes it 2.
        world.tick(2);
        assertEquals(1, shotsBy(recruit));
        world.tick(1);
        assertEquals(2, shotsBy(recruit));
    }

    @Test
    void aRecruitThatAimedIsLetGoWithItsWorld() throws Exception {
        assertTrue(letGo(StandInWorld.recruitOfAGoneWorld(true)));
    }
}
