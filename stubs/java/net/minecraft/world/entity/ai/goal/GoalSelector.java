/* Stand-in for Minecraft's GoalSelector (not the real class): each tick a goal that can be used is ticked. */
package net.minecraft.world.entity.ai.goal;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();

    public void addGoal(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    public Set<WrappedGoal> m_148105_() { // getAvailableGoals
        return availableGoals;
    }

    public void tick() {
        List<WrappedGoal> goals = availableGoals.stream().sorted(Comparator.comparingInt(WrappedGoal::getPriority)).toList();
        for (WrappedGoal wrapped : goals) {
            if (wrapped.m_26015_().m_8036_()) {
                wrapped.m_26015_().m_8037_();
            }
        }
    }
}
