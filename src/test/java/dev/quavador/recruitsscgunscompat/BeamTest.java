/*
 * Tests check what a recruit firing a beam weapon sends on the server, counting beam update and
 * beam stop messages by the shooter's m_20148_ value. A one-round semi beam must send beam updates
 * and no bullet trail, with a length equal to the gun's beam distance, and one stop once it
 * expires. A continuous beam must stop when its target is lost, when the held weapon changes, or
 * when setShouldRanged(false) is called.
 */
package dev.quavador.recruitsscgunscompat;

import static dev.quavador.recruitsscgunscompat.StandInWorld.gun;
import static dev.quavador.recruitsscgunscompat.StandInWorld.sent;
import static dev.quavador.recruitsscgunscompat.StandInWorld.shotsBy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.talhanation.recruits.entities.CrossBowmanEntity;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import top.ribs.scguns.network.message.S2CMessageBeamUpdate;
import top.ribs.scguns.network.message.S2CMessageStopBeam;

/** Job 16: recruit beams on the server. */
class BeamTest {
    /**
     * Counts BeamUpdate messages whose shooterId equals the shooter's m_20148_ value, out of every
     * message delivered on the play channel.
     */
    private static long updates(Mob shooter) {
        return sent().stream().filter(message -> message instanceof S2CMessageBeamUpdate update
                && update.shooterId().equals(shooter.m_20148_())).count();
    }

    private static long stops(Mob shooter) {
        return sent().stream().filter(message -> message instanceof S2CMessageStopBeam stop
                && stop.shooterId().equals(shooter.m_20148_())).count();
    }

    /**
     * A laser with a beam distance of 40 and a 30-round magazine in the given fire mode.
     */
    private static ItemStack laser(String fireMode) {
        return gun("laser", fireMode, "scguns:two_handed", 40, 30);
    }

    @Test
    void aBeamShotSendsBeamUpdatesInsteadOfATrailUntilItExpires() throws Exception {
        StandInWorld world = new StandInWorld("RangedRecruitsNeedArrowsToShoot = true\n", null);
        ItemStack oneShot = laser("scguns:semi_beam");
        // With finite ammunition on and AmmoCount 1, the recruit can fire only one beam shot.
        oneShot.m_41783_().m_128405_("AmmoCount", 1);
        CrossBowmanEntity recruit = world.recruit(oneShot, 0, 0);
        recruit.m_6710_(world.mob(0, 10));
        world.tick(3);
        assertEquals(2, updates(recruit), "one from the attack, one from the tick");
        assertEquals(0, shotsBy(recruit), "no placeholder bullet trail");
        S2CMessageBeamUpdate update = (S2CMessageBeamUpdate) sent().stream()
                .filter(message -> message instanceof S2CMessageBeamUpdate beam
                        && beam.shooterId().equals(recruit.m_20148_())).findFirst().orElseThrow();
        // The target lies due +z, so the difference in z between the start and end of the beam
        // should equal the beam distance of 40.
        assertEquals(40.0D, update.end().f_82481_ - update.start().f_82481_, 0.5D);

        world.tick(3);
        // Three more ticks bring the count to 5 with no stop yet; the seventh tick sends exactly
        // one stop.
        assertEquals(5, updates(recruit));
        assertEquals(0, stops(recruit));
        world.tick(1);
        assertEquals(1, stops(recruit), "stopped once expired");
    }

    @Test
    void aBeamStopsOnALostTargetAChangedWeaponOrHoldFire() throws Exception {
        StandInWorld world = new StandInWorld();
        CrossBowmanEntity lost = world.recruit(laser("scguns:beam"), 0, 0);
        // The three recruits stand 2 blocks apart; lost aims at target and the other two share
        // other.
        CrossBowmanEntity changed = world.recruit(laser("scguns:beam"), 2, 0);
        CrossBowmanEntity holding = world.recruit(laser("scguns:beam"), 4, 0);
        Mob target = world.mob(0, 10);
        Mob other = world.mob(4, 10);
        for (CrossBowmanEntity recruit : new CrossBowmanEntity[] {lost, changed, holding}) {
            recruit.m_6710_(recruit == lost ? target : other);
        }
        world.tick(3);
        target.discard();
        lost.m_6710_(null);
        // A new laser stack of the same kind is enough to count as a changed weapon.
        changed.setMainHandItem(laser("scguns:beam"));
        // setShouldRanged(false) turns ranged fire off, so this recruit tests Hold Fire.
        holding.setShouldRanged(false);
        world.tick(1);
        // After one tick each recruit has sent some updates and exactly one stop.
        for (CrossBowmanEntity recruit : new CrossBowmanEntity[] {lost, changed, holding}) {
            assertTrue(updates(recruit) > 0);
            assertEquals(1, stops(recruit));
        }
    }
}
