package com.raltetec.common.statistics.rule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * A rule evaluated only as values arrive, with no timer: a period starts with the first value
 * fed, and the first value fed after it has lasted its length closes it. A closed period whose
 * value meets the condition is one occurrence; at occurFreq occurrences the actions run and the
 * occurrences start over from zero.
 */
public abstract class PassiveStatRule {
    private final RuleKeys keys;
    private final RuleCondition condition;
    private final int period;
    private final TimeUnit unit;
    private final List<RuleAction> actions = new CopyOnWriteArrayList<RuleAction>();
    private volatile boolean enabled = true;
    private int occurFreq = 1;
    private int occurrences;
    private long periodStart = -1;

    protected PassiveStatRule(RuleKeys keys, RuleCondition condition, int period, TimeUnit unit) {
        this.keys = keys;
        this.condition = condition;
        this.period = period;
        this.unit = unit;
    }

    public void disable() {
        enabled = false;
    }

    public void setOccurFreq(int occurFreq) {
        this.occurFreq = occurFreq;
    }

    public void addAction(RuleAction action) {
        actions.add(action);
    }

    public void addValue(long value) {
        if (!enabled) {
            return;
        }
        long periodValue = 0;
        boolean fire = false;
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (periodStart < 0) {
                periodStart = now;
            } else if (now - periodStart >= unit.toMillis(period)) {
                periodValue = closePeriod();
                periodStart = now;
                if (condition.isMet(periodValue) && ++occurrences >= occurFreq) {
                    occurrences = 0;
                    fire = true;
                }
            }
            accumulate(value);
        }
        if (fire) {
            for (RuleAction action : actions) {
                action.execute(this, periodValue);
            }
        }
    }

    protected abstract void accumulate(long value);

    /**
     * Returns the value of the period that has ended and empties it for the next one.
     */
    protected abstract long closePeriod();

    @Override
    public String toString() {
        return getClass().getSimpleName() + " on " + keys + ": " + condition + " in " + period + " "
                + unit + ", " + occurFreq + " times";
    }
}
