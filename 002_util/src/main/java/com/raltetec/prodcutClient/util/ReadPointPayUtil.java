/*
 * Validates and updates recharge orders, and pays for monthly products out of a user's read-point
 * balance. For a payment receipt, checkSubParams checks that the stored order's fee matches and
 * that the order is unprocessed, and its result can then be passed to updateSubOrder, which marks
 * the order processed. updateSignOrder instead writes a given mark into an order's step and
 * status. subscribeByReadCurrency resolves the user and creates an empty balance record if none
 * exists. It then checks the balance against the product price and deducts through chargeByBuyRP
 * or chargeByRPOrder, each of which retries its balance update until the DAO reports success,
 * saves a consumption record and then reports the charge.
 */
package com.raltetec.prodcutClient.util;

import com.raltetec.prodcutClient.bizManager.RechargerOrderManager;
import com.raltetec.prodcutClient.dao.OrderRcConsumeDao;
import com.raltetec.prodcutClient.dao.UserReadCurrencyDao;
import com.raltetec.prodcutClient.domain.TMonthProduct;
import com.raltetec.prodcutClient.domain.TOrderRcConsume;
import com.raltetec.prodcutClient.domain.TProduct;
import com.raltetec.prodcutClient.domain.TRechargeOrder;
import com.raltetec.prodcutClient.domain.TUserReadCurrency;
import com.raltetec.prodcutClient.domain.exception.ExceptionEnum;
import com.raltetec.prodcutClient.domain.query.ReadPoidOrderChargeDetailQuery;
import com.raltetec.prodcutClient.domain.result.BaseResult;
import com.raltetec.prodcutClient.service.MonthProductService;
import com.raltetec.prodcutClient.service.OrderService;
import com.raltetec.prodcutClient.service.ProductService;
import com.raltetec.prodcutClient.service.RechargeOrderService;
import com.raltetec.uic.client.service.external.SCFQueryConsumerService;
import com.raltetec.uic.client.service.external.SCFUserInfoService;
import com.raltetec.uic.common.model.user.TDict;

import java.sql.Timestamp;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * 充值订单与阅点扣费处理
 */
public class ReadPointPayUtil {

	private static Logger logger = Logger.getLogger(ReadPointPayUtil.class);

	/**
	 * 将订单的操作步骤与订单状态更新为 mark，并清空支付时间与支付流水号
	 * 
	 * @param rechargerOrderManager
	 * @param mark
	 * @param rechargeOrder
	 * @return
	 */
	public static BaseResult updateSignOrder(RechargerOrderManager rechargerOrderManager, int mark, TRechargeOrder rechargeOrder) {

		BaseResult resObj = new BaseResult();

		try {
			
			// A missing id is rejected before any lookup, so the manager is never queried with
			// null.
			Long orderIdInfo = rechargeOrder.getOrderId(); 
			if(null == orderIdInfo) {
				return resObj.getResultObj(-1, "订单标识为空");
			}

			TRechargeOrder order = rechargerOrderManager.queryRechargeOrderByOrderId(orderIdInfo);

			if (null == order) {
				return resObj.getResultObj(-1, "订单不存在");
			}

			// Operation step 1 marks an order as already handled; such an order is left untouched
			// and an error result is returned.
			if (order.getOperationStep() == 1) {
				return resObj.getResultObj(-1, "订购订单已处理");
			}

			// Payment time and trade number are cleared, and the same mark is written to both
			// operation step and order status, e.g. mark 2 gives step 2 and status 2.
			order.setPayTime(null);
			order.setUpdateTime(DateUtil.getTimestamp());
			order.setPayTradeNo(null);

			boolean suc = false;

			order.setOperationStep(mark);
			order.setOrderStatus(mark);
			suc = rechargerOrderManager.updateRechargeOrder(order);

			// A false update maps to ERROR1 and any exception to ERROR99999, so callers get an
			// error result rather than an exception; on success the updated order is the default
			// module.
			if (!suc) {
				return resObj.getResultObj(ExceptionEnum.ERROR1.getErrorCode(), "更新订单失败");
			} else {
				resObj.setDefaultModule(order);
			}
		} catch (Exception e) {
			return resObj.getResultObj(ExceptionEnum.ERROR99999.getErrorCode(), "更新订单异常");
		}

		return resObj;
	}

