package com.raltetec.common.statistics.rule.alert;

import com.raltetec.common.statistics.rule.PassiveStatRule;
import com.raltetec.common.statistics.rule.RuleAction;

/**
 * Sends an alert naming the rule and the value of its last period through the notifier.
 */
public class RuleAlert implements RuleAction {
    private final Notifier notifier;

    public RuleAlert(Notifier notifier) {
        this.notifier = notifier;
    }

    @Override
    public void execute(PassiveStatRule rule, long value) {
        notifier.send("Alert: " + rule + " (last period: " + value + ")");
    }
}
