/*
 * Tests check that values written to a world's compat config reach the rifle's gun goal after one
 * tick, and that out-of-range values are clamped to their bounds.
 */
package dev.quavador.recruitsscgunscompat;

import static dev.quavador.recruitsscgunscompat.StandInWorld.field;
import static dev.quavador.recruitsscgunscompat.StandInWorld.goal;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.talhanation.recruits.entities.CrossBowmanEntity;

/** Job 2: the per-world server config. */
class ConfigTest {
    @Test
    void anEditedWorldValueIsUsedAndClampedToItsBounds() throws Exception {
        // preferredRange 30 is in bounds and kept; minimumAccuracy 99 and heavyLaserBeamSize −3
        // are outside their bounds.
        StandInWorld world = new StandInWorld(null, """
                [weaponProfiles.semiAutoRifle]
                preferredRange = 30.0
                minimumAccuracy = 99.0
                [visuals]
                heavyLaserBeamSize = -3.0
                """);
        CrossBowmanEntity recruit = world.recruit(StandInWorld.rifle(), 0, 0);
        world.tick(1);

        Object goal = goal(recruit);
        assertEquals(30.0D, (double) field(goal, "idealRange"), 1.0E-6);
        // The accuracy of 99 is clamped to 32, and the beam size of −3 is clamped to 0, the low
        // end of its 0.0 ~ 1.0 range.
        assertEquals(32.0F, (float) field(goal, "accuracyModifier"), 1.0E-6F);
        assertEquals(0.0D, CompatServerConfig.heavyLaserBeamSize());
    }
}
