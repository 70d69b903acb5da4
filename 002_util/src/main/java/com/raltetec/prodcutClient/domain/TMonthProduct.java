/*
 * Month product holding its type and the external id that links it to a priced TProduct.
 */
package com.raltetec.prodcutClient.domain;

/**
 * 包月产品
 */
public class TMonthProduct {

	/**
	 * With flag false, type 6 charges bought points only and type 1 spends gift points first.
	 */
	private Integer monthProductType;
	private String productOutId;

	public Integer getMonthProductType() {
		return monthProductType;
	}

	public void setMonthProductType(Integer monthProductType) {
		this.monthProductType = monthProductType;
	}

	public String getProductOutId() {
		return productOutId;
	}

	public void setProductOutId(String productOutId) {
		this.productOutId = productOutId;
	}
}
