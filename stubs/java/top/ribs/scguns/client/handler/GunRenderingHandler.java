/*
 * Stand-in for Scorched Guns' GunRenderingHandler (not the real class): of a held gun it draws only the muzzle flash,
 * a square at the muzzle (the model's flash position) spanning the shooter's right-hand direction by its body yaw.
 */
package top.ribs.scguns.client.handler;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import top.ribs.scguns.client.util.PropertyHelper;
import top.ribs.scguns.common.Gun;
import top.ribs.scguns.item.GunItem;

public class GunRenderingHandler {
    public static final ResourceLocation MUZZLE_FLASH_TEXTURE =
            new ResourceLocation("scguns:textures/effect/muzzle_flash.png");
    private static final float FLASH_HALF_SIZE = 0.25F;
    private static final GunRenderingHandler INSTANCE = new GunRenderingHandler();

    public static GunRenderingHandler get() {
        return INSTANCE;
    }

    public void renderWeapon(LivingEntity entity, ItemStack stack, ItemDisplayContext context, PoseStack poseStack,
                             MultiBufferSource buffer, int light) {
        renderMuzzleFlash(entity, poseStack, buffer, stack, context, 1.0F);
    }

    private void renderMuzzleFlash(LivingEntity entity, PoseStack poseStack, MultiBufferSource buffer,
                                   ItemStack weapon, ItemDisplayContext context, float partialTicks) {
        Gun modifiedGun = ((GunItem) weapon.m_41720_()).getModifiedGun(weapon);
        Vec3 origin = PropertyHelper.getModelOrigin(weapon, PropertyHelper.GUN_DEFAULT_ORIGIN);
        Vec3 flash = PropertyHelper.getMuzzleFlashPosition(weapon, modifiedGun);
        poseStack.m_85836_();
        poseStack.m_85837_((flash.f_82479_ - origin.f_82479_) / 16.0D, (flash.f_82480_ - origin.f_82480_) / 16.0D,
                (flash.f_82481_ - origin.f_82481_) / 16.0D);
        drawMuzzleFlash(weapon, modifiedGun, 0.0F, false, poseStack, buffer, partialTicks, MUZZLE_FLASH_TEXTURE, entity);
        poseStack.m_85849_();
    }

    private void drawMuzzleFlash(ItemStack weapon, Gun modifiedGun, float random, boolean flip, PoseStack poseStack,
                                 MultiBufferSource buffer, float partialTicks, ResourceLocation texture,
                                 LivingEntity entity) {
        Vector3f centre = poseStack.m_85850_().m_252922_().transformPosition(0.0F, 0.0F, 0.0F, new Vector3f());
        double yaw = Math.toRadians(entity.f_20883_);
        float rightX = (float) -Math.cos(yaw) * FLASH_HALF_SIZE;
        float rightZ = (float) -Math.sin(yaw) * FLASH_HALF_SIZE;
        Matrix4f world = new Matrix4f();
        buffer.vertex(texture, world, centre.x - rightX, centre.y - FLASH_HALF_SIZE, centre.z - rightZ);
        buffer.vertex(texture, world, centre.x + rightX, centre.y - FLASH_HALF_SIZE, centre.z + rightZ);
        buffer.vertex(texture, world, centre.x + rightX, centre.y + FLASH_HALF_SIZE, centre.z + rightZ);
        buffer.vertex(texture, world, centre.x - rightX, centre.y + FLASH_HALF_SIZE, centre.z - rightZ);
    }
}
