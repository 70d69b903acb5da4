/*
 * The current time as a JDBC Timestamp, for timestamp fields.
 */
package com.raltetec.prodcutClient.util;

import java.sql.Timestamp;

public class DateUtil {

	/**
	 * @return 当前时间
	 */
	public static Timestamp getTimestamp() {
		return new Timestamp(System.currentTimeMillis());
	}
}
