package com.raltetec.statistics;

import com.raltetec.common.statistics.rule.PassiveStatRule;
import com.raltetec.common.statistics.rule.RuleKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stats feed the rules registered for their app, service and method: a rule on value index i
 * gets the i-th value of each stat (0 is the call count, 1 the time in ms).
 */
public class StatLog {
    private static final List<Registration> RULES = new CopyOnWriteArrayList<Registration>();

    private static class Registration {
        final RuleKeys keys;
        final int valueIndex;
        final PassiveStatRule rule;

        Registration(RuleKeys keys, int valueIndex, PassiveStatRule rule) {
            this.keys = keys;
            this.valueIndex = valueIndex;
            this.rule = rule;
        }
    }

    public static void addRule(RuleKeys keys, int valueIndex, PassiveStatRule rule) {
        RULES.add(new Registration(keys, valueIndex, rule));
    }

    public static List<PassiveStatRule> getRules(String app, String service, String method, int valueIndex) {
        return select(app, service, method, false, valueIndex);
    }

    public static List<PassiveStatRule> getRules(String app, String service, int valueIndex) {
        return select(app, service, null, true, valueIndex);
    }

    private static List<PassiveStatRule> select(String app, String service, String method, boolean anyMethod,
            int valueIndex) {
        List<PassiveStatRule> rules = new ArrayList<PassiveStatRule>();
        for (Registration r : RULES) {
            if (r.valueIndex == valueIndex
                    && (anyMethod ? r.keys.matches(app, service) : r.keys.matches(app, service, method))) {
                rules.add(r.rule);
            }
        }
        return rules;
    }

    /**
     * The caller names who made the call; rules are keyed by app, service and method alone.
     */
    public static void addStat(String app, String service, String method, String caller, long... values) {
        for (Registration r : RULES) {
            if (r.valueIndex < values.length && r.keys.matches(app, service, method)) {
                r.rule.addValue(values[r.valueIndex]);
            }
        }
    }
}
