package com.raltetec.common.statistics.rule;

import java.util.concurrent.TimeUnit;

/**
 * A period's value is the average of the values fed in it.
 */
public class AverageRule extends PassiveStatRule {
    private long sum;
    private long count;

    public AverageRule(RuleKeys keys, RuleCondition condition, int period, TimeUnit unit) {
        super(keys, condition, period, unit);
    }

    @Override
    protected void accumulate(long value) {
        sum += value;
        count++;
    }

    @Override
    protected long closePeriod() {
        long value = sum / count;
        sum = 0;
        count = 0;
        return value;
    }
}
