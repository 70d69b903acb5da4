/*
 * A user's read-point account, with bought and gift balances plus expiring amounts that gift
 * spending draws down. In the tests the total is buy plus gift, and every charge keeps it that
 * way. A user without an account gets one saved with all balances at 0.
 */
package com.raltetec.prodcutClient.domain;

import java.sql.Timestamp;

/**
 * 用户阅点账户，余额均为数字字符串
 */
public class TUserReadCurrency {

	private Long userId;
	private String userAccount;
	/**
	 * Area code and name come from SCFQueryConsumerService.queryDistrict when a zero row is
	 * created.
	 */
	private String areaId;
	private String areaName;
	/**
	 * The value that the conditional update compares as oldTotalBalance.
	 */
	private String totalBalance;
	private String buyBalance;
	/**
	 * Spent first on the gift-first path, so 80 paying a price of 50 leaves 30.
	 */
	private String giftBalance;
	/**
	 * Shrinks with gift spending: 60 becomes 10 when gift pays 50.
	 */
	private String expiredBalance;
	/**
	 * 70 becomes 20 when gift pays 50 and expired is 60.
	 */
	private String todayExpired;
	private Timestamp createTime;
	private Timestamp updateTime;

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

	public String getAreaId() {
		return areaId;
	}

	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public String getTotalBalance() {
		return totalBalance;
	}

	public void setTotalBalance(String totalBalance) {
		this.totalBalance = totalBalance;
	}

	public String getBuyBalance() {
		return buyBalance;
	}

	public void setBuyBalance(String buyBalance) {
		this.buyBalance = buyBalance;
	}

	public String getGiftBalance() {
		return giftBalance;
	}

	public void setGiftBalance(String giftBalance) {
		this.giftBalance = giftBalance;
	}

	public String getExpiredBalance() {
		return expiredBalance;
	}

	public void setExpiredBalance(String expiredBalance) {
		this.expiredBalance = expiredBalance;
	}

	public String getTodayExpired() {
		return todayExpired;
	}

	public void setTodayExpired(String todayExpired) {
		this.todayExpired = todayExpired;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	public Timestamp getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}
}
