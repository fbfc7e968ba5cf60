/* Stand-in for Villager Recruits' mod class (not the real one): registers Recruits' server config. */
package com.talhanation.recruits;

import com.talhanation.recruits.config.RecruitsServerConfig;

import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;

@Mod("recruits")
public class Main {
    public Main() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, RecruitsServerConfig.SERVER, "recruits-server.toml");
    }
}
