/*
 * Defines server-side numeric settings through Forge's config spec API, reached only by
 * reflection, and offers typed getters that fall back to the built-in defaults. Each value is a
 * DoubleSetting holding a default and bounds. register() builds a spec with a visuals section, a
 * level-scaling section and one section per weapon profile. It stores each value handle Forge
 * returns in its setting, then registers the spec as a SERVER config under FILE_NAME. Getters can
 * be called at any time: before registration succeeds, or after it fails, each read returns the
 * setting's default, and stored values are always re-clamped to the setting's bounds.
 */
package dev.quavador.recruitsscgunscompat;

import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.Map;

public final class CompatServerConfig {
    /**
     * Passed to ModLoadingContext.registerConfig as the config file name, and also used in both
     * log messages.
     */
    public static final String FILE_NAME = "recruitsscgunscompat-server.toml";

    /**
     * The same bounds go to defineInRange when registering and to clamp on each read, so a value
     * outside 0.0 to 1.0 never reaches callers.
     */
    private static final DoubleSetting HEAVY_LASER_BEAM_SIZE = new DoubleSetting(0.5D, 0.0D, 1.0D);
    /**
     * The default equals the upper bound, so out of the box the full allowed range bonus is
     * reached at maximum level.
     */
    private static final DoubleSetting MAX_LEVEL_RANGE_MULTIPLIER = new DoubleSetting(1.25D, 1.0D, 1.25D);
    private static final DoubleSetting MAX_LEVEL_PRECISION_MULTIPLIER = new DoubleSetting(1.10D, 1.0D, 1.25D);

    /**
     * Filled once in the static block with one ProfileSettings per enum constant, so a lookup
     * misses only for a null profile.
     */
    private static final Map<WeaponProfile, ProfileSettings> PROFILE_SETTINGS = new EnumMap<>(WeaponProfile.class);

    /**
     * One 'get' Method is resolved from the first value handle's class and invoked on every
     * handle. While it is null, read skips reflection and returns defaults; volatile so a value
     * published by register is seen by reading threads.
     */
    private static volatile Method configValueGetMethod;
    /**
     * Set before the try, so a failed registration is not retried; together with synchronized this
     * makes the body run at most once.
     */
    private static volatile boolean registrationAttempted;

    static {
        for (WeaponProfile profile : WeaponProfile.values()) {
            PROFILE_SETTINGS.put(profile, new ProfileSettings(profile));
        }
    }

    private CompatServerConfig() {
    }

    public static synchronized void register() {
        if (registrationAttempted) {
            return;
        }
        registrationAttempted = true;

        try {
            // If the Forge builder class cannot be found, the exception lands in the catch below
            // and every getter keeps its default.
            Class<?> builderType = Class.forName("net.minecraftforge.common.ForgeConfigSpec$Builder");
            Object builder = builderType.getConstructor().newInstance();
            registerVisualSettings(builderType, builder);
            registerLevelSettings(builderType, builder);
            registerWeaponProfiles(builderType, builder);
            Object configSpec = invokeNoArgs(builderType, builder, "build");
            registerForgeServerSpec(configSpec);

            // HEAVY_LASER_BEAM_SIZE is the first setting defined, so its handle serves as the
            // sample for resolving get(). The getter is assigned only after build and registration
            // both succeed, so reads never use a half-built spec.
            Object sample = HEAVY_LASER_BEAM_SIZE.runtimeValue;
            if (sample == null) {
                throw new IllegalStateException("Forge did not create a DoubleValue");
            }
            configValueGetMethod = sample.getClass().getMethod("get");
            System.out.println("[RecruitsScgunsCompat] Registered per-world server config " + FILE_NAME
                    + " (heavy beam visuals, 14 weapon profiles, and bounded recruit-level range/precision scaling).");
        } catch (Throwable throwable) {
            // define may already have stored handles for sections built before the failure;
            // clearing them keeps every read on defaults, not a mix of handles and defaults.
            clearRuntimeValues();
            configValueGetMethod = null;
            System.err.println("[RecruitsScgunsCompat] Could not register the optional server config; using built-in "
                    + "Beta1.0 defaults. Cause: " + throwable.getClass().getSimpleName()
                    + ": " + throwable.getMessage());
        }
    }

