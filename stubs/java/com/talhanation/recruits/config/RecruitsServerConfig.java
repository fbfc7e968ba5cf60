/* Stand-in for Villager Recruits' server config (not the real one): the two settings this compat reads. */
package com.talhanation.recruits.config;

import net.minecraftforge.common.ForgeConfigSpec;

public final class RecruitsServerConfig {
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    public static final ForgeConfigSpec.BooleanValue RangedRecruitsNeedArrowsToShoot = BUILDER
            .comment("Whether ranged recruits need ammunition in their inventory to shoot.")
            .define("RangedRecruitsNeedArrowsToShoot", false);
    public static final ForgeConfigSpec.IntValue RecruitsMaxXpLevel = BUILDER
            .comment("The maximum level a recruit can reach.")
            .defineInRange("RecruitsMaxXpLevel", 20, 1, 1000);
    public static final ForgeConfigSpec SERVER = BUILDER.build();

    private RecruitsServerConfig() {
    }
}