	/**
	 * 校验回执金额与订单金额一致且订单未处理
	 * 
	 * @param rechargeOrder
	 * @param rechargeOrderService
	 * @param rechargerOrderManager 
	 * @return
	 */
	public static BaseResult checkSubParams(TRechargeOrder rechargeOrder, RechargeOrderService rechargeOrderService,
			RechargerOrderManager rechargerOrderManager) {

		BaseResult resObj = new BaseResult();

		try {

			Long orderIdInfo = rechargeOrder.getOrderId(); // 注意为空值情况
			// Existence is decided by the service result: an unsuccessful query is reported as a
			// missing order.
			BaseResult qoResObj = rechargeOrderService.queryRechargeOrderByOrderId(orderIdInfo);
			TRechargeOrder order = null;

			if (!qoResObj.isSuccess()) {
				return resObj.getResultObj(-1, "订单不存在");
			}

			order = (TRechargeOrder) qoResObj.getDefaultModule();

			// The WeChat pay configuration is looked up for the order's channel; any exception it
			// raises falls into the catch below and yields the query-error result.
			WeiXinPayUtil.getWeiXinPayConfig(order.getRechargeChannel(), null);
			
			// Fees are compared with equals after null checks, so a missing fee on either side
			// counts as a mismatch; the amount check runs before the status check.
			if (order.getPayFee() == null || rechargeOrder.getPayFee() == null
					|| !order.getPayFee().equals(rechargeOrder.getPayFee())) {

				return resObj.getResultObj(-1, "回执金额与订单金额不符");
			}

			 // Only status 0 passes; on success the stored order, not the caller's object, becomes
			 // the default module that updateSubOrder expects.
			 if (order.getOrderStatus() != 0) {
				 return resObj.getResultObj(-1, "订单已处理");
			 }

			resObj.setDefaultModule(order);
			
		} catch (Exception e) {
			return resObj.getResultObj(ExceptionEnum.ERROR99999.getErrorCode(), "查询订单异常");
		}

		return resObj;
	}

	/**
	 * 更新订单状态
	 * 
	 * @param rechargeOrder
	 * @param retObj
	 * @param rechargerOrderManager 
	 * @return
	 */
	public static BaseResult updateSubOrder(TRechargeOrder rechargeOrder, BaseResult retObj, RechargerOrderManager rechargerOrderManager) {
		
		BaseResult resObj = new BaseResult();

		try {

			// retObj must carry a TRechargeOrder as its default module, as checkSubParams returns
			// on success; without one, its message is passed on with code -1.
			if (retObj.getDefaultModule() == null) {
				return resObj.getResultObj(-1, retObj.getResultMsg());
			}

			TRechargeOrder order = (TRechargeOrder) retObj.getDefaultModule();
			// The stored order gets status 1, the message of retObj as its status reason and the
			// trade number from the incoming receipt order.
			order.setOrderStatus(1);
			order.setUpdateTime(DateUtil.getTimestamp());
			order.setStatusReason(retObj.getResultMsg());
			order.setPayTradeNo(rechargeOrder.getPayTradeNo());

			resObj.setDefaultModule(order);

			// The module is set before saving, and a failed save returns code -2, distinct from
			// the -1 used for a missing order.
			boolean upMark = rechargerOrderManager.updateRechargeOrder(order);

			if (upMark) {
				return resObj;
			} else {
				return resObj.getResultObj(-2, "更新订单失败");
			}
		} catch (Exception e) {
			return resObj.getResultObj(ExceptionEnum.ERROR99999.getErrorCode(), "更新订单异常");
		}
	}
	
