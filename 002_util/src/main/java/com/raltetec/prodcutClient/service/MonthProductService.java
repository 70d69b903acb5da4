/*
 * Looks up a month product by id, giving its type and product link.
 */
package com.raltetec.prodcutClient.service;

import com.raltetec.prodcutClient.domain.TMonthProduct;

/**
 * 包月产品查询，由调用方提供
 */
public interface MonthProductService {

	TMonthProduct getMonthProduct(Long monthProductId);
}
