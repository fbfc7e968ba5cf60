/*
 * The example: plays Forge and Minecraft for the mod. It constructs the mods by their @Mod classes, loads the world
 * folder given as its argument (with its serverconfig; a new world gets Recruits' finite ammunition turned on),
 * spawns a rifle recruit and a heavy laser recruit with ammunition and two hostile mobs, one behind a wall, ticks the
 * server for five seconds, draws a client frame, sends the rifleman to its upkeep chest and prints what happened.
 */
package dev.quavador.recruitsscgunscompat.example;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.joml.Vector3f;

import com.mojang.blaze3d.vertex.PoseStack;
import com.talhanation.recruits.entities.CrossBowmanEntity;

import dev.quavador.recruitsscgunscompat.RecruitsScgunsCompat;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.MultiBufferSource.BufferSource.Vertex;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModLoader;
import top.ribs.scguns.client.render.entity.BeamRenderer;
import top.ribs.scguns.common.Gun;
import top.ribs.scguns.entity.ai.GunAttackGoal;
import top.ribs.scguns.item.GunItem;
import top.ribs.scguns.network.PacketHandler;
import top.ribs.scguns.network.message.S2CMessageBeamUpdate;
import top.ribs.scguns.network.message.S2CMessageBulletTrail;
import top.ribs.scguns.network.message.S2CMessageStopBeam;

public final class ExampleHost {
    private ExampleHost() {
    }

