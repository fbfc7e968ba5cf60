/* Stand-in for Minecraft's LivingEntity (not the real class), under SRG names: body and head yaw, held item, attributes. */
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    public float f_20883_; // yBodyRot
    public float f_20884_; // yBodyRotO
    public float f_20885_; // yHeadRot
    public float f_20886_; // yHeadRotO
    /**
     * Only a main-hand stack is kept. Minecraft's LivingEntity also has an off-hand item and
     * armour slots.
     */
    private ItemStack mainHand = ItemStack.EMPTY;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();

    public LivingEntity(Level level) {
        super(level);
    }

    public ItemStack m_21205_() { // getMainHandItem
        return mainHand;
    }

    public void setMainHandItem(ItemStack stack) {
        mainHand = stack;
    }

    public HumanoidArm m_5737_() { // getMainArm
        return mainArm;
    }

    public void setMainArm(HumanoidArm arm) {
        mainArm = arm;
    }

    public AttributeInstance m_21051_(Attribute attribute) { // getAttribute
        return attributes.get(attribute);
    }

    protected void registerAttribute(Attribute attribute, double baseValue) {
        AttributeInstance instance = new AttributeInstance();
        instance.m_22100_(baseValue);
        attributes.put(attribute, instance);
    }

    @Override
    protected void rememberPreviousState() {
        super.rememberPreviousState();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
    }

    @Override
    public void syncFrom(Entity server) {
        super.syncFrom(server);
        LivingEntity living = (LivingEntity) server;
        f_20883_ = living.f_20883_;
        f_20884_ = living.f_20884_;
        f_20885_ = living.f_20885_;
        f_20886_ = living.f_20886_;
        mainHand = living.mainHand;
        mainArm = living.mainArm;
    }
}
