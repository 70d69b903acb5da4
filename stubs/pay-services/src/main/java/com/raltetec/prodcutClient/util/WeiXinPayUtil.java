/*
 * Stand-in for the payment provider's configuration: the settings of a recharge channel are the
 * entries "<channel>.<name>" of a properties file on the class path (weixinpay.properties unless
 * another is named); without the file a channel has no settings.
 */
package com.raltetec.prodcutClient.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class WeiXinPayUtil {

	private static Logger logger = Logger.getLogger(WeiXinPayUtil.class);

	public static Properties getWeiXinPayConfig(Integer channel, String resource) {
		Properties all = new Properties();
		String name = resource == null ? "weixinpay.properties" : resource;
		try (InputStream in = WeiXinPayUtil.class.getClassLoader().getResourceAsStream(name)) {
			if (in != null) {
				all.load(in);
			}
		} catch (IOException e) {
			logger.error("read " + name + " failed", e);
		}
		Properties config = new Properties();
		String prefix = channel + ".";
		for (String key : all.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				config.setProperty(key.substring(prefix.length()), all.getProperty(key));
			}
		}
		return config;
	}
}
