/*
 * Reads a recharge order by id and writes it back, reporting success as a boolean.
 */
package com.raltetec.prodcutClient.bizManager;

import com.raltetec.prodcutClient.domain.TRechargeOrder;

/**
 * 充值订单存取，由调用方提供
 */
public interface RechargerOrderManager {

	TRechargeOrder queryRechargeOrderByOrderId(Long orderId);

	boolean updateRechargeOrder(TRechargeOrder order);
}
