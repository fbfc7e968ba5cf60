/* Stand-in for Villager Recruits' CrossBowmanEntity (not the real class): the ranged recruit. */
package com.talhanation.recruits.entities;

import net.minecraft.world.level.Level;

public class CrossBowmanEntity extends AbstractRecruitEntity {
    public CrossBowmanEntity(Level level) {
        super(level);
    }
}
