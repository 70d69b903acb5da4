/*
 * Stand-in for the SMS gateway: an alert is logged with its mobile numbers (logger
 * com.raltetec.common.statistics.rule.alert.SmsNotifier, level WARN) instead of being texted.
 */
package com.raltetec.common.statistics.rule.alert;

import org.apache.log4j.Logger;

public class SmsNotifier implements Notifier {

	private static Logger logger = Logger.getLogger(SmsNotifier.class);

	private final String mobiles;

	public SmsNotifier(String mobiles) {
		this.mobiles = mobiles;
	}

	public void send(String message) {
		logger.warn("SMS to " + mobiles + ": " + message);
	}
}