    /**
     * Each section follows the same pattern: comment, push, defines, pop. Every push needs a
     * matching pop, or later keys nest under the wrong path.
     */
    private static void registerVisualSettings(Class<?> builderType, Object builder) throws Exception {
        invokeBuilderComment(builderType, builder,
                "Visual settings for Scorched Guns weapons used by Villager Recruits.",
                "SERVER values are stored per world and synchronized to connected clients.");
        invokeOne(builderType, builder, "push", "visuals");
        define(builderType, builder, "heavyLaserBeamSize", HEAVY_LASER_BEAM_SIZE,
                "Relative visual thickness of heavy recruit laser beams.",
                "0.0 hides only heavy beams; 0.5 is half a Minecraft beacon beam; 1.0 is one beacon beam.",
                "Normal rifle laser beams keep Scorched Guns' native single-beam width.");
        invokeNoArgs(builderType, builder, "pop");
    }

    private static void registerLevelSettings(Class<?> builderType, Object builder) throws Exception {
        invokeBuilderComment(builderType, builder,
                "Small linear combat growth from a recruit's first level to Recruits' configured maximum XP level.",
                "A value of 1.00 disables that bonus completely. Both settings are hard-capped at 1.25.");
        invokeOne(builderType, builder, "push", "levelScaling");
        define(builderType, builder, "maxLevelRangeMultiplier", MAX_LEVEL_RANGE_MULTIPLIER,
                "Multiplier reached at the maximum recruit level for preferred distance and target-acquisition range.",
                "Example: 50 blocks at 1.25 becomes 62.5 blocks at maximum level.");
        define(builderType, builder, "maxLevelPrecisionMultiplier", MAX_LEVEL_PRECISION_MULTIPLIER,
                "Multiplier reached at the maximum recruit level for the final weapon accuracy modifier.",
                "The default 1.10 is deliberately smaller than the default range bonus.");
        invokeNoArgs(builderType, builder, "pop");
    }

    /**
     * Produces the paths weaponProfiles.<configPath>.<key>. Laser profiles get four range keys,
     * while the others get two, because their maxima alias their minima.
     */
    private static void registerWeaponProfiles(Class<?> builderType, Object builder) throws Exception {
        invokeBuilderComment(builderType, builder,
                "Base engagement and minimum-accuracy values by weapon profile.",
                "Level scaling is applied after these base values. Intrinsic gun spread, cadence and projectile physics are unchanged.");
        invokeOne(builderType, builder, "push", "weaponProfiles");

        for (WeaponProfile profile : WeaponProfile.values()) {
            ProfileSettings settings = PROFILE_SETTINGS.get(profile);
            invokeBuilderComment(builderType, builder, profile.description);
            invokeOne(builderType, builder, "push", profile.configPath);
            // For non-laser profiles, aggroMaximum and preferredMaximum are the same objects as
            // the minima, so defining only the minima gives both fields a handle.
            if (profile.rangedLaserProfile) {
                define(builderType, builder, "minimumAggroRange", settings.aggroMinimum,
                        "Lower clamp for the gun JSON's beam distance when choosing target-acquisition range.");
                define(builderType, builder, "maximumAggroRange", settings.aggroMaximum,
                        "Upper clamp for the gun JSON's beam distance when choosing target-acquisition range.");
                define(builderType, builder, "minimumPreferredRange", settings.preferredMinimum,
                        "Lower clamp for the gun JSON's beam distance when choosing preferred firing range.");
                define(builderType, builder, "maximumPreferredRange", settings.preferredMaximum,
                        "Upper clamp for the gun JSON's beam distance when choosing preferred firing range.");
            } else {
                define(builderType, builder, "aggroRange", settings.aggroMinimum,
                        "Base target-acquisition range in blocks.");
                define(builderType, builder, "preferredRange", settings.preferredMinimum,
                        "Base preferred firing distance in blocks.");
            }
            define(builderType, builder, "minimumAccuracy", settings.minimumAccuracy,
                    "Minimum Scorched Guns AI accuracy modifier for this profile; larger values produce the more precise "
                            + "profiles used by this compat.");
            invokeNoArgs(builderType, builder, "pop");
        }
        invokeNoArgs(builderType, builder, "pop");
    }

