/* Stand-in for the Mixin service bootstrap of Forge's ModLauncher (not the real one): names the host's service. */
package mixinhost;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public final class MixinHostBootstrap implements IMixinServiceBootstrap {
    @Override
    public String getName() {
        return "StandInHost";
    }

    @Override
    public String getServiceClassName() {
        return MixinHostService.class.getName();
    }

    @Override
    public void bootstrap() {
    }
}
