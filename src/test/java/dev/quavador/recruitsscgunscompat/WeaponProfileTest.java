/*
 * Checks how the gun attack goal and follow range of a recruit come from the weapon it holds and
 * its level. Each weapon category sets an accuracy modifier, an ideal range and a minimum range.
 * Laser ranges follow beam distance within config bounds. The follow range decides when a far
 * target is dropped, unless strategic fire is ordered. Range and precision grow linearly with
 * level up to the configured maximum. The goal's private fields are read by name through
 * reflection.
 */
package dev.quavador.recruitsscgunscompat;

import static dev.quavador.recruitsscgunscompat.StandInWorld.field;
import static dev.quavador.recruitsscgunscompat.StandInWorld.followRange;
import static dev.quavador.recruitsscgunscompat.StandInWorld.goal;
import static dev.quavador.recruitsscgunscompat.StandInWorld.gun;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import com.talhanation.recruits.entities.CrossBowmanEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

/** Jobs 3, 4 and 5: weapon profiles, weapon-aware target acquisition and recruit-level growth. */
class WeaponProfileTest {
    /**
     * The float attackRadiusSqr must equal idealRange squared; its tolerance is 0.01 because
     * values such as 35 squared = 1225 lose precision as a float.
     */
    private static void assertGoal(Object goal, float accuracy, double idealRange, double minRange) throws Exception {
        assertEquals(accuracy, (float) field(goal, "accuracyModifier"), 1.0E-4F);
        assertEquals(idealRange, (double) field(goal, "idealRange"), 1.0E-4);
        assertEquals(minRange, (double) field(goal, "minRange"), 1.0E-6);
        assertEquals((float) (idealRange * idealRange), (float) field(goal, "attackRadiusSqr"), 1.0E-2F);
    }

    @Test
    void aGunRecruitsGoalTakesItsCategoryProfileAndGetsItsNativeValuesBack() throws Exception {
        StandInWorld world = new StandInWorld();
        CrossBowmanEntity recruit = world.recruit(StandInWorld.rifle(), 0, 0);
        Object goal = goal(recruit);
        world.tick(1);
        // After one tick the goal carries the rifle profile: accuracy 7.0, ideal range 35 and
        // minimum range 3.
        assertGoal(goal, 7.0F, 35.0D, 3.0D);

        // Emptying the hand and checking the same goal object shows the profile is undone in
        // place, giving back 1.0, 16 and 4.
        recruit.setMainHandItem(ItemStack.EMPTY);
        world.tick(1);
        assertGoal(goal, 1.0F, 16.0D, 4.0D);
    }

    @Test
    void theCategoryFollowsWeaponTypeAndFireMode() throws Exception {
        StandInWorld world = new StandInWorld();
        // Each recruit differs only in gun type, fire mode and last argument, so every case
        // isolates which category the type and fire mode select.
        Object sniper = goal(world.recruit(gun("sniper_rifle", "scguns:semi_auto", "scguns:two_handed", 0, 5), 0, 0));
        Object burst = goal(world.recruit(gun("rifle", "scguns:burst", "scguns:two_handed", 0, 30), 0, 0));
        Object plasma = goal(world.recruit(gun("plasma", "scguns:automatic", "scguns:two_handed", 0, 30), 0, 0));
        Object shotgun = goal(world.recruit(gun("shotgun", "scguns:semi_auto", "scguns:two_handed", 0, 6), 0, 0));
        // A launcher matches none of the named categories and falls to the general profile of 3.6,
        // 23 and 2.5.
        Object general = goal(world.recruit(gun("launcher", "scguns:automatic", "scguns:two_handed", 0, 6), 0, 0));
        world.tick(1);

        assertGoal(sniper, 10.0F, 52.0D, 4.0D);
        assertGoal(burst, 5.3F, 31.0D, 2.5D);
        assertGoal(plasma, 4.4F, 27.0D, 2.5D);
        assertGoal(shotgun, 2.8F, 14.0D, 1.0D);
        assertGoal(general, 3.6F, 23.0D, 2.5D);
    }