    /**
     * The registerConfig overload is chosen by checking which parameter types accept the actual
     * enum constant, spec object and a String. The first matching three-argument public method
     * wins; if none matches, register's catch falls back to defaults.
     */
    private static void registerForgeServerSpec(Object configSpec) throws Exception {
        Class<?> contextType = Class.forName("net.minecraftforge.fml.ModLoadingContext");
        Object context = contextType.getMethod("get").invoke(null);
        Class<?> typeType = Class.forName("net.minecraftforge.fml.config.ModConfig$Type");
        @SuppressWarnings({"rawtypes", "unchecked"})
        Object serverType = Enum.valueOf((Class) typeType, "SERVER");
        Method register = null;
        for (Method method : contextType.getMethods()) {
            if ("registerConfig".equals(method.getName()) && method.getParameterCount() == 3) {
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes[0].isInstance(serverType)
                        && parameterTypes[1].isInstance(configSpec)
                        && parameterTypes[2] == String.class) {
                    register = method;
                    break;
                }
            }
        }
        if (register == null) {
            throw new NoSuchMethodException("ModLoadingContext.registerConfig(Type, IConfigSpec, String)");
        }
        register.invoke(context, serverType, configSpec, FILE_NAME);
    }

    public static double heavyLaserBeamSize() {
        return read(HEAVY_LASER_BEAM_SIZE);
    }

    public static double maxLevelRangeMultiplier() {
        return read(MAX_LEVEL_RANGE_MULTIPLIER);
    }

    public static double maxLevelPrecisionMultiplier() {
        return read(MAX_LEVEL_PRECISION_MULTIPLIER);
    }

    /**
     * Returns five values with each min/max pair put in order. Example: a semiBeamLaser config
     * with minimumAggroRange 60 and maximumAggroRange 46 yields 46 and 60. For a non-laser profile
     * the identity check finds the aliased setting and reuses the first read, so sniperRifle gives
     * 56 and 56 from a single lookup.
     */
    public static WeaponProfileValues weaponProfile(WeaponProfile profile) {
        ProfileSettings settings = PROFILE_SETTINGS.get(profile);
        if (settings == null) {
            throw new IllegalArgumentException("Unknown weapon profile: " + profile);
        }
        double rawAggroMinimum = read(settings.aggroMinimum);
        double rawAggroMaximum = settings.aggroMaximum == settings.aggroMinimum
                ? rawAggroMinimum : read(settings.aggroMaximum);
        double rawPreferredMinimum = read(settings.preferredMinimum);
        double rawPreferredMaximum = settings.preferredMaximum == settings.preferredMinimum
                ? rawPreferredMinimum : read(settings.preferredMaximum);
        return new WeaponProfileValues(
                Math.min(rawAggroMinimum, rawAggroMaximum),
                Math.max(rawAggroMinimum, rawAggroMaximum),
                Math.min(rawPreferredMinimum, rawPreferredMaximum),
                Math.max(rawPreferredMinimum, rawPreferredMaximum),
                read(settings.minimumAccuracy));
    }

    /**
     * Example: a heavyLaserBeamSize of 2.0 in the file is returned as 1.0. A non-Number result or
     * any exception from invoke returns the default instead.
     */
    private static double read(DoubleSetting setting) {
        Object value = setting.runtimeValue;
        Method getter = configValueGetMethod;
        if (value == null || getter == null) {
            return setting.defaultValue;
        }
        try {
            Object result = getter.invoke(value);
            if (result instanceof Number number) {
                return clamp(number.doubleValue(), setting.minimum, setting.maximum);
            }
        } catch (Throwable ignored) {
            // Any reflective failure falls back to the built-in default.
        }
        return setting.defaultValue;
    }

    /**
     * The builder attaches pending comments to the next entry, so comments are sent before
     * defineInRange. The handle it returns is kept as runtimeValue for read.
     */
    private static void define(Class<?> builderType, Object builder, String key, DoubleSetting setting,
            String... comments) throws Exception {
        if (comments.length > 0) {
            invokeBuilderComment(builderType, builder, comments);
        }
        setting.runtimeValue = invokeDefineInRange(builderType, builder, key, setting.defaultValue,
                setting.minimum, setting.maximum);
    }

    /**
     * Resets every handle that define could have set, across the three top-level settings and all
     * profile settings.
     */
    private static void clearRuntimeValues() {
        HEAVY_LASER_BEAM_SIZE.runtimeValue = null;
        MAX_LEVEL_RANGE_MULTIPLIER.runtimeValue = null;
        MAX_LEVEL_PRECISION_MULTIPLIER.runtimeValue = null;
        for (ProfileSettings settings : PROFILE_SETTINGS.values()) {
            settings.clearRuntimeValues();
        }
    }

    private static void invokeBuilderComment(Class<?> builderType, Object builder, String... comments)
            throws Exception {
        // Casting to Object passes the whole array as the single String[] argument, rather than
        // spreading its elements as separate reflective arguments.
        builderType.getMethod("comment", String[].class).invoke(builder, (Object) comments);
    }

    private static Object invokeDefineInRange(Class<?> builderType, Object builder, String key,
            double defaultValue, double min, double max) throws Exception {
        // Matches exact primitive double parameters, so a same-named four-argument overload with
        // other numeric types is not picked. The result is the value handle later read through
        // configValueGetMethod.
        for (Method method : builderType.getMethods()) {
            if ("defineInRange".equals(method.getName()) && method.getParameterCount() == 4) {
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes[0] == String.class && parameterTypes[1] == double.class
                        && parameterTypes[2] == double.class && parameterTypes[3] == double.class) {
                    return method.invoke(builder, key, defaultValue, min, max);
                }
            }
        }
        throw new NoSuchMethodException("ForgeConfigSpec.Builder.defineInRange(String,double,double,double)");
    }

    private static Object invokeOne(Class<?> builderType, Object builder, String name, String argument)
            throws Exception {
        // Needs a public method taking exactly one String. The builder it returns is ignored,
        // because callers keep using their own reference.
        return builderType.getMethod(name, String.class).invoke(builder, argument);
    }

    private static Object invokeNoArgs(Class<?> builderType, Object builder, String name) throws Exception {
        return builderType.getMethod(name).invoke(builder);
    }

    /**
     * Pins a value to the closed range; for example, clamp(1.4, 1.0, 1.25) returns 1.25 and
     * clamp(0.8, 1.0, 1.25) returns 1.0.
     */
    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Constructor arguments are config path, comment, laser flag, aggro min and max, preferred min
     * and max, and minimum accuracy. Only laser profiles use the separate maxima; for the others,
     * ProfileSettings reuses the minimum setting, so their max defaults (equal to the minima here)
     * are never read.
     */
    public enum WeaponProfile {
        SNIPER_RIFLE("sniperRifle", "Sniper rifle", false, 56.0D, 56.0D, 52.0D, 52.0D, 10.0D),
        SEMI_BEAM_LASER("semiBeamLaser", "Semi-beam laser", true, 46.0D, 60.0D, 42.0D, 58.0D, 9.0D),
        CONTINUOUS_LASER("continuousLaser", "Continuous laser", true, 40.0D, 56.0D, 36.0D, 52.0D, 8.0D),
        SEMI_AUTO_RIFLE("semiAutoRifle", "Semi-automatic rifle", false, 38.0D, 38.0D, 35.0D, 35.0D, 7.0D),
        PRECISION_PLASMA("precisionPlasma", "Precision plasma or shock weapon", false, 35.0D, 35.0D, 32.0D, 32.0D, 6.0D),
        BURST_RIFLE("burstRifle", "Burst or pulse rifle", false, 34.0D, 34.0D, 31.0D, 31.0D, 5.3D),
        LMG("lmg", "Light machine gun", false, 33.0D, 33.0D, 30.0D, 30.0D, 4.0D),
        AUTOMATIC_RIFLE("automaticRifle", "Automatic rifle", false, 31.0D, 31.0D, 28.0D, 28.0D, 4.3D),
        HEAVY_WEAPON("heavyWeapon", "Heavy weapon", false, 31.0D, 31.0D, 28.0D, 28.0D, 3.8D),
        AUTOMATIC_PLASMA("automaticPlasma", "Automatic plasma or shock weapon", false, 30.0D, 30.0D, 27.0D, 27.0D, 4.4D),
        MAGNUM("magnum", "Magnum", false, 27.0D, 27.0D, 24.0D, 24.0D, 5.5D),
        PISTOL("pistol", "Pistol", false, 23.0D, 23.0D, 20.0D, 20.0D, 4.2D),
        SMG("smg", "Submachine gun", false, 21.0D, 21.0D, 18.0D, 18.0D, 3.4D),
        SHOTGUN("shotgun", "Shotgun", false, 17.0D, 17.0D, 14.0D, 14.0D, 2.8D);

        /**
         * Used as the pushed section name under weaponProfiles, so renaming it moves that
         * profile's keys in existing config files.
         */
        private final String configPath;
        private final String description;
        private final boolean rangedLaserProfile;
        private final double defaultAggroMinimum;
        private final double defaultAggroMaximum;
        private final double defaultPreferredMinimum;
        private final double defaultPreferredMaximum;
        private final double defaultMinimumAccuracy;

        WeaponProfile(String configPath, String description, boolean rangedLaserProfile,
                double defaultAggroMinimum, double defaultAggroMaximum, double defaultPreferredMinimum,
                double defaultPreferredMaximum, double defaultMinimumAccuracy) {
            this.configPath = configPath;
            this.description = description;
            this.rangedLaserProfile = rangedLaserProfile;
            this.defaultAggroMinimum = defaultAggroMinimum;
            this.defaultAggroMaximum = defaultAggroMaximum;
            this.defaultPreferredMinimum = defaultPreferredMinimum;
            this.defaultPreferredMaximum = defaultPreferredMaximum;
            this.defaultMinimumAccuracy = defaultMinimumAccuracy;
        }
    }

    /**
     * weaponProfile builds these with Math.min and Math.max, so each minimum is at most its
     * maximum even when the file has them swapped.
     */
    public record WeaponProfileValues(
            double minimumAggroRange,
            double maximumAggroRange,
            double minimumPreferredRange,
            double maximumPreferredRange,
            double minimumAccuracy) {
    }

    /**
     * Holds five setting slots per profile. Range bounds are 1 to 128 blocks and accuracy bounds
     * are 0 to 32. For non-laser profiles the maximum slots point to the minimum objects, and
     * weaponProfile and clearRuntimeValues rely on that aliasing through identity checks.
     */
    private static final class ProfileSettings {
        private final DoubleSetting aggroMinimum;
        private final DoubleSetting aggroMaximum;
        private final DoubleSetting preferredMinimum;
        private final DoubleSetting preferredMaximum;
        private final DoubleSetting minimumAccuracy;

        private ProfileSettings(WeaponProfile profile) {
            this.aggroMinimum = new DoubleSetting(profile.defaultAggroMinimum, 1.0D, 128.0D);
            this.aggroMaximum = profile.rangedLaserProfile
                    ? new DoubleSetting(profile.defaultAggroMaximum, 1.0D, 128.0D) : aggroMinimum;
            this.preferredMinimum = new DoubleSetting(profile.defaultPreferredMinimum, 1.0D, 128.0D);
            this.preferredMaximum = profile.rangedLaserProfile
                    ? new DoubleSetting(profile.defaultPreferredMaximum, 1.0D, 128.0D) : preferredMinimum;
            this.minimumAccuracy = new DoubleSetting(profile.defaultMinimumAccuracy, 0.0D, 32.0D);
        }

        private void clearRuntimeValues() {
            aggroMinimum.runtimeValue = null;
            // An aliased maximum is the same object already cleared on the line above, so it is
            // only cleared separately when it is distinct.
            if (aggroMaximum != aggroMinimum) {
                aggroMaximum.runtimeValue = null;
            }
            preferredMinimum.runtimeValue = null;
            if (preferredMaximum != preferredMinimum) {
                preferredMaximum.runtimeValue = null;
            }
            minimumAccuracy.runtimeValue = null;
        }
    }

    /**
     * Bundles a compiled default with the bounds used both when declaring the entry and when
     * clamping on read.
     */
    private static final class DoubleSetting {
        private final double defaultValue;
        private final double minimum;
        private final double maximum;
        /**
         * Written by define during registration and cleared by clearRuntimeValues on failure;
         * while null, read returns defaultValue.
         */
        private volatile Object runtimeValue;

        private DoubleSetting(double defaultValue, double minimum, double maximum) {
            this.defaultValue = defaultValue;
            this.minimum = minimum;
            this.maximum = maximum;
        }
    }
}
