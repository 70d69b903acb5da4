/*
 * Shared constants, holding the channel value used for text-platform charges.
 */
package com.raltetec.prodcutClient.util;

public class ConstantsUtil {

	/** 文字平台渠道，阅点消费记录与扣费消息中的渠道 */
	public static final Integer PlatformChannel_Text = 1;
}
