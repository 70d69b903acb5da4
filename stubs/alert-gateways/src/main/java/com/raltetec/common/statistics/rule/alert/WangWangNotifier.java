/*
 * Stand-in for the messenger gateway: an alert is logged with its messenger ids (logger
 * com.raltetec.common.statistics.rule.alert.WangWangNotifier, level WARN) instead of being sent.
 */
package com.raltetec.common.statistics.rule.alert;

import org.apache.log4j.Logger;

public class WangWangNotifier implements Notifier {

	private static Logger logger = Logger.getLogger(WangWangNotifier.class);

	private final String ids;

	public WangWangNotifier(String ids) {
		this.ids = ids;
	}

	public void send(String message) {
		logger.warn("WangWang to " + ids + ": " + message);
	}
}
