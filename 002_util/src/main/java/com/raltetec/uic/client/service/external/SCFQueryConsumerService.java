package com.raltetec.uic.client.service.external;

import com.raltetec.uic.common.model.user.TDict;

/**
 * 用户中心的用户信息查询，由调用方提供
 */
public interface SCFQueryConsumerService {

	/**
	 * @return 用户所在地区，未知时为 null
	 */
	TDict queryDistrict(Long userId, String userAccount);
}
