/*
 * Finds a product, and with it the price, by external product id.
 */
package com.raltetec.prodcutClient.service;

import com.raltetec.prodcutClient.domain.TProduct;

/**
 * 产品查询，由调用方提供
 */
public interface ProductService {

	TProduct getProductByProductOutId(String productOutId);
}
