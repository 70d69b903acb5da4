/*
 * Met only when a period's value is strictly less than the threshold; with threshold 100, a value
 * of 100 is not met.
 */
package com.raltetec.common.statistics.rule;

public class RuleConditionBelow implements RuleCondition {
    private final long threshold;

    public RuleConditionBelow(long threshold) {
        this.threshold = threshold;
    }

    @Override
    public boolean isMet(long value) {
        return value < threshold;
    }

    @Override
    public String toString() {
        return "below " + threshold;
    }
}