	/**
	 * 使用阅点订购包月产品
	 * @param rechargeOrder
	 * @param orderChainId
	 * @param flag 为 true 时仅扣除购买阅点
	 * @return 1 成功，2 失败，3 余额不足
	 */
	public static Integer subscribeByReadCurrency(TRechargeOrder rechargeOrder, Long orderChainId, boolean flag,SCFUserInfoService sCFUserInfoService,UserReadCurrencyDao userReadCurrencyDao, OrderRcConsumeDao orderRcConsumeDao,
			SCFQueryConsumerService sCFQueryConsumerService,MonthProductService monthProductService,ProductService productService, OrderService orderService){
		
		// Order fields serve as subscription input: the book id is parsed as the monthly product
		// id, and recharge way and channel are logged as mode and channel.
		String userAccount=rechargeOrder.getUserAccount();
		// NumberUtils.toLong yields 0 for a null or non-numeric book id instead of throwing.
		Long monthProductId=NumberUtils.toLong(rechargeOrder.getBookId());
		Integer speakforMode=rechargeOrder.getRechargeWay();
		Long userId=rechargeOrder.getUserId();
		String speakforChannel=String.valueOf(rechargeOrder.getRechargeChannel());
		String clientVersionNum=rechargeOrder.getClientVersion();
		
		StringBuilder baseInfo = new StringBuilder("subscribePackproductForReadCurrency params, userAccount=");
		baseInfo.append(userAccount).append(",monthProductId=").append(monthProductId)
				.append(",speakforMode=").append(speakforMode).append(",userId=")
				.append(userId).append(",speakforChannel=").append(speakforChannel)
				.append(",clientVersionNum=").append(clientVersionNum)
				.append(",flag=").append(flag);
		
		logger.info(baseInfo.toString());

		// Return codes are 1 charged, 2 any failure, 3 balance too low; blank or missing input
		// ends here before any service call.
		if(StringUtils.isBlank(userAccount)){
			return 2;
		}
		
		if(null == monthProductId || null == speakforMode || null == userId){
			return 2;
		}
		
		try {
			// For account type 1 the account is first passed through CheckUtils.checkMobile, and
			// that result is used for the user lookup and later records.
			Integer userAccountType = CheckUtils.checkUserType(userAccount);
			if (1 == userAccountType.intValue()) {
				userAccount = CheckUtils.checkMobile(userAccount);
			}
			
			//根据账号获取用户ID
			Long tempUserId = sCFUserInfoService.getUserByUniqueIdentifier(userAccount);
			if(null == tempUserId){
				logger.info(baseInfo.append("获取购买用户ID,")
						.append("tempUserId=").append(tempUserId).toString());
				
				return 2;
			}
			// The id found from the account replaces the id on the order, so balance reads and
			// deductions use the looked-up user.
			userId = tempUserId;

			TUserReadCurrency tUserReadCurrency = userReadCurrencyDao.getTUserReadCurrencyByUserAccount(userId);
			// A user without a balance record gets one with all balances at zero; if that creation
			// fails too, the call ends with code 2.
			if(null == tUserReadCurrency){
				tUserReadCurrency = addTUserReadCurrency(userId, userAccount,
						sCFQueryConsumerService,userReadCurrencyDao);
			}
			if(null == tUserReadCurrency){
				logger.info(baseInfo.append("获取阅点账号")
						.append("tUserReadCurrency=").append(tUserReadCurrency).toString());
				return 2;
			}
			
			TMonthProduct tMonthProduct = monthProductService.getMonthProduct(monthProductId); 
			if(null == tMonthProduct){
				logger.info(baseInfo.append("根据包月产品ID获取产品")
						.append("tMonthProduct=").append(tMonthProduct).toString());
				return 2;
			}
			
			// A caller's true flag is kept; otherwise monthly product type 6 also switches to
			// charging only from bought points.
			if(!flag){
				flag = tMonthProduct.getMonthProductType()==6?true:false;
			}
			 
	        TProduct productObject = productService.getProductByProductOutId(tMonthProduct.getProductOutId());
	        if(null == productObject){
	        	logger.info(baseInfo.append("根据外部产品ID获取产品")
						.append("productObject=").append(productObject));
				return 2;
	        }
	        
	        // The price is the product's account message as a string; Integer.valueOf on it or on
	        // a balance throws for non-numeric text, which the outer catch turns into code 2.
	        String chargebackTotal=productObject.getAccountMsg();
	        String buyBalance=tUserReadCurrency.getBuyBalance();
	        String userTotalBalance=tUserReadCurrency.getTotalBalance();
	        // With flag set only bought points must cover the price, e.g. buy 40 against price 50
	        // returns 3 even if gift points would cover the rest; otherwise the total balance is
	        // checked.
	        if(flag){
	        	if(Integer.valueOf(buyBalance)<Integer.valueOf(chargebackTotal)){
        			return 3;
        		}
	        }else{
	        	if(Integer.valueOf(userTotalBalance)<Integer.valueOf(chargebackTotal)){
        			return 3;
        		}
	        }
			
    		Timestamp orderTimestamp=new Timestamp(System.currentTimeMillis());
    		
    		// orderInfoId stays 0 and is passed on to the charge detail or queue message.
    		Long orderInfoId = 0l;
    		
    		HashMap<String,String> resultMap =null;
    		
    		// flag picks the helper: chargeByBuyRP takes everything from bought points with
    		// speakforType 1, chargeByRPOrder takes gift points first; orderChainId becomes the
    		// speakfor id in both.
    		if(flag){
    			resultMap=chargeByBuyRP(userId, userAccount, tUserReadCurrency, orderTimestamp, chargebackTotal, orderChainId, 1,
        				orderInfoId,userReadCurrencyDao,orderRcConsumeDao,orderService);
    		}else{
    			resultMap=chargeByRPOrder(userId, userAccount, tUserReadCurrency, orderTimestamp, chargebackTotal, orderChainId,
        				orderInfoId,userReadCurrencyDao,orderRcConsumeDao);
    		}
    		return 1;
			
		} catch (Exception e) {
			// Any exception, including those rethrown by the helpers, is logged with the input
			// summary and reported as code 2.
			logger.error(baseInfo+";"+"have exception ", e);
			return 2;
		}
	
	}
	
