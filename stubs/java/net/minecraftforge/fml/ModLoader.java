/* Stand-in for Forge's mod loader (not the real one): constructs each @Mod class once, as Forge does at start-up. */
package net.minecraftforge.fml;

import java.util.HashMap;
import java.util.Map;

import net.minecraftforge.fml.common.Mod;

public final class ModLoader {
    private static final Map<String, Object> MODS = new HashMap<>();

    private ModLoader() {
    }

    /** Constructs the named @Mod classes not yet constructed; returns the mod instance of each id. */
    public static synchronized Map<String, Object> loadMods(String... modClassNames) {
        for (String className : modClassNames) {
            try {
                Class<?> type = Class.forName(className);
                Mod mod = type.getAnnotation(Mod.class);
                if (mod == null) {
                    throw new IllegalArgumentException(className + " is not a @Mod class");
                }
                if (!MODS.containsKey(mod.value())) {
                    MODS.put(mod.value(), type.getConstructor().newInstance());
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not construct " + className, e);
            }
        }
        return Map.copyOf(MODS);
    }
}
