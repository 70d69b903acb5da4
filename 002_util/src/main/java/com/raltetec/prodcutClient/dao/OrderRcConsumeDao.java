/*
 * Saves the record of one read-point charge and returns nothing.
 */
package com.raltetec.prodcutClient.dao;

import com.raltetec.prodcutClient.domain.TOrderRcConsume;

/**
 * 阅点消费记录存取，由调用方提供
 */
public interface OrderRcConsumeDao {

	void saveOrderRcConsume(TOrderRcConsume orderRcConsume);
}
