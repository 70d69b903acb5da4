/*
 * Stand-in for the message-queue producer and its broker: a message handed to sendMessage is
 * logged with its topic (logger com.raltetec.prodcutClient.util.MetaMQSend, level INFO).
 */
package com.raltetec.prodcutClient.util;

import org.apache.log4j.Logger;

public class MetaMQSend {

	private static Logger logger = Logger.getLogger(MetaMQSend.class);

	public static void sendMessage(String topic, String message) {
		logger.info("topic=" + topic + " message=" + message);
	}
}
