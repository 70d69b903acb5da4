package com.raltetec.prodcutClient.service;

import com.raltetec.prodcutClient.domain.result.BaseResult;

/**
 * 充值订单查询，由调用方提供
 */
public interface RechargeOrderService {

	/**
	 * @return 成功时 defaultModule 为 TRechargeOrder
	 */
	BaseResult queryRechargeOrderByOrderId(Long orderId);
}
