/*
 * Stand-in for the remoting library com.bradafen.remoting, which can't be had: a small working
 * replacement written from its callers in this project.
 */
package com.bradafen.remoting.util;

import org.apache.log4j.Logger;

/**
 * The stand-in logs through log4j under "com.bradafen.remoting", so it follows the business
 * application's log4j configuration; there is no log file of its own to set up.
 */
public class LoggerInit {
	public static final Logger LOGGER = Logger.getLogger("com.bradafen.remoting");

	public static void initRemotingLogFromBizLog() {
		LOGGER.info("Remoting logs through the application's log4j configuration.");
	}
}
