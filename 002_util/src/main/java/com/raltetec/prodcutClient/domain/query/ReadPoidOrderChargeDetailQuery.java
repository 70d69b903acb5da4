/*
 * Charge detail that subscribeByReadCurrency hands to OrderService on the buy-only path; the
 * gift-first path sends a message instead.
 */
package com.raltetec.prodcutClient.domain.query;

/**
 * 阅点扣费明细
 */
public class ReadPoidOrderChargeDetailQuery {

	/**
	 * 0 in the subscription charges the tests check.
	 */
	private Long orderId;
	/**
	 * The speakfor id given to the charge.
	 */
	private Long speakforId;
	private Integer speakforType;
	/**
	 * The id looked up from the account, not the order's own userId.
	 */
	private Long userId;
	private String userAccount;
	/**
	 * The full price, equal to buyRc plus giftRc.
	 */
	private String chargebackTotal;
	/**
	 * All of the price on the buy-only path, with giftRc then 0.
	 */
	private String buyRc;
	private String giftRc;
	private Integer channel;
	private Long orderTime;

	public Long getOrderId() {
		return orderId;
	}

	public void setOrderId(Long orderId) {
		this.orderId = orderId;
	}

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

	public String getChargebackTotal() {
		return chargebackTotal;
	}

	public void setChargebackTotal(String chargebackTotal) {
		this.chargebackTotal = chargebackTotal;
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

	public Long getOrderTime() {
		return orderTime;
	}

	public void setOrderTime(Long orderTime) {
		this.orderTime = orderTime;
	}
}
