package com.raltetec.uic.client.service.external;

/**
 * 用户中心的用户查询，由调用方提供
 */
public interface SCFUserInfoService {

	/**
	 * @return 账号对应的用户 ID，未找到时为 null
	 */
	Long getUserByUniqueIdentifier(String userAccount);
}