    public static void main(String[] args) throws Exception {
        Path worldDir = Path.of(args.length > 0 ? args[0] : "target/example-world");
        Path recruitsConfig = worldDir.resolve("serverconfig").resolve("recruits-server.toml");
        if (!Files.exists(recruitsConfig)) {
            Files.createDirectories(recruitsConfig.getParent());
            Files.writeString(recruitsConfig, "RangedRecruitsNeedArrowsToShoot = true\n");
        }
        ModLoader.loadMods("com.talhanation.recruits.Main", "top.ribs.scguns.ScorchedGuns",
                RecruitsScgunsCompat.class.getName());
        Minecraft client = new Minecraft();
        MinecraftServer server = new MinecraftServer(worldDir, client);
        Level level = server.overworld();
        Player watcher = new Player(level);
        watcher.setPos(0, 0, -4);
        level.addFreshEntity(watcher);

        Item rifleRound = new Item("scguns:rifle_round");
        ItemStack rifle = gunStack("scguns:m1_garand", new Gun("rifle", "scguns:semi_auto", "scguns:two_handed",
                0.0D, 8, 30, 8, 4.0D, rifleRound));
        CrossBowmanEntity rifleman = new CrossBowmanEntity(level);
        rifleman.setMainHandItem(rifle);
        rifleman.getInventory().setItem(0, new ItemStack(rifleRound, 24));
        level.addFreshEntity(rifleman);
        Item energyCell = new Item("scguns:energy_cell");
        ItemStack laser = gunStack("scguns:heavy_laser", new Gun("laser", "scguns:beam", "scguns:mini_gun",
                48.0D, 5, 30, 20, 8.0D, energyCell));
        CrossBowmanEntity laserman = new CrossBowmanEntity(level);
        laserman.setPos(3, 0, 0);
        laserman.setMainHandItem(laser);
        laserman.getInventory().setItem(0, new ItemStack(energyCell, 40));
        level.addFreshEntity(laserman);

        level.setSolidBlock(new BlockPos(0, 1, 5));
        Mob hidden = mob(level, 0, 10);
        Mob visible = mob(level, 8, 10);

        int reloads = 0;
        for (int tick = 0; tick < 100; tick++) {
            boolean empty = rifle.m_41783_().m_128451_("AmmoCount") == 0;
            server.tickServer();
            if (empty && rifle.m_41783_().m_128451_("AmmoCount") > 0) {
                reloads++;
            }
        }

        GunAttackGoal goal = gunGoal(rifleman);
        System.out.println();
        System.out.println("== After 5 seconds (world " + worldDir.toAbsolutePath() + ")");
        System.out.println("rifleman target: " + (rifleman.m_5448_() == visible ? "the visible mob at (8, 10)"
                : rifleman.m_5448_() == hidden ? "the mob behind the wall at (0, 10)" : "none"));
        System.out.println("rifleman follow range: " + rifleman.m_21051_(Attributes.f_22277_).m_22115_());
        System.out.println("gun goal: accuracyModifier=" + read(goal, "accuracyModifier") + " idealRange="
                + read(goal, "idealRange") + " minRange=" + read(goal, "minRange") + " attackRadiusSqr="
                + read(goal, "attackRadiusSqr"));
        System.out.println("rifleman shots fired: " + PacketHandler.getPlayChannel().delivered().stream()
                .filter(message -> message instanceof S2CMessageBulletTrail trail
                        && trail.shooterId().equals(rifleman.m_20148_())).count());
        int reserve = rifleman.getInventory().m_8020_(0).m_41613_();
        System.out.println("rifleman reloads: " + reloads + ", rounds taken from its inventory: " + (24 - reserve)
                + ", magazine: " + rifle.m_41783_().m_128451_("AmmoCount") + ", rounds in inventory: " + reserve);
        System.out.println("laserman beam updates sent: " + PacketHandler.getPlayChannel().delivered().stream()
                .filter(message -> message instanceof S2CMessageBeamUpdate update
                        && update.shooterId().equals(laserman.m_20148_())).count()
                + ", beam stops sent: " + PacketHandler.getPlayChannel().delivered().stream()
                .filter(message -> message instanceof S2CMessageStopBeam stop
                        && stop.shooterId().equals(laserman.m_20148_())).count()
                + ", bullet trails sent: " + PacketHandler.getPlayChannel().delivered().stream()
                .filter(message -> message instanceof S2CMessageBulletTrail trail
                        && trail.shooterId().equals(laserman.m_20148_())).count()
                + ", magazine: " + laser.m_41783_().m_128451_("AmmoCount"));

        MultiBufferSource.BufferSource frame = client.renderFrame(1.0F);
        List<Vertex> beam = frame.vertices(BeamRenderer.BEAM_TEXTURE);
        if (beam.size() == 4) {
            System.out.println("client frame: laserman beam from " + middle(beam.get(0), beam.get(1)) + " to "
                    + middle(beam.get(2), beam.get(3)) + ", width "
                    + String.format(Locale.ROOT, "%.3f", beam.get(0).position().distance(beam.get(1).position())));
        } else {
            System.out.println("client frame: no recruit beam drawn");
        }
        LivingEntity heavy = (LivingEntity) client.level.copyOf(laserman);
        client.humanoidRenderer.m_7392_(heavy, heavy.m_146908_(), 1.0F, new PoseStack(),
                new MultiBufferSource.BufferSource(), 0xF000F0);
        System.out.println("heavy laserman arms (degrees): right " + angles(client.humanoidRenderer.getModel().f_102811_)
                + ", left " + angles(client.humanoidRenderer.getModel().f_102812_));

        SimpleContainer upkeepChest = new SimpleContainer(9);
        upkeepChest.setItem(0, new ItemStack(rifleRound, 64));
        rifleman.upkeepReequip(upkeepChest);
        System.out.println("after upkeep: rifleman rounds in inventory: " + rifleman.getInventory().m_8020_(0).m_41613_()
                + ", left in the chest: " + upkeepChest.m_8020_(0).m_41613_());
    }

    private static String middle(Vertex first, Vertex second) {
        Vector3f middle = first.position().add(second.position(), new Vector3f()).mul(0.5F);
        return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", middle.x, middle.y, middle.z);
    }

    private static String angles(ModelPart arm) {
        return String.format(Locale.ROOT, "(%.0f, %.0f, %.0f)", Math.toDegrees(arm.f_104203_),
                Math.toDegrees(arm.f_104204_), Math.toDegrees(arm.f_104205_));
    }

    private static ItemStack gunStack(String id, Gun gun) {
        ItemStack stack = new ItemStack(new GunItem(id, gun), 1);
        stack.m_41783_().m_128405_("AmmoCount", gun.getReloads().getMaxAmmo());
        return stack;
    }

    private static Mob mob(Level level, double x, double z) {
        Mob mob = new Mob(level);
        mob.setPos(x, 0, z);
        level.addFreshEntity(mob);
        return mob;
    }

    private static GunAttackGoal gunGoal(Mob mob) {
        for (WrappedGoal wrapped : mob.f_21345_.m_148105_()) {
            if (wrapped.m_26015_() instanceof GunAttackGoal goal) {
                return goal;
            }
        }
        throw new IllegalStateException("Scorched Guns gave the recruit no gun goal");
    }

    private static Object read(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