    @Test
    void laserRangesFollowTheBeamDistanceWithinTheConfigBounds() throws Exception {
        StandInWorld world = new StandInWorld();
        // The fourth gun argument is the value this test varies as beam distance: 80, 30 and 45.
        CrossBowmanEntity far = world.recruit(gun("laser", "scguns:semi_beam", "scguns:two_handed", 80, 10), 0, 0);
        CrossBowmanEntity near = world.recruit(gun("laser", "scguns:semi_beam", "scguns:two_handed", 30, 10), 0, 0);
        CrossBowmanEntity between = world.recruit(gun("laser", "scguns:beam", "scguns:two_handed", 45, 10), 0, 0);
        world.tick(1);

        // A beam of 80 is capped at an ideal range of 58 and a follow range of 60, a beam of 30 is
        // raised to 42 and 46, and a beam of 45 stays 45 for both.
        assertEquals(58.0D, (double) field(goal(far), "idealRange"));
        assertEquals(60.0D, followRange(far));
        assertEquals(42.0D, (double) field(goal(near), "idealRange"));
        assertEquals(46.0D, followRange(near));
        assertEquals(45.0D, (double) field(goal(between), "idealRange"));
        assertEquals(45.0D, followRange(between));
    }

    @Test
    void theFollowRangeIsTheAggroRangeAndAFarTargetIsDropped() throws Exception {
        StandInWorld world = new StandInWorld();
        CrossBowmanEntity recruit = world.recruit(StandInWorld.rifle(), 0, 0);
        Mob far = world.mob(0, 39);
        recruit.m_6710_(far);
        world.tick(1);
        // The rifle's follow range is 38. The 39-block target stays because 39 squared = 1521 is
        // within 1.1 × 38 squared = 1588.4.
        assertEquals(38.0D, followRange(recruit));
        assertSame(far, recruit.m_5448_(), "39 blocks squared is within 1.1 x 38 squared");

        // At 40 blocks the squared distance of 1600 exceeds 1588.4, so the next tick clears the
        // target.
        far.setPos(0, 0, 40);
        world.tick(1);
        assertNull(recruit.m_5448_());

        // Without the gun, the follow range goes back to the recruit's own 16.
        recruit.setMainHandItem(ItemStack.EMPTY);
        world.tick(1);
        assertEquals(16.0D, followRange(recruit));
    }

    @Test
    void strategicFireKeepsAFarTarget() throws Exception {
        StandInWorld world = new StandInWorld();
        CrossBowmanEntity recruit = world.recruit(StandInWorld.rifle(), 0, 0);
        // With a strategic fire position set, the 100-block target is kept although it lies far
        // beyond the follow range of 38.
        recruit.setStrategicFirePos(new BlockPos(0, 0, 20));
        Mob far = world.mob(0, 100);
        recruit.m_6710_(far);
        world.tick(1);
        assertSame(far, recruit.m_5448_());
    }

    @Test
    void rangeAndPrecisionGrowLinearlyToTheMaximumLevel() throws Exception {
        StandInWorld world = new StandInWorld();
        CrossBowmanEntity top = world.recruit(StandInWorld.rifle(), 0, 0);
        // Level 20 is the configured maximum, so this recruit gets full growth: accuracy × 1.10,
        // so 7.7; ideal range × 1.25, so 43.75; follow range 47.5; the minimum range stays at 3.
        top.setXpLevel(20);
        CrossBowmanEntity middle = world.recruit(StandInWorld.rifle(), 0, 0);
        middle.setXpLevel(11);
        world.tick(1);

        assertGoal(goal(top), 7.0F * 1.10F, 35.0D * 1.25D, 3.0D);
        assertEquals(38.0D * 1.25D, followRange(top), 1.0E-9);
        // Growth starts at level 1, so level 11 is (11 − 1) / (20 − 1) = 10/19 of the way, giving
        // an accuracy of about 7.37 and an ideal range of about 39.61.
        double progress = 10.0D / 19.0D;
        assertGoal(goal(middle), (float) (7.0D * (1.0D + 0.10D * progress)), 35.0D * (1.0D + 0.25D * progress), 3.0D);
    }

    @Test
    void levelGrowthStaysWithinItsBounds() throws Exception {
        // A maximum level of 1, with the recruit at level 7, asks for full growth, while the
        // config asks for multipliers beyond their bounds.
        StandInWorld world = new StandInWorld("RecruitsMaxXpLevel = 1\n", """
                [levelScaling]
                maxLevelRangeMultiplier = 3.0
                maxLevelPrecisionMultiplier = 0.5
                """);
        CrossBowmanEntity recruit = world.recruit(StandInWorld.rifle(), 0, 0);
        recruit.setXpLevel(7);
        world.tick(1);
        // The configured range multiplier of 3.0 comes out as 1.25, and the precision multiplier
        // of 0.5 leaves accuracy at 7.0.
        assertGoal(goal(recruit), 7.0F, 35.0D * 1.25D, 3.0D);
    }
}
