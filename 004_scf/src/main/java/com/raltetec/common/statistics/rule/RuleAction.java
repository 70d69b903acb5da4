package com.raltetec.common.statistics.rule;

/**
 * Run by a rule once its condition has been met occurFreq times.
 */
public interface RuleAction {
    void execute(PassiveStatRule rule, long value);
}
