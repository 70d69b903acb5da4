/*
 * Formats dates through SimpleDateFormat, giving an empty string if formatting throws;
 * getNowString renders the current time as yyyyMMddHHmmss.
 */
package com.raltetec.scf.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	public static String getNowString(){
		return formatDate(new Date(), "yyyyMMddHHmmss");
	}
	
	public static String formatDate(Date date, String format){
		String datestr = "";
		try {
			SimpleDateFormat s = new SimpleDateFormat(format);
			datestr = s.format(date);
		} catch(Exception e) {}
		return datestr;
	}
}
