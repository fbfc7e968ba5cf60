/*
 * Tests check how a gun recruit uses ammunition with and without the Recruits setting that makes
 * ranged recruits need arrows. A reload takes only rounds that match the gun and pauses the goal
 * when none are left. A reload that has started keeps counting down after the target is gone.
 * Upkeep fills the recruit's reserve from a chest. Magazine size is read from the gun stack's
 * AmmoCount tag, and reserve sizes from inventory and chest slot counts.
 */
package dev.quavador.recruitsscgunscompat;

import static dev.quavador.recruitsscgunscompat.StandInWorld.ROUND;
import static dev.quavador.recruitsscgunscompat.StandInWorld.field;
import static dev.quavador.recruitsscgunscompat.StandInWorld.goal;
import static dev.quavador.recruitsscgunscompat.StandInWorld.gun;
import static dev.quavador.recruitsscgunscompat.StandInWorld.shotsBy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.talhanation.recruits.entities.CrossBowmanEntity;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Jobs 10, 11 and 12: finite ammunition, persistent reload and upkeep restock. */
class AmmoTest {
    /**
     * Written as the world's recruits-server.toml, which turns on finite ammunition.
     */
    private static final String FINITE = "RangedRecruitsNeedArrowsToShoot = true\n";
    /**
     * An item with a different id from ROUND, which a reload or upkeep must leave where it is.
     */
    private static final Item OTHER = new Item("scguns:shotgun_shell");

    /**
     * AmmoCount 0 makes a reload the first thing the gun goal has to do.
     */
    private static ItemStack emptyRifle() {
        ItemStack rifle = StandInWorld.rifle();
        rifle.m_41783_().m_128405_("AmmoCount", 0);
        return rifle;
    }

    private static int magazine(ItemStack gun) {
        return gun.m_41783_().m_128451_("AmmoCount");
    }

    @Test
    void aReloadLoadsOnlyTheMatchingRoundsTakenAndAnEmptyRecruitPauses() throws Exception {
        StandInWorld world = new StandInWorld(FINITE, null);
        ItemStack rifle = emptyRifle();
        CrossBowmanEntity recruit = world.recruit(rifle, 0, 0);
        // Slot 0 holds 10 of the other item and slot 1 holds 5 matching rounds, so only slot 1 may
        // be emptied.
        recruit.getInventory().setItem(0, new ItemStack(OTHER, 10));
        recruit.getInventory().setItem(1, new ItemStack(ROUND, 5));
        recruit.m_6710_(world.mob(0, 10));
        world.tick(10);
        assertEquals(5, magazine(rifle), "a partial reserve loads a partial magazine");
        assertEquals(0, recruit.getInventory().m_8020_(1).m_41613_());
        assertEquals(10, recruit.getInventory().m_8020_(0).m_41613_());

        // Sixty more ticks fire all 5 loaded rounds, and then m_8036_ is false with an empty
        // magazine and no reserve.
        world.tick(60);
        assertEquals(5, shotsBy(recruit));
        assertFalse(goal(recruit).m_8036_(), "empty magazine and no reserve");
        // One matching round in the inventory is enough to make m_8036_ true again.
        recruit.getInventory().setItem(1, new ItemStack(ROUND, 1));
        assertTrue(goal(recruit).m_8036_(), "a reserve round lets the goal reload");
    }

    @Test
    void withoutTheSettingAReloadFillsTheMagazine() throws Exception {
        StandInWorld world = new StandInWorld();
        ItemStack rifle = emptyRifle();
        CrossBowmanEntity recruit = world.recruit(rifle, 0, 0);
        recruit.m_6710_(world.mob(0, 10));
        // Without the setting, ten ticks reload the empty rifle to its full 20 and no inventory is
        // needed.
        world.tick(10);
        assertEquals(20, magazine(rifle));
    }

    @Test
    void aReloadKeepsCountingDownAfterTheGoalStops() throws Exception {
        StandInWorld world = new StandInWorld(FINITE, null);
        ItemStack rifle = emptyRifle();
        CrossBowmanEntity recruit = world.recruit(rifle, 0, 0);
        recruit.getInventory().setItem(0, new ItemStack(ROUND, 64));
        Mob target = world.mob(0, 10);
        recruit.m_6710_(target);
        world.tick(3);
        // After 3 ticks the target is discarded and m_6710_ is given null, so any reload progress
        // from here runs without a target.
        target.discard();
        recruit.m_6710_(null);
        // At 9 ticks in all the magazine is still 0 and isReloading is still true.
        world.tick(6);
        assertEquals(0, magazine(rifle), "still reloading");
        assertEquals(true, field(goal(recruit), "isReloading"));

        // At 11 ticks the reload finishes: 20 rounds loaded, 64 − 20 = 44 left in the stack, and
        // reloadTick cleared.
        world.tick(2);
        assertEquals(20, magazine(rifle));
        assertEquals(44, recruit.getInventory().m_8020_(0).m_41613_());
        assertEquals(false, field(goal(recruit), "isReloading"));
        assertEquals(0, field(goal(recruit), "reloadTick"));
        assertEquals(1, field(goal(recruit), "attackTime"));
    }

    @Test
    void upkeepTopsTheMatchingReserveUpToThirtyTwoOrAMagazine() throws Exception {
        StandInWorld world = new StandInWorld(FINITE, null);
        CrossBowmanEntity recruit = world.recruit(StandInWorld.rifle(), 0, 0);
        recruit.getInventory().setItem(0, new ItemStack(ROUND, 10));
        SimpleContainer chest = new SimpleContainer(9);
        chest.setItem(0, new ItemStack(OTHER, 5));
        chest.setItem(1, new ItemStack(ROUND, 40));
        // A reserve of 10 is topped up to 32, taking 22 of the chest's 40 and leaving 18; the
        // other item's 5 stay put.
        recruit.upkeepReequip(chest);
        assertEquals(32, recruit.getInventory().m_8020_(0).m_41613_());
        assertEquals(18, chest.m_8020_(1).m_41613_());
        assertEquals(5, chest.m_8020_(0).m_41613_());

        // The LMG holds 50 rounds, so its recruit wants 50 but gets only the 18 left, which
        // empties the chest slot.
        CrossBowmanEntity gunner = world.recruit(gun("lmg", "scguns:automatic", "scguns:two_handed", 0, 50), 0, 0);
        // The rifle recruit goes first and already has 32, so the 18 are still there for the
        // gunner.
        recruit.upkeepReequip(chest);
        gunner.upkeepReequip(chest);
        assertEquals(32, recruit.getInventory().m_8020_(0).m_41613_(), "a full reserve takes nothing");
        assertEquals(18, gunner.getInventory().m_8020_(0).m_41613_(), "a 50-round magazine wants 50");
        assertEquals(0, chest.m_8020_(1).m_41613_());
    }

    @Test
    void withoutTheSettingUpkeepLeavesTheChest() throws Exception {
        StandInWorld world = new StandInWorld();
        CrossBowmanEntity recruit = world.recruit(StandInWorld.rifle(), 0, 0);
        SimpleContainer chest = new SimpleContainer(9);
        chest.setItem(0, new ItemStack(ROUND, 40));
        // Without the setting, upkeep leaves the chest's 40 rounds alone.
        recruit.upkeepReequip(chest);
        assertEquals(40, chest.m_8020_(0).m_41613_());
    }
}
