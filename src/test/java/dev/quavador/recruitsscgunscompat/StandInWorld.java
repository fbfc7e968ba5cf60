package dev.quavador.recruitsscgunscompat;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.talhanation.recruits.entities.CrossBowmanEntity;
import com.mrcrayfish.framework.network.message.IMessage;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModLoader;
import top.ribs.scguns.client.handler.BeamHandler;
import top.ribs.scguns.common.Gun;
import top.ribs.scguns.entity.ai.GunAttackGoal;
import top.ribs.scguns.item.GunItem;
import top.ribs.scguns.network.PacketHandler;
import top.ribs.scguns.network.message.S2CMessageBulletTrail;

/** A world of the stand-in host with Recruits, Scorched Guns and this mod loaded, as Forge starts them. */
final class StandInWorld {
    /**
     * The ammunition item of every gun built by gun(), so matching rounds in tests are stacks of
     * this item.
     */
    static final Item ROUND = new Item("scguns:rifle_round");

    static {
        // Runs once when this class is first used, so all three mods are loaded before any world
        // is created.
        ModLoader.loadMods("com.talhanation.recruits.Main", "top.ribs.scguns.ScorchedGuns",
                RecruitsScgunsCompat.class.getName());
    }

    final Minecraft client = new Minecraft();
    final MinecraftServer server;
    final Level level;

    /** Loads a new world whose serverconfig holds the given Recruits and compat settings (null: none). */
    StandInWorld(String recruitsConfig, String compatConfig) throws IOException {
        // Each world gets its own temporary folder, and the config files go in its serverconfig
        // directory.
        Path serverConfig = Files.createTempDirectory("world").resolve("serverconfig");
        Files.createDirectories(serverConfig);
        if (recruitsConfig != null) {
            Files.writeString(serverConfig.resolve("recruits-server.toml"), recruitsConfig);
        }
        if (compatConfig != null) {
            Files.writeString(serverConfig.resolve(CompatServerConfig.FILE_NAME), compatConfig);
        }
        // activeBeams is static, so it is cleared here to keep beams from an earlier world out of
        // this one.
        BeamHandler.activeBeams.clear();
        // The server is given the world folder, the parent of serverconfig, where it looks for the
        // config files.
        server = new MinecraftServer(serverConfig.getParent(), client);
        level = server.overworld();
        Player player = new Player(level);
        level.addFreshEntity(player);
    }

    StandInWorld() throws IOException {
        this(null, null);
    }

    static ItemStack gun(String weaponType, String fireMode, String grip, double beamDistance, int maxAmmo) {
        Gun gun = new Gun(weaponType, fireMode, grip, beamDistance, 2, 10, maxAmmo, 4.0D, ROUND);
        ItemStack stack = new ItemStack(new GunItem("scguns:" + weaponType, gun), 1);
        // The magazine tag is set to maxAmmo, so every new gun starts full.
        stack.m_41783_().m_128405_("AmmoCount", maxAmmo);
        return stack;
    }

    /**
     * A semi-auto two-handed gun with no beam and a 20-round magazine, the default weapon in most
     * tests.
     */
    static ItemStack rifle() {
        return gun("rifle", "scguns:semi_auto", "scguns:two_handed", 0.0D, 20);
    }

    CrossBowmanEntity recruit(ItemStack held, double x, double z) {
        CrossBowmanEntity recruit = new CrossBowmanEntity(level);
        recruit.setPos(x, 0.0D, z);
        recruit.setMainHandItem(held);
        level.addFreshEntity(recruit);
        return recruit;
    }

    Mob mob(double x, double z) {
        Mob mob = new Mob(level);
        mob.setPos(x, 0.0D, z);
        level.addFreshEntity(mob);
        return mob;
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
        }
    }

    /**
     * Messages from every world built in the run may be here, so callers filter by shooter.
     */
    static List<IMessage> sent() {
        return PacketHandler.getPlayChannel().delivered();
    }

    static long shotsBy(Mob shooter) {
        // Counts bullet trails whose shooterId equals the shooter's m_20148_ value; beam shots
        // send no trail and are not counted.
        return sent().stream().filter(message -> message instanceof S2CMessageBulletTrail trail
                && trail.shooterId().equals(shooter.m_20148_())).count();
    }

    static GunAttackGoal goal(Mob mob) {
        // Returns the first GunAttackGoal among the mob's wrapped goals, and fails the test if
        // there is none.
        for (WrappedGoal wrapped : mob.f_21345_.m_148105_()) {
            if (wrapped.m_26015_() instanceof GunAttackGoal goal) {
                return goal;
            }
        }
        throw new AssertionError("no gun goal");
    }

    static double followRange(Mob mob) {
        return mob.m_21051_(Attributes.f_22277_).m_22115_();
    }

    /** A rifle recruit that ticked once, aiming at a mob when asked, in a world that is then dropped. */
    static WeakReference<CrossBowmanEntity> recruitOfAGoneWorld(boolean aiming) throws IOException {
        // The world is a local, so after the return only the weak reference points at the recruit
        // unless something the world left behind still holds it.
        StandInWorld world = new StandInWorld();
        CrossBowmanEntity recruit = world.recruit(rifle(), 0, 0);
        if (aiming) {
            recruit.m_6710_(world.mob(0, 10));
        }
        world.tick(1);
        return new WeakReference<>(recruit);
    }

    /** True once the garbage collector has cleared the reference, that is, nothing holds its object any more. */
    static boolean letGo(WeakReference<?> reference) throws InterruptedException {
        // Requests a collection up to 50 times, 10 ms apart, for about half a second at most
        // before giving up.
        for (int i = 0; i < 50 && reference.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        return reference.get() == null;
    }

    static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the runtime class, so a field declared in a superclass
        // throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
