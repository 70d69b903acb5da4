/*
 * Stand-in for the alert gateways' common sender interface: RuleAlert hands its alert text to
 * one of the notifiers below.
 */
package com.raltetec.common.statistics.rule.alert;

public interface Notifier {

	void send(String message);
}
