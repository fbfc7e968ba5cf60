/* Stand-in for Forge's IConfigSpec (not the real interface): a config that takes its values from a loaded file. */
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

public interface IConfigSpec {
    void acceptConfig(CommentedConfig config);
}
