/*
 * Unit test for ThresholdTrigger: a counting action is attached, and check is fed a sequence of
 * values.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.actions.TriggerAction;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ThresholdTriggerTest {
    /**
     * An action that only counts its executions, so a test can read how often the trigger fired.
     */
    static class Count extends TriggerAction {
        int executions;

        public void execute() {
            executions++;
        }
    }

    /**
     * Adds a fresh counter to the trigger's actions and feeds the values in order.
     */
    private static Count check(ThresholdTrigger trigger, int... values) {
        Count count = new Count();
        trigger.getActions().add(count);
        for (int value : values) {
            trigger.check(value);
        }
        return count;
    }

    @Test
    void firesOncePerIntervalWhenTheValuePassesTheThreshold() {
        // unmeasured (-1) and not passed (40) values do not fire; within the interval only once
        assertEquals(1, check(new ThresholdTrigger(ThresholdTrigger.CONDITION_ABOVE, 40, 60000), -1, 40, 41, 90).executions);
        // Interval 0, below 20: 19 and 0 fire, while 30 and 20 do not, giving 2.
        assertEquals(2, check(new ThresholdTrigger(ThresholdTrigger.CONDITION_BELOW, 20, 0), -1, 30, 19, 20, 0).executions);
    }
}