	/**
	 * Builds a zero-balance record tagged with the area code and name from the district query when
	 * present, saves it and reads it back so the caller gets the stored row; any exception is
	 * logged and gives null.
	 */
	private static TUserReadCurrency addTUserReadCurrency(Long userId, String userAccount,
			SCFQueryConsumerService sCFQueryConsumerService,UserReadCurrencyDao userReadCurrencyDao) {
		try {
			TDict tDict = sCFQueryConsumerService.queryDistrict(userId, userAccount);
			
			TUserReadCurrency tUserReadCurrencyNew = new TUserReadCurrency();
			tUserReadCurrencyNew.setUserAccount(userAccount);
			if (null != tDict) {
				if (null != tDict.getCodeValue()) {
					tUserReadCurrencyNew.setAreaId(tDict.getCodeValue());
				}
				if (null != tDict.getCodeName()) {
					tUserReadCurrencyNew.setAreaName(tDict.getCodeName());
				}
			}
			tUserReadCurrencyNew.setTotalBalance("0");
			tUserReadCurrencyNew.setBuyBalance("0");
			tUserReadCurrencyNew.setGiftBalance("0");
			tUserReadCurrencyNew.setExpiredBalance("0");
			tUserReadCurrencyNew.setCreateTime(new Timestamp(System.currentTimeMillis()));
			tUserReadCurrencyNew.setUpdateTime(new Timestamp(System.currentTimeMillis()));
			tUserReadCurrencyNew.setUserId(userId);
			userReadCurrencyDao.saveUserReadCurrency(tUserReadCurrencyNew);
			
			return userReadCurrencyDao.getTUserReadCurrencyByUserAccount(userId);
		} catch (Exception e) {
			logger.error("saveUserReadCurrency have exception.", e);
			return null;
		}
	}
	
