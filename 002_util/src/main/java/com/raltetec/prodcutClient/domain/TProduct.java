/*
 * Holds a single field, read as a number of read points when charging.
 */
package com.raltetec.prodcutClient.domain;

/**
 * 产品，accountMsg 为阅点价格
 */
public class TProduct {

	private String accountMsg;

	public String getAccountMsg() {
		return accountMsg;
	}

	public void setAccountMsg(String accountMsg) {
		this.accountMsg = accountMsg;
	}
}
