/*
 * Adjusts recruit targeting in two places. Every List.get call in searchForTargetsSync goes
 * through the targeting bridge, which may return a different element than the one asked for. The
 * value returned by getTargetSearchInterval is handed to the bridge and replaced with the bridge's
 * result.
 */
package dev.quavador.recruitsscgunscompat.mixin;

import dev.quavador.recruitsscgunscompat.RecruitGunTargetingBridge;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.talhanation.recruits.entities.AbstractRecruitEntity", remap = false)
public abstract class RecruitTargetingMixin {
    /**
     * Every List.get(int) call in searchForTargetsSync is redirected, and the bridge receives the
     * list and the requested index.
     */
    @Redirect(method = "searchForTargetsSync",
            at = @At(value = "INVOKE", target = "Ljava/util/List;get(I)Ljava/lang/Object;"),
            remap = false)
    private Object recruitsscgunscompat$preferVisibleCloseTarget(List<?> list, int index) {
        return RecruitGunTargetingBridge.choosePreferredTarget(this, list, index);
    }

    @Inject(method = "getTargetSearchInterval", at = @At("RETURN"), cancellable = true, remap = false)
    private void recruitsscgunscompat$recheckNearbyThreats(CallbackInfoReturnable<Integer> cir) {
        int nativeInterval = cir.getReturnValue();
        int adjusted = RecruitGunTargetingBridge.adjustSearchInterval(this, nativeInterval);
        // The return value is overwritten only on change. For example, if the native interval is
        // 20 and the bridge also returns 20, the original result stands.
        if (adjusted != nativeInterval) {
            cir.setReturnValue(adjusted);
        }
    }
}
