/*
 * Takes one read-point charge detail and reports with a boolean whether it was added.
 */
package com.raltetec.prodcutClient.service;

import com.raltetec.prodcutClient.domain.query.ReadPoidOrderChargeDetailQuery;

/**
 * 订单服务，由调用方提供
 */
public interface OrderService {

	boolean addReadPoidOrderChargeDetailOfThirdPartyPay(ReadPoidOrderChargeDetailQuery chargeDetail);
}
