/*
 * Record of one read-point charge, saved once per successful subscription: who paid, for which
 * item, the price, and how that price splits between bought and gift points.
 */
package com.raltetec.prodcutClient.domain;

import java.sql.Timestamp;

/**
 * 阅点消费记录
 */
public class TOrderRcConsume {

	/**
	 * The speakfor id passed to subscribeByReadCurrency.
	 */
	private Long speakforId;
	private Integer speakforType;
	private Long userId;
	/**
	 * The normalised account, so a mobile number is stored without prefix or separators.
	 */
	private String userAccount;
	/**
	 * The full price from TProduct.accountMsg, before it is split into buyRc and giftRc.
	 */
	private String discountRc;
	private String buyRc;
	private String giftRc;
	/**
	 * Set to ConstantsUtil.PlatformChannel_Text for read-point charges.
	 */
	private Integer channel;
	/**
	 * The same instant as the time field of the charge message.
	 */
	private Timestamp chargeTime;

	public Long getSpeakforId() {
		return speakforId;
	}

	public void setSpeakforId(Long speakforId) {
		this.speakforId = speakforId;
	}

	public Integer getSpeakforType() {
		return speakforType;
	}

	public void setSpeakforType(Integer speakforType) {
		this.speakforType = speakforType;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	public String getDiscountRc() {
		return discountRc;
	}

	public void setDiscountRc(String discountRc) {
		this.discountRc = discountRc;
	}

	public String getBuyRc() {
		return buyRc;
	}

	public void setBuyRc(String buyRc) {
		this.buyRc = buyRc;
	}

	public String getGiftRc() {
		return giftRc;
	}

	public void setGiftRc(String giftRc) {
		this.giftRc = giftRc;
	}

	public Integer getChannel() {
		return channel;
	}

	public void setChannel(Integer channel) {
		this.channel = channel;
	}

	public Timestamp getChargeTime() {
		return chargeTime;
	}

	public void setChargeTime(Timestamp chargeTime) {
		this.chargeTime = chargeTime;
	}
}
