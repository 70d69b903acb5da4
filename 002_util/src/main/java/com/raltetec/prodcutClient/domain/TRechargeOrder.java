/*
 * Recharge order moved through signing and payment. ReadPointPayUtil reads and writes its status,
 * step and payment fields, and takes the account, book and pay way from it when charging read
 * points.
 */
package com.raltetec.prodcutClient.domain;

import java.sql.Timestamp;

/**
 * 充值订单
 */
public class TRechargeOrder {

	/**
	 * A null id is rejected outright.
	 */
	private Long orderId;
	/**
	 * Mobile numbers are normalised before the user lookup.
	 */
	private String userAccount;
	/**
	 * Not used for charging; the user id is looked up from userAccount.
	 */
	private Long userId;
	/**
	 * Read as the month product id when subscribing by read points.
	 */
	private String bookId;
	private Integer rechargeWay;
	private Integer rechargeChannel;
	private String clientVersion;
	/**
	 * Must equal the stored order's fee in checkSubParams, or the result is -1.
	 */
	private Integer payFee;
	/**
	 * Any non-zero step on the stored order makes updateSignOrder report it as handled; signing
	 * writes the sign value here.
	 */
	private Integer operationStep;
	/**
	 * 1 marks a paid order: updateSubOrder sets it and checkSubParams rejects it.
	 */
	private Integer orderStatus;
	private String statusReason;
	/**
	 * Copied from the receipt on payment and cleared on signing, together with payTime.
	 */
	private String payTradeNo;
	private Timestamp payTime;
	private Timestamp updateTime;

	public Long getOrderId() {
		return orderId;
	}

	public void setOrderId(Long orderId) {
		this.orderId = orderId;
	}

	public String getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public Integer getRechargeWay() {
		return rechargeWay;
	}

	public void setRechargeWay(Integer rechargeWay) {
		this.rechargeWay = rechargeWay;
	}

	public Integer getRechargeChannel() {
		return rechargeChannel;
	}

	public void setRechargeChannel(Integer rechargeChannel) {
		this.rechargeChannel = rechargeChannel;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public Integer getPayFee() {
		return payFee;
	}

	public void setPayFee(Integer payFee) {
		this.payFee = payFee;
	}

	public Integer getOperationStep() {
		return operationStep;
	}

	public void setOperationStep(Integer operationStep) {
		this.operationStep = operationStep;
	}

	public Integer getOrderStatus() {
		return orderStatus;
	}

	public void setOrderStatus(Integer orderStatus) {
		this.orderStatus = orderStatus;
	}

	public String getStatusReason() {
		return statusReason;
	}

	public void setStatusReason(String statusReason) {
		this.statusReason = statusReason;
	}

	public String getPayTradeNo() {
		return payTradeNo;
	}

	public void setPayTradeNo(String payTradeNo) {
		this.payTradeNo = payTradeNo;
	}

	public Timestamp getPayTime() {
		return payTime;
	}

	public void setPayTime(Timestamp payTime) {
		this.payTime = payTime;
	}

	public Timestamp getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}
}
