/*
 * Loads the database settings, reads the optional test flag and output path from the command line,
 * then runs the export.
 */
package com.bravotor.hx.test.druid;

import org.apache.log4j.Logger;

public class App {
	protected static Logger logger = Logger.getLogger(App.class);
	// 导出路径
	private static String outputFile = "./export" + System.currentTimeMillis() + ".txt";

	public static void main(String[] args) {
		boolean isTest = false;

		DbServiceBase dbService = new DbServiceBase();
		dbService.initDs();

		if (args != null && args.length == 1 && "true".equalsIgnoreCase(args[0])) {
			isTest = true;
		}

		// With two arguments the second replaces the timestamped default path.
		if (args != null && args.length == 2) {
			if ("true".equalsIgnoreCase(args[0])) {
				isTest = true;
			}

			outputFile = args[1];
		}

		dbService.export(isTest, outputFile);
	}
}
