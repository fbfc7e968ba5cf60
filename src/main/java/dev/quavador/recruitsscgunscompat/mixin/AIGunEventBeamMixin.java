/*
 * Brackets the gun mod's AI performGunAttack so recruit beam handling can run around one attack.
 * At the head, beginAttack receives the mob, target, held item and gun. During the body, the first
 * network send is redirected and dropped when the bridge asks for suppression. At return,
 * endAttack runs. The suppression check therefore always falls between the begin and end calls of
 * the same attack. If the method throws, the RETURN injection is skipped and endAttack does not
 * run.
 */
package dev.quavador.recruitsscgunscompat.mixin;

import com.mrcrayfish.framework.api.network.FrameworkNetwork;
import com.mrcrayfish.framework.api.network.LevelLocation;
import com.mrcrayfish.framework.network.message.IMessage;

import dev.quavador.recruitsscgunscompat.RecruitBeamBridge;

import java.util.function.Supplier;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import top.ribs.scguns.common.Gun;

@Mixin(targets = "top.ribs.scguns.entity.ai.AIGunEvent", remap = false)
public abstract class AIGunEventBeamMixin {
    @Inject(method = "performGunAttack", at = @At("HEAD"), remap = false)
    private static void recruitsscgunscompat$beginRecruitBeam(Mob mob,
                                                            LivingEntity target,
                                                            ItemStack heldItem,
                                                            Gun modifiedGun,
                                                            float range,
                                                            CallbackInfo ci) {
        RecruitBeamBridge.beginAttack(mob, target, heldItem, modifiedGun);
    }

    /**
     * ordinal 0 redirects only the first sendToNearbyPlayers call in performGunAttack; any later
     * sends in that method go out unchanged.
     */
    @Redirect(
            method = "performGunAttack",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mrcrayfish/framework/api/network/FrameworkNetwork;sendToNearbyPlayers(Ljava/util/function/Supplier;Lcom/mrcrayfish/framework/network/message/IMessage;)V",
                    ordinal = 0
            ),
            remap = false
    )
    private static void recruitsscgunscompat$suppressPlaceholderLaserTrail(FrameworkNetwork network,
                                                                          Supplier<LevelLocation> location,
                                                                          IMessage message) {
        // When not suppressed, the original network, location and message are passed through as
        // is, so behaviour matches the unmodified call.
        if (!RecruitBeamBridge.shouldSuppressCurrentBulletTrail()) {
            network.sendToNearbyPlayers(location, message);
        }
    }

    /**
     * RETURN injections run before each return in the method body, so every normal exit path
     * reaches endAttack.
     */
    @Inject(method = "performGunAttack", at = @At("RETURN"), remap = false)
    private static void recruitsscgunscompat$endRecruitBeam(Mob mob,
                                                           LivingEntity target,
                                                           ItemStack heldItem,
                                                           Gun modifiedGun,
                                                           float range,
                                                           CallbackInfo ci) {
        RecruitBeamBridge.endAttack();
    }
}
