/*
 * Loads, creates and updates a user's read-point account by user id; a false update means the
 * stored total changed after the caller read it.
 */
package com.raltetec.prodcutClient.dao;

import com.raltetec.prodcutClient.domain.TUserReadCurrency;

/**
 * 用户阅点账户存取，由调用方提供
 */
public interface UserReadCurrencyDao {

	TUserReadCurrency getTUserReadCurrencyByUserAccount(Long userId);

	void saveUserReadCurrency(TUserReadCurrency userReadCurrency);

	/**
	 * 更新余额；仅当当前总余额仍等于 oldTotalBalance 时写入
	 * 
	 * @return 是否写入
	 */
	boolean updateTUserReadCurrencyByUserAccount(Long userId, String totalBalance, String buyBalance,
			String giftBalance, String expiredBalance, String todayExpired, String oldTotalBalance);
}
