/* Stand-in for Scorched Guns' mod class (not the real one): gives a gun-holding mob the gun attack goal as it joins. */
package top.ribs.scguns;

import net.minecraft.world.entity.Mob;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import top.ribs.scguns.entity.ai.GunAttackGoal;
import top.ribs.scguns.item.GunItem;

@Mod("scguns")
public class ScorchedGuns {
    public ScorchedGuns() {
        MinecraftForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof Mob mob && !event.getLevel().m_5776_()
                && mob.m_21205_().m_41720_() instanceof GunItem) {
            mob.f_21345_.addGoal(2, new GunAttackGoal(mob, 16.0D));
        }
    }
}