	/**
	 * Deducts the whole price from bought and total points, leaving gift, expired and
	 * today-expired balances as read, e.g. total 130, buy 100, price 50 gives total 80 and buy 50.
	 */
	private static HashMap<String,String> chargeByBuyRP(Long userId, String userAccount, TUserReadCurrency tUserReadCurrency, 
			Timestamp orderTimestamp,String chargebackTotal, Long speakforId,Integer speakforType,Long orderInfoId,
			UserReadCurrencyDao userReadCurrencyDao,OrderRcConsumeDao orderRcConsumeDao,OrderService orderService) throws Exception{
		
		try{
			HashMap<String,String> resultMap = new HashMap<String,String>();
			
			boolean flg = true;
			String totalBalance = null;
			String giftRc=null;
			String buyRc=null;
			// The loop retries the balance update: the DAO also receives the total balance as it
			// was read, and when it reports false the record is read again and the amounts are
			// recomputed from the fresh values.
			while(flg){
				
				try {
					if (null == tUserReadCurrency){
						tUserReadCurrency = userReadCurrencyDao.getTUserReadCurrencyByUserAccount(
								userId);
					}
					if (null == tUserReadCurrency){
						flg = false;
					}
					totalBalance = tUserReadCurrency.getTotalBalance();
					String buyBalance = tUserReadCurrency.getBuyBalance();
					String giftBalance = tUserReadCurrency.getGiftBalance();
					String expiredBalance = tUserReadCurrency.getExpiredBalance();
					String todayExpired = tUserReadCurrency.getTodayExpired();
					Integer chargebackTotalInteger = Integer.valueOf(chargebackTotal);
					// A price below 1 returns at once with zero spent, writing no balance and
					// saving no consumption record.
					if(chargebackTotalInteger<1){
						resultMap.put("totalBalance", totalBalance);
						resultMap.put("buyRc", "0");
						resultMap.put("giftRc", "0");
						return resultMap;
					}
					Integer totalBalanceInteger = Integer.valueOf(totalBalance)-chargebackTotalInteger;
					Integer buyBalanceInteger = null;
					giftRc="0";
					buyRc=chargebackTotal;
					buyBalanceInteger = Integer.valueOf(buyBalance)-Integer.valueOf(chargebackTotal);
					
					//start--update TUserReadCurrency data
					if (null != totalBalanceInteger){
						totalBalance = totalBalanceInteger.toString();
					}
					if(null != buyBalanceInteger){
						buyBalance = buyBalanceInteger.toString();
					}

					boolean result = userReadCurrencyDao.updateTUserReadCurrencyByUserAccount(
							userId, totalBalance, buyBalance, giftBalance,expiredBalance,todayExpired, tUserReadCurrency.getTotalBalance());
							if (result){
								flg = false;
							}else{
								tUserReadCurrency = userReadCurrencyDao.getTUserReadCurrencyByUserAccount(
										userId);
							}
							//end
				} catch (Exception e) {
					// An exception ends the loop and is rethrown, so no consumption record or
					// charge detail is written for a failed deduction.
					flg = false;
					throw e;
				}
			} 
			
			//start--save TOrderRcConsume data
			TOrderRcConsume tOrderRcConsume = new TOrderRcConsume();
			// After a successful update, a consumption record stores the price as the discount
			// amount, the bought and gift split, and the platform text channel.
			tOrderRcConsume.setSpeakforId(speakforId);
			tOrderRcConsume.setDiscountRc(chargebackTotal);
			tOrderRcConsume.setBuyRc(buyRc);
			tOrderRcConsume.setGiftRc(giftRc);
			tOrderRcConsume.setChannel(ConstantsUtil.PlatformChannel_Text);
			tOrderRcConsume.setChargeTime(orderTimestamp);
			tOrderRcConsume.setUserId(userId);
			tOrderRcConsume.setUserAccount(userAccount);
			tOrderRcConsume.setSpeakforType(speakforType);
			orderRcConsumeDao.saveOrderRcConsume(tOrderRcConsume);
			//end
			resultMap.put("totalBalance", totalBalance);
			resultMap.put("buyRc", buyRc);
			resultMap.put("giftRc", giftRc);
			
			// A charge detail is also registered through OrderService with channel 1; if it
			// reports false only an error is logged and the map is still returned.
			ReadPoidOrderChargeDetailQuery readPoidOrderChargeDetail=new ReadPoidOrderChargeDetailQuery();
			readPoidOrderChargeDetail.setBuyRc(buyRc);
			readPoidOrderChargeDetail.setChannel(1);
			readPoidOrderChargeDetail.setChargebackTotal(chargebackTotal);
			readPoidOrderChargeDetail.setGiftRc(giftRc);
			readPoidOrderChargeDetail.setOrderTime(orderTimestamp.getTime());
			readPoidOrderChargeDetail.setSpeakforId(speakforId);
			readPoidOrderChargeDetail.setSpeakforType(speakforType);
			readPoidOrderChargeDetail.setUserAccount(userAccount);
			readPoidOrderChargeDetail.setUserId(userId);
			readPoidOrderChargeDetail.setOrderId(orderInfoId);
			boolean iflag = orderService.addReadPoidOrderChargeDetailOfThirdPartyPay(readPoidOrderChargeDetail);
			if(!iflag){
				logger.error("模拟失败");
			}
			
			return resultMap;
		}catch(Exception e){
			logger.error("chargeByBuyRP have exception.", e);
			throw e;
		}
	}

/**
 * 扣除阅点，优先扣除赠送阅点，不足部分扣除购买阅点
 * 
 * @param userId
 * @param userAccount
 * @param tUserReadCurrency
 * @param orderTimestamp
 * @param chargebackTotal
 * @param speakforId
 * @param orderInfoId
 * @param userReadCurrencyDao
 * @param orderRcConsumeDao
 * @return
 * @throws Exception
 */
	private static HashMap<String,String> chargeByRPOrder(Long userId, String userAccount, TUserReadCurrency tUserReadCurrency, 
			Timestamp orderTimestamp,String chargebackTotal, Long speakforId,Long orderInfoId,UserReadCurrencyDao userReadCurrencyDao,OrderRcConsumeDao orderRcConsumeDao) throws Exception{
		
		try{
			// Consumption type is fixed at 1 on this path; the zero-price shortcut and retry loop
			// work as in chargeByBuyRP.
			Integer speakforType = 1;
			HashMap<String,String> resultMap = new HashMap<String,String>();
			
			boolean flg = true;
			String totalBalance = null;
			String giftRc=null;
			String buyRc=null;
			while(flg){
				
				try {
					if (null == tUserReadCurrency){
						tUserReadCurrency = userReadCurrencyDao.getTUserReadCurrencyByUserAccount(userId);
					}
					if (null == tUserReadCurrency){
						flg = false;
					}
					totalBalance = tUserReadCurrency.getTotalBalance();
					String buyBalance = tUserReadCurrency.getBuyBalance();
					String giftBalance = tUserReadCurrency.getGiftBalance();
					String expiredBalance = tUserReadCurrency.getExpiredBalance();
					String todayExpired = tUserReadCurrency.getTodayExpired();
					Integer chargebackTotalInteger = Integer.valueOf(chargebackTotal);
					if(chargebackTotalInteger<1){
						resultMap.put("totalBalance", totalBalance);
						resultMap.put("buyRc", "0");
						resultMap.put("giftRc", "0");
						return resultMap;
					}
					Integer totalBalanceInteger = Integer.valueOf(totalBalance)-chargebackTotalInteger;
					Integer buyBalanceInteger = null;
					Integer giftBalanceInteger = null;
					Integer expiredBalanceInteger = null;
					Integer todayExpiredInteger = null;
					// Gift points pay first. With price 50, gift 80 gives giftRc 50, buyRc 0, gift
					// 30 and buy unchanged; gift 30 with buy 100 gives giftRc 30, buyRc 20, gift 0
					// and buy 80; the total drops by 50 either way.
					if(null !=giftBalance && !"".equals(giftBalance) && Integer.valueOf(giftBalance)>0){
						if(Integer.valueOf(giftBalance)>chargebackTotalInteger){
							giftRc=chargebackTotal;
							buyRc="0";
							giftBalanceInteger = Integer.valueOf(giftBalance)-chargebackTotalInteger;
							buyBalanceInteger = Integer.valueOf(buyBalance);
							// When gifts cover the price, expired points drop by the price only if
							// larger, else become 0; today-expired is reduced the same way only
							// inside the first case, so expired 40 against price 50 sets expired
							// to 0 and keeps today-expired as read.
							if(null !=expiredBalance && !"".equals(expiredBalance)){
								if(Integer.valueOf(expiredBalance)>chargebackTotalInteger){
									expiredBalanceInteger = Integer.valueOf(expiredBalance)-chargebackTotalInteger;
									if(null !=todayExpired && !"".equals(todayExpired)){
										if(Integer.valueOf(todayExpired)>chargebackTotalInteger){
											todayExpiredInteger = Integer.valueOf(todayExpired)-chargebackTotalInteger;
										}else{
											todayExpiredInteger=0;
										}
									}
								}else{
									expiredBalanceInteger=0;
								}
							}
						}else{
							// When gifts fall short, gift, expired and today-expired balances all
							// become 0 and the remainder is taken from bought points.
							giftBalanceInteger = 0;
							expiredBalanceInteger = 0;
							todayExpiredInteger = 0;
							giftRc=giftBalance;
							Integer backInteger=chargebackTotalInteger-Integer.valueOf(giftBalance);
							buyRc=backInteger.toString();
							buyBalanceInteger =Integer.valueOf(buyBalance)-backInteger;
						}
					}else{
						// A missing, empty or non-positive gift balance sends the whole price to
						// bought points and writes 0 as the gift balance.
						giftBalanceInteger = 0;
						giftRc="0";
						buyRc=chargebackTotal;
						buyBalanceInteger = Integer.valueOf(buyBalance)-Integer.valueOf(chargebackTotal);
					}
					
					//start--update TUserReadCurrency data
					if (null != totalBalanceInteger){
						totalBalance = totalBalanceInteger.toString();
					}
					if(null != buyBalanceInteger){
						buyBalance = buyBalanceInteger.toString();
					}
					if(null != giftBalanceInteger){
						giftBalance = giftBalanceInteger.toString();
					}
					if(null != expiredBalanceInteger){
						expiredBalance = expiredBalanceInteger.toString();
					}
					if(null != todayExpiredInteger){
						todayExpired = todayExpiredInteger.toString();
					}

					// The total as read is passed again for the retry comparison, and a false
					// result re-reads the record before the next pass.
					boolean result = userReadCurrencyDao.updateTUserReadCurrencyByUserAccount(
							userId, totalBalance, buyBalance, giftBalance,expiredBalance,todayExpired, tUserReadCurrency.getTotalBalance());
							if (result){
								flg = false;
							}else{
								tUserReadCurrency = userReadCurrencyDao.getTUserReadCurrencyByUserAccount(userId);
							}
							//end
				} catch (Exception e) {
					flg = false;
					throw e;
				}
			} 
			
			//start--save TOrderRcConsume data
			TOrderRcConsume tOrderRcConsume = new TOrderRcConsume();
			tOrderRcConsume.setSpeakforId(speakforId);
			tOrderRcConsume.setDiscountRc(chargebackTotal);
			tOrderRcConsume.setBuyRc(buyRc);
			tOrderRcConsume.setGiftRc(giftRc);
			tOrderRcConsume.setChannel(ConstantsUtil.PlatformChannel_Text);
			tOrderRcConsume.setChargeTime(orderTimestamp);
			tOrderRcConsume.setUserId(userId);
			tOrderRcConsume.setUserAccount(userAccount);
			tOrderRcConsume.setSpeakforType(speakforType);
			orderRcConsumeDao.saveOrderRcConsume(tOrderRcConsume);
			//end
			resultMap.put("totalBalance", totalBalance);
			resultMap.put("buyRc", buyRc);
			resultMap.put("giftRc", giftRc);
			
			// This path publishes the charge through sendOrderReadPointMSG after the consumption
			// record is saved, rather than calling OrderService.
			sendOrderReadPointMSG(userId, userAccount, speakforId, chargebackTotal, buyRc,
					giftRc, ConstantsUtil.PlatformChannel_Text, orderTimestamp.getTime(),speakforType,orderInfoId);
			
			return resultMap;
		}catch(Exception e){
			logger.error("chargeByRPOrder have exception.", e);
			throw e;
		}
	}
	
/**
 * 
 * @param userId
 * @param userAccount
 * @param speakforId
 * @param chargebackTotal
 * @param buyRc
 * @param giftRc
 * @param channel
 * @param orderTime
 * @param speakforType
 * @param orderInfoId
 * @Description:阅点扣费消息推送
 */
	public static void sendOrderReadPointMSG(Long userId, String userAccount, Long speakforId, 
			String chargebackTotal, String buyRc, String giftRc, Integer channel, Long orderTime,Integer speakforType,Long orderInfoId){	
		try{
			// A null type defaults to 1, the type both charge helpers use.
			if(speakforType == null){
				speakforType = 1;
			}
			
				// Only positive prices are published; the message joins ten values with commas in
				// the order userId, userAccount, speakforId, chargebackTotal, buyRc, giftRc,
				// channel, orderTime, speakforType, orderInfoId.
				if(Integer.valueOf(chargebackTotal)>0){
					StringBuilder OrderReadPointBuffer = new StringBuilder();
					OrderReadPointBuffer.append(userId
								.toString()).append(",")
								.append(userAccount
								.toString()).append(",")
								.append(speakforId.toString())
								.append(",")
								.append(chargebackTotal
								.toString()).append(",")
								.append(buyRc.toString())
								.append(",")
								.append(giftRc.toString())
								.append(",")
								.append(channel.toString())
								.append(",")
								.append(orderTime.toString()).append(",")
								.append(speakforType.toString())
								.append(",")
								.append(orderInfoId.toString());
					// The joined text is sent through MetaMQSend under the name
					// ReadPoidRollingOrderChargeDetail.
					MetaMQSend.sendMessage(
							"ReadPoidRollingOrderChargeDetail", OrderReadPointBuffer.toString());
				}
		}catch(Exception e){
			// Failures, including a null field or a non-numeric price, are logged and not
			// rethrown, so the deduction already saved by the caller stands.
			logger.error("sendOrderReadPointMSG have exception.", e);
		}
		
	}
}
