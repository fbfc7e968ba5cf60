/* Stand-in for Forge's ModConfig (not the real class): a registered spec, its type and its file name. */
package net.minecraftforge.fml.config;

public record ModConfig(Type type, IConfigSpec spec, String fileName) {
    public enum Type {
        SERVER
    }
}
