/*
 * Stand-in for Minecraft's Mob (not the real class), under SRG names: a target, goals, navigation, strafing and
 * sensing. Each server tick its goals run, then it moves by its navigation or strafing step.
 */
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Mob extends LivingEntity {
    public final GoalSelector f_21345_ = new GoalSelector(); // goalSelector
    private final PathNavigation navigation = new PathNavigation(this);
    private final MoveControl moveControl = new MoveControl(this);
    private final Sensing sensing = new Sensing(this);
    private LivingEntity target;

    public Mob(Level level) {
        super(level);
        registerAttribute(Attributes.f_22277_, 16.0D);
    }

    public LivingEntity m_5448_() { // getTarget
        return target;
    }

    public void m_6710_(LivingEntity target) { // setTarget
        this.target = target;
    }

    public Sensing m_21574_() { // getSensing
        return sensing;
    }

    public PathNavigation m_21573_() { // getNavigation
        return navigation;
    }

    public MoveControl m_21566_() { // getMoveControl
        return moveControl;
    }

    @Override
    public void tick() {
        rememberPreviousState();
        f_21345_.tick();
        Vec3 step = navigation.tick();
        Vec3 strafe = moveControl.tick();
        setDeltaMovement(step != null ? step : strafe != null ? strafe : Vec3.ZERO);
        move();
    }
}
