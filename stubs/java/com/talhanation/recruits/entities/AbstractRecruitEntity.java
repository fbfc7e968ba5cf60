/*
 * Stand-in for Villager Recruits' AbstractRecruitEntity (not the real class): the inventory, XP level and the orders
 * a player gives through Recruits' command screen, and Recruits' periodic target search.
 */
package com.talhanation.recruits.entities;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractRecruitEntity extends Mob {
    private final SimpleContainer inventory = new SimpleContainer(18);
    private int xpLevel = 1;
    private boolean shouldRanged = true;
    private boolean shouldHoldPos;
    private Vec3 holdPos;
    private boolean shouldStrategicFire;
    private BlockPos strategicFirePos;
    private int targetSearchCooldown;

    protected AbstractRecruitEntity(Level level) {
        super(level);
        eyeHeight = 1.74F;
        bbHeight = 1.95F;
    }

    public SimpleContainer getInventory() {
        return inventory;
    }

    public int getXpLevel() {
        return xpLevel;
    }

    public void setXpLevel(int xpLevel) {
        this.xpLevel = xpLevel;
    }

    public boolean getShouldRanged() {
        return shouldRanged;
    }

    public void setShouldRanged(boolean shouldRanged) {
        this.shouldRanged = shouldRanged;
    }

    public boolean getShouldHoldPos() {
        return shouldHoldPos;
    }

    public Vec3 getHoldPos() {
        return holdPos;
    }

    public void setHoldPos(Vec3 holdPos) {
        this.shouldHoldPos = holdPos != null;
        this.holdPos = holdPos;
    }

    public boolean getShouldStrategicFire() {
        return shouldStrategicFire;
    }

    public BlockPos getStrategicFirePos() {
        return strategicFirePos;
    }

    public void setStrategicFirePos(BlockPos strategicFirePos) {
        this.shouldStrategicFire = strategicFirePos != null;
        this.strategicFirePos = strategicFirePos;
    }

    public int getTargetSearchInterval() {
        return 40;
    }

    /** Recruits' target search: the living non-recruit mobs within follow range, nearest first. */
    public void searchForTargetsSync() {
        double range = m_21051_(Attributes.f_22277_).m_22115_();
        List<LivingEntity> targets = m_9236_().getEntities().stream()
                .filter(entity -> entity instanceof Mob && !(entity instanceof AbstractRecruitEntity) && !entity.m_213877_())
                .map(entity -> (LivingEntity) entity)
                .filter(entity -> m_20280_(entity) <= range * range)
                .sorted(Comparator.comparingDouble(this::m_20280_))
                .toList();
        if (!targets.isEmpty()) {
            m_6710_(targets.get(0));
        }
    }

    /** Called when the recruit reaches its upkeep chest; Recruits' own food and gear re-equip is not part of this stand-in. */
    public void upkeepReequip(Container container) {
    }

    @Override
    public void tick() {
        if (--targetSearchCooldown <= 0) {
            searchForTargetsSync();
            targetSearchCooldown = getTargetSearchInterval();
        }
        super.tick();
    }
}
