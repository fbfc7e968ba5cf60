/*
 * Checks how a recruit picks its target in a small world that is ticked. A gun recruit takes the
 * nearest mob it can see. It keeps its current target unless a candidate is at least 10% closer
 * or, for a close threat, more than a block closer. A gun recruit searches every 20 ticks, where
 * one without a gun searches every 40. Each test builds its own world, puts the recruit at the
 * origin and mobs around it, then either ticks once or calls searchForTargetsSync directly before
 * reading m_5448_.
 */
package dev.quavador.recruitsscgunscompat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import com.talhanation.recruits.entities.CrossBowmanEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

/** Job 13: close-target priority. */
class TargetingTest {
    @Test
    void aGunRecruitTargetsTheNearestMobItCanSee() throws Exception {
        StandInWorld world = new StandInWorld();
        // The wall at (0, 1, 4) stands between the recruit at the origin and the mob at z = 8, so
        // the farther mob at z = -12 is the only one in sight.
        world.level.setSolidBlock(new BlockPos(0, 1, 4));
        world.mob(0, 8);
        Mob visible = world.mob(0, -12);
        CrossBowmanEntity recruit = world.recruit(StandInWorld.rifle(), 0, 0);
        // A fresh recruit's search cooldown starts at zero, so the first tick already runs a
        // search.
        world.tick(1);
        assertSame(visible, recruit.m_5448_());
    }

    @Test
    void aCurrentTargetIsKeptUnlessTheNewOneIsClearlyCloser() throws Exception {
        StandInWorld world = new StandInWorld();
        CrossBowmanEntity recruit = world.recruit(StandInWorld.rifle(), 0, 0);
        world.tick(1);
        Mob current = world.mob(0, 20);
        Mob candidate = world.mob(19, 0);
        recruit.m_6710_(current);

        recruit.searchForTargetsSync();
        // Ten percent closer than 20 means under 18: 19 fails and 17.9 passes.
        assertSame(current, recruit.m_5448_(), "19 is not 10% closer than 20");
        candidate.setPos(17.9, 0, 0);
        recruit.searchForTargetsSync();
        assertSame(candidate, recruit.m_5448_(), "17.9 is 10% closer than 20");

        // Here the 10% rule alone fails: 90% of 10.2 is 9.18 and 9.5 lies above it, while 9.5 is
        // only 0.7 closer. Moving the current target to 12 makes the gap 2.5, which is more than a
        // block.
        current.setPos(0, 0, 10.2);
        candidate.setPos(9.5, 0, 0);
        recruit.m_6710_(current);
        recruit.searchForTargetsSync();
        assertSame(current, recruit.m_5448_(), "9.5 is not a block closer than 10.2");
        current.setPos(0, 0, 12);
        recruit.searchForTargetsSync();
        assertSame(candidate, recruit.m_5448_(), "a close threat over a block closer");
    }

    @Test
    void onlyGunRecruitsSkipHiddenTargetsAndSearchEveryTwentyTicks() throws Exception {
        StandInWorld world = new StandInWorld();
        world.level.setSolidBlock(new BlockPos(0, 1, 4));
        Mob hidden = world.mob(0, 8);
        world.mob(0, -12);
        // Both recruits stand on the same spot, so their results differ only because of the gun.
        CrossBowmanEntity unarmed = world.recruit(ItemStack.EMPTY, 0, 0);
        CrossBowmanEntity gunner = world.recruit(StandInWorld.rifle(), 0, 0);
        world.tick(1);
        // Without a gun, the wall is ignored and the nearest mob, the hidden one at 8, is chosen.
        assertSame(hidden, unarmed.m_5448_());
        assertEquals(40, unarmed.getTargetSearchInterval());
        assertEquals(20, gunner.getTargetSearchInterval());
    }
}
