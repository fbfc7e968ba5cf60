/*
 * Puts the gun mod's GunAttackGoal under recruit command, accuracy and ammo rules. The start check
 * m_8036_ can be forced off or on. Each m_8037_ tick is bracketed by beginStrategicTick and
 * endStrategicTick. Inside the tick, the reload count, path moves, navigation stops and strafing
 * all pass through the bridges. A shot may be cancelled until aim is ready. Rotation is either
 * replaced by strategic rotation or refined after the native smoothing.
 */
package dev.quavador.recruitsscgunscompat.mixin;

import dev.quavador.recruitsscgunscompat.RecruitGunAccuracyBridge;
import dev.quavador.recruitsscgunscompat.RecruitGunAiBridge;
import dev.quavador.recruitsscgunscompat.RecruitGunAmmoBridge;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import top.ribs.scguns.common.Gun;

@Mixin(targets = "top.ribs.scguns.entity.ai.GunAttackGoal", remap = false)
public abstract class GunAttackGoalCommandMixin {
    /**
     * Blocking is checked first, so when both block and force would hold, the goal reports false.
     */
    @Inject(method = "m_8036_", at = @At("HEAD"), cancellable = true, remap = false)
    private void recruitsscgunscompat$canUse(CallbackInfoReturnable<Boolean> cir) {
        if (RecruitGunAiBridge.shouldBlockGunGoal(this)) {
            cir.setReturnValue(false);
        } else if (RecruitGunAiBridge.shouldForceGunGoalForStrategicFire(this)) {
            cir.setReturnValue(true);
        }
    }

    /**
     * A cancelled tick exits before the RETURN injection below. This keeps beginStrategicTick and
     * endStrategicTick paired: end only runs for ticks where begin ran.
     */
    @Inject(method = "m_8037_", at = @At("HEAD"), cancellable = true, remap = false)
    private void recruitsscgunscompat$beforeTick(CallbackInfo ci) {
        if (RecruitGunAiBridge.shouldBlockGunGoal(this)) {
            ci.cancel();
            return;
        }
        RecruitGunAiBridge.beginStrategicTick(this);
    }

    @Inject(method = "m_8037_", at = @At("RETURN"), remap = false)
    private void recruitsscgunscompat$afterTick(CallbackInfo ci) {
        RecruitGunAiBridge.endStrategicTick(this);
    }

    /**
     * Cancelling at HEAD drops this shoot call entirely.
     */
    @Inject(method = "shoot(Lnet/minecraft/world/entity/LivingEntity;Ltop/ribs/scguns/common/Gun;)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void recruitsscgunscompat$waitForRenderedAim(LivingEntity target, Gun gun, CallbackInfo ci) {
        if (RecruitGunAccuracyBridge.delayShotUntilAimed(this, target)) {
            ci.cancel();
        }
    }

    @Inject(method = "updateSmoothRotation", at = @At("HEAD"), cancellable = true, remap = false)
    private void recruitsscgunscompat$strategicRotation(LivingEntity target, CallbackInfo ci) {
        // When strategic rotation applies, cancelling skips both the native smoothing and the TAIL
        // hook below, so only the strategic aim lock is recorded.
        if (RecruitGunAiBridge.applyStrategicRotation(this)) {
            RecruitGunAccuracyBridge.recordStrategicAimLock(this);
            ci.cancel();
        }
    }

    @Inject(method = "updateSmoothRotation", at = @At("TAIL"), remap = false)
    private void recruitsscgunscompat$improvedAim(LivingEntity target, CallbackInfo ci) {
        // This runs after the native smoothing, so the lead is applied on top of it, and the aim
        // lock is recorded after the lead is applied.
        RecruitGunAccuracyBridge.applyLeadingAim(this, target);
        RecruitGunAccuracyBridge.recordAimLock(this, target);
    }

    /**
     * With no ordinal, every CompoundTag m_128405_ call in the tick is redirected whatever its
     * key. The key is passed so the bridge can tell the writes apart.
     */
    @Redirect(method = "m_8037_",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/nbt/CompoundTag;m_128405_(Ljava/lang/String;I)V"),
            remap = false)
    private void recruitsscgunscompat$finiteAmmoReload(CompoundTag tag, String key, int amount) {
        tag.m_128405_(key, RecruitGunAmmoBridge.resolveNativeReloadAmount(this, key, amount));
    }

    @Redirect(method = "m_8037_",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/navigation/PathNavigation;m_26519_(DDDD)Z"),
            remap = false)
    private boolean recruitsscgunscompat$coordinateMove(PathNavigation navigation, double x, double y, double z, double speed) {
        // Returning false reports that no path was started when movement is suppressed.
        return RecruitGunAiBridge.shouldSuppressGunMovement(this) ? false : navigation.m_26519_(x, y, z, speed);
    }

    @Redirect(method = "m_8037_",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/navigation/PathNavigation;m_5624_(Lnet/minecraft/world/entity/Entity;D)Z"),
            remap = false)
    private boolean recruitsscgunscompat$entityMove(PathNavigation navigation, Entity entity, double speed) {
        return RecruitGunAiBridge.shouldSuppressGunMovement(this) ? false : navigation.m_5624_(entity, speed);
    }

    @Redirect(method = "m_8037_",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/navigation/PathNavigation;m_26573_()V"),
            remap = false)
    private void recruitsscgunscompat$navigationStop(PathNavigation navigation) {
        // Skipping the stop as well as the moves means a suppressed goal leaves the navigation
        // state as it found it.
        if (!RecruitGunAiBridge.shouldSuppressGunMovement(this)) {
            navigation.m_26573_();
        }
    }

    @Redirect(method = "m_8037_",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/control/MoveControl;m_24988_(FF)V"),
            remap = false)
    private void recruitsscgunscompat$strafe(MoveControl moveControl, float forward, float strafe) {
        if (!RecruitGunAiBridge.shouldSuppressGunMovement(this)) {
            moveControl.m_24988_(forward, strafe);
        }
    }
}
