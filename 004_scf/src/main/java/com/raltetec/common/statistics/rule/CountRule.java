package com.raltetec.common.statistics.rule;

import java.util.concurrent.TimeUnit;

/**
 * A period's value is the number of values fed in it.
 */
public class CountRule extends PassiveStatRule {
    private long count;

    public CountRule(RuleKeys keys, RuleCondition condition, int period, TimeUnit unit) {
        super(keys, condition, period, unit);
    }

    @Override
    protected void accumulate(long value) {
        count++;
    }

    @Override
    protected long closePeriod() {
        long value = count;
        count = 0;
        return value;
    }
}
