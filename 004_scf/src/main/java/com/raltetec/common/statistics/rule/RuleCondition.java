package com.raltetec.common.statistics.rule;

/**
 * Tested against a rule's value for a period that has ended.
 */
public interface RuleCondition {
    boolean isMet(long value);
}
