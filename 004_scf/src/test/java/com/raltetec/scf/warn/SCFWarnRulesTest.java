/*
 * Registers SCFWarnRules as a platform MBean, adds warn rules through a JMX proxy, feeds call
 * statistics over three one-second rounds and checks which alerts reach the alert logger. Each
 * rule gives app, service, method, period, threshold, number of periods and an SMS and a WangWang
 * target. One alert is expected for each non-null target of a rule whose condition held. Disabled
 * rules and a rule with a non-numeric threshold stay silent.
 */
package com.raltetec.scf.warn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltetec.statistics.StatLog;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

class SCFWarnRulesTest {
    /**
     * A CopyOnWriteArrayList, so the test thread can read it while the appender adds rendered
     * messages.
     */
    private final List<String> alerts = new CopyOnWriteArrayList<String>();

    private static void feed(String method, int calls, long millis) {
        for (int i = 0; i < calls; i++) {
            // Method off is booked under service other, so only the service-wide disable below
            // silences it.
            StatLog.addStat("app", method.equals("off") ? "other" : "svc", method, "test", 1L, millis);
        }
    }

    @Test
    void rulesAlertAfterWarnTimesPeriods() throws Exception {
        Logger.getLogger("com.raltetec.common.statistics.rule.alert").addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                alerts.add(event.getRenderedMessage());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        });
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("scf:service=warnRules");
        server.registerMBean(new SCFWarnRules(), name);
        SCFWarnRulesMBean rules = JMX.newMBeanProxy(server, name, SCFWarnRulesMBean.class);
        // more than 2 calls a second, twice
        rules.addMoreThenCountTimesValueRule("app", "svc", "busy", "1", "2", "2", "139", "ww1");
        // average response time above 100 ms, twice
        rules.addMoreThenAverageResponseTimeValueRule("app", "svc", "slow", "1", "100", "2", "138", null);
        // fewer than 2 calls a second, twice
        rules.addLessThenCountTimesValueRule("app", "svc", "idle", "1", "2", "2", null, "ww2");
        // Threshold 0 over one period would alert on any call, so no alert from it shows that
        // disableServiceMethodWarnRules took effect.
        rules.addMoreThenCountTimesValueRule("app", "svc", "quiet", "1", "0", "1", "137", "ww3");
        rules.addMoreThenCountTimesValueRule("app", "other", "off", "1", "0", "1", "136", null);
        assertThrows(RuntimeException.class,
                () -> rules.addMoreThenCountTimesValueRule("app", "svc", "bad", "1", "many", "1", "135", null));
        // The failed add leaves no rule behind for method bad.
        assertTrue(StatLog.getRules("app", "svc", "bad", 0).isEmpty());
        rules.disableServiceMethodWarnRules("app", "svc", "quiet");
        rules.disableServiceWarnRules("app", "other");

        for (int period = 0; period < 3; period++) {
            if (period > 0) {
                // Sleeping past the one-second period puts each round of calls in a new period.
                Thread.sleep(1100);
            }
            assertTrue(alerts.isEmpty(), alerts.toString());
            feed("busy", 3, 5);
            // Calls of 150 and 250 ms average 200, above the 100 ms threshold, which is the
            // last-period figure in the expected message.
            feed("slow", 1, 150);
            feed("slow", 1, 250);
            feed("idle", 1, 5);
            feed("quiet", 1, 5);
            feed("off", 1, 5);
        }
        // Only the text before the first colon is compared: busy gives SMS to 139 and WangWang to
        // ww1, slow only SMS to 138, idle only WangWang to ww2, since null targets send nothing.
        assertEquals(List.of("SMS to 138", "SMS to 139", "WangWang to ww1", "WangWang to ww2"),
                alerts.stream().map(a -> a.substring(0, a.indexOf(':'))).sorted().collect(Collectors.toList()));
        assertTrue(alerts.contains("SMS to 138: Alert: AverageRule on app/svc/slow: above 100 in 1 SECONDS,"
                + " 2 times (last period: 200)"), alerts.toString());
    }
}
