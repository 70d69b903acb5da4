/*
 * Met only when a period's value is strictly greater than the threshold; with threshold 100, a
 * value of 100 is not met.
 */
package com.raltetec.common.statistics.rule;

public class RuleConditionAbove implements RuleCondition {
    private final long threshold;

    public RuleConditionAbove(long threshold) {
        this.threshold = threshold;
    }

    @Override
    public boolean isMet(long value) {
        return value > threshold;
    }

    @Override
    public String toString() {
        return "above " + threshold;
    }
}
