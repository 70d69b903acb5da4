/*
 * Backs the service and DAO interfaces that ReadPointPayUtil needs with static maps and lists,
 * through the Orders and Currencies classes and lambdas built per call, then calls the utility in
 * five numbered sections. State carries across sections: orders created up front are changed by
 * the first and third sections, the result of checking order 1003 in section 2 is reused in
 * section 3, and read-currency rows change from one subscription to the next. Each result and the
 * stored objects are printed with reflection-based toString.
 */
package com.raltetec.example.pay;

import com.raltetec.prodcutClient.bizManager.RechargerOrderManager;
import com.raltetec.prodcutClient.dao.OrderRcConsumeDao;
import com.raltetec.prodcutClient.dao.UserReadCurrencyDao;
import com.raltetec.prodcutClient.domain.TMonthProduct;
import com.raltetec.prodcutClient.domain.TOrderRcConsume;
import com.raltetec.prodcutClient.domain.TProduct;
import com.raltetec.prodcutClient.domain.TRechargeOrder;
import com.raltetec.prodcutClient.domain.TUserReadCurrency;
import com.raltetec.prodcutClient.domain.query.ReadPoidOrderChargeDetailQuery;
import com.raltetec.prodcutClient.domain.result.BaseResult;
import com.raltetec.prodcutClient.service.MonthProductService;
import com.raltetec.prodcutClient.service.OrderService;
import com.raltetec.prodcutClient.service.ProductService;
import com.raltetec.prodcutClient.service.RechargeOrderService;
import com.raltetec.prodcutClient.util.ConstantsUtil;
import com.raltetec.prodcutClient.util.MetaMQSend;
import com.raltetec.prodcutClient.util.ReadPointPayUtil;
import com.raltetec.uic.client.service.external.SCFQueryConsumerService;
import com.raltetec.uic.client.service.external.SCFUserInfoService;
import com.raltetec.uic.common.model.user.TDict;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Runs each job of ReadPointPayUtil on orders, read-currency accounts and products kept in
 * memory, and prints what each call returned and what was stored; the messages sent through
 * MetaMQSend show as its log lines.
 */
public class PayExample {

	/**
	 * All in-memory state is static and shared by every helper and section; nothing resets it
	 * except the two lists cleared per subscription.
	 */
	static final Map<Long, TRechargeOrder> ORDERS = new HashMap<>();
	static final Map<Long, TUserReadCurrency> CURRENCIES = new HashMap<>();
	static final Map<String, Long> USERS = new HashMap<>();
	static final Map<Long, TMonthProduct> MONTH_PRODUCTS = new HashMap<>();
	static final Map<String, TProduct> PRODUCTS = new HashMap<>();
	static final List<TOrderRcConsume> CONSUMES = new ArrayList<>();
	static final List<ReadPoidOrderChargeDetailQuery> CHARGE_DETAILS = new ArrayList<>();

	/** Orders by id; an update of an order that is not stored changes nothing and fails. */
	static class Orders implements RechargerOrderManager {
		public TRechargeOrder queryRechargeOrderByOrderId(Long orderId) {
			return ORDERS.get(orderId);
		}

		public boolean updateRechargeOrder(TRechargeOrder order) {
			// Map.replace stores only when the id is already present and returns the old value, so
			// an unknown or null id returns false and adds nothing.
			return ORDERS.replace(order.getOrderId(), order) != null;
		}
	}

	/** Read-currency rows by user id; an update is written only while the total is still the one read. */
	static class Currencies implements UserReadCurrencyDao {
		public TUserReadCurrency getTUserReadCurrencyByUserAccount(Long userId) {
			return CURRENCIES.get(userId);
		}

		public void saveUserReadCurrency(TUserReadCurrency row) {
			CURRENCIES.put(row.getUserId(), row);
		}

		public boolean updateTUserReadCurrencyByUserAccount(Long userId, String totalBalance, String buyBalance,
				String giftBalance, String expiredBalance, String todayExpired, String oldTotalBalance) {
			TUserReadCurrency row = CURRENCIES.get(userId);
			// Works like a compare-and-set on the total: with alice's total at 180, an update
			// carrying old total 180 is applied, and a second one still carrying 180 after the
			// total changed is refused.
			if (row == null || !row.getTotalBalance().equals(oldTotalBalance)) {
				return false;
			}
			row.setTotalBalance(totalBalance);
			row.setBuyBalance(buyBalance);
			row.setGiftBalance(giftBalance);
			row.setExpiredBalance(expiredBalance);
			row.setTodayExpired(todayExpired);
			// Only an applied update refreshes the update time.
			row.setUpdateTime(new Timestamp(System.currentTimeMillis()));
			return true;
		}
	}

	public static void main(String[] args) {
		Logger root = Logger.getRootLogger();
		// The console appender and WARN level are set only when log4j has no root appender yet, so
		// an existing configuration is left alone.
		if (!root.getAllAppenders().hasMoreElements()) {
			root.addAppender(new ConsoleAppender(new PatternLayout("  %-5p %c{1}: %m%n")));
			root.setLevel(Level.WARN);
		}
		// INFO on MetaMQSend lets its send lines through the WARN root.
		Logger.getLogger(MetaMQSend.class).setLevel(Level.INFO);

		Orders manager = new Orders();
		// Order fixtures: 1001 at step 0 already paid with trade OLD-TRADE, 1002 at step 1, 1003
		// unpaid at step 0, 1004 with status 1 and trade WX-PAID; each has pay fee 600.
		order(1001L, 0, 0, 600, "OLD-TRADE");
		order(1002L, 1, 0, 600, null);
		order(1003L, 0, 0, 600, null);
		order(1004L, 0, 1, 600, "WX-PAID");

		System.out.println("1. updateSignOrder");
		// The receipt carries only the order id and channel 1, no fee or trade number.
		show("order 1001, mark 2", ReadPointPayUtil.updateSignOrder(manager, 2, receipt(1001L, null, null)));
		show("stored 1001", ORDERS.get(1001L));
		show("no order id", ReadPointPayUtil.updateSignOrder(manager, 2, receipt(null, null, null)));
		show("unknown order 9999", ReadPointPayUtil.updateSignOrder(manager, 2, receipt(9999L, null, null)));
		show("order 1002 at step 1", ReadPointPayUtil.updateSignOrder(manager, 2, receipt(1002L, null, null)));

		System.out.println("2. checkSubParams");
		// Looks orders up in ORDERS; an unknown id gives a result from getResultObj(-1, ...) with
		// a message naming the id.
		RechargeOrderService orderService = orderId -> {
			BaseResult r = new BaseResult();
			TRechargeOrder o = ORDERS.get(orderId);
			return o == null ? r.getResultObj(-1, "no order " + orderId) : found(o);
		};
		// Kept because section 3 passes this result to updateSubOrder for the same order.
		BaseResult checked = ReadPointPayUtil.checkSubParams(receipt(1003L, 600, "WX-1003"), orderService, manager);
		show("order 1003, fee 600", checked);
		show("order 1003, fee 500", ReadPointPayUtil.checkSubParams(receipt(1003L, 500, null), orderService, manager));
		show("unknown order 9999", ReadPointPayUtil.checkSubParams(receipt(9999L, 600, null), orderService, manager));
		show("processed order 1004", ReadPointPayUtil.checkSubParams(receipt(1004L, 600, null), orderService, manager));

		System.out.println("3. updateSubOrder");
		show("order 1003, trade WX-1003", ReadPointPayUtil.updateSubOrder(receipt(1003L, 600, "WX-1003"), checked, manager));
		show("stored 1003", ORDERS.get(1003L));
		show("order 9999 not stored", ReadPointPayUtil.updateSubOrder(receipt(9999L, 600, "WX-9999"),
				found(receipt(9999L, 600, null)), manager));

		System.out.println("4. subscribeByReadCurrency (month product 30 and type-6 product 31 cost 50)");
		// Accounts mapped to user ids; user 8 has no read-currency row, and the phone-style
		// account passed below is not itself a key.
		USERS.put("alice", 7L);
		USERS.put("13800138000", 8L);
		USERS.put("bob", 9L);
		// alice has 100 bought and 80 gift, total 180; bob has 20 and 10, total 30, below the
		// price 50.
		currency(7L, "alice", 100, 80, "60", "70");
		currency(9L, "bob", 20, 10, "0", "0");
		monthProduct(30L, 1, "P30", "50");
		monthProduct(31L, 6, "P31", "50");
		subscribe("alice, flag true, product 30", "alice", "30", true, 7L);
		subscribe("alice, flag false, type-6 product 31", "alice", "31", false, 7L);
		subscribe("alice, flag false, product 30 (gift first)", "alice", "30", false, 7L);
		subscribe("+86 138-0013-8000, known as 13800138000, no read-currency row", "+86 138-0013-8000", "30", false, 8L);
		subscribe("bob, balance 30", "bob", "30", false, 9L);
		// Blank and unknown accounts have no user id; null is passed so no currency row is printed
		// for them.
		subscribe("blank account", " ", "30", false, null);
		subscribe("unknown account nobody", "nobody", "30", false, null);

		System.out.println("5. sendOrderReadPointMSG");
		System.out.println("charge 50:");
		ReadPointPayUtil.sendOrderReadPointMSG(7L, "alice", 88L, "50", "20", "30", ConstantsUtil.PlatformChannel_Text, System.currentTimeMillis(), 1, 0L);
		System.out.println("charge 0: (nothing sent)");
		ReadPointPayUtil.sendOrderReadPointMSG(7L, "alice", 88L, "0", "0", "0", ConstantsUtil.PlatformChannel_Text, System.currentTimeMillis(), 1, 0L);
	}

	static void subscribe(String label, String account, String monthProductId, boolean flag, Long userId) {
		// Cleared per call so the printed records belong to this subscription only.
		CONSUMES.clear();
		CHARGE_DETAILS.clear();
		TRechargeOrder order = new TRechargeOrder();
		order.setUserAccount(account);
		order.setBookId(monthProductId);
		order.setRechargeWay(1);
		order.setUserId(0L);
		order.setRechargeChannel(1);
		// Any account missing from USERS resolves to null.
		SCFUserInfoService users = USERS::get;
		// Returns the same district for every user.
		SCFQueryConsumerService consumers = (id, userAccount) -> {
			TDict district = new TDict();
			district.setCodeValue("021");
			district.setCodeName("Shanghai");
			return district;
		};
		MonthProductService months = MONTH_PRODUCTS::get;
		ProductService products = PRODUCTS::get;
		OrderService orders = CHARGE_DETAILS::add;
		OrderRcConsumeDao consumes = CONSUMES::add;
		System.out.println(label + ":");
		Integer result = ReadPointPayUtil.subscribeByReadCurrency(order, 88L, flag, users, new Currencies(), consumes,
				consumers, months, products, orders);
		System.out.println("  returned " + result);
		// HashMap.get(null) returns null, so a null user id simply skips this print.
		if (CURRENCIES.get(userId) != null) {
			show("read currency of user " + userId, CURRENCIES.get(userId));
		}
		for (TOrderRcConsume consume : CONSUMES) {
			show("consume record", consume);
		}
		for (ReadPoidOrderChargeDetailQuery detail : CHARGE_DETAILS) {
			show("charge detail to OrderService", detail);
		}
	}

	static void order(Long id, int step, int status, Integer payFee, String tradeNo) {
		TRechargeOrder o = receipt(id, payFee, tradeNo);
		o.setOperationStep(step);
		o.setOrderStatus(status);
		// Pay time is set only for orders that already have a trade number.
		o.setPayTime(tradeNo == null ? null : new Timestamp(System.currentTimeMillis()));
		ORDERS.put(id, o);
	}

	/**
	 * Sets only id, fee, trade number and channel 1; step, status and the other fields stay at
	 * their defaults.
	 */
	static TRechargeOrder receipt(Long id, Integer payFee, String tradeNo) {
		TRechargeOrder o = new TRechargeOrder();
		o.setOrderId(id);
		o.setPayFee(payFee);
		o.setPayTradeNo(tradeNo);
		o.setRechargeChannel(1);
		return o;
	}

	static BaseResult found(TRechargeOrder order) {
		BaseResult r = new BaseResult();
		r.setDefaultModule(order);
		return r;
	}

	/**
	 * The total is the sum of bought and gift as a decimal string, e.g. 100 and 80 give "180".
	 */
	static void currency(Long userId, String account, int buy, int gift, String expired, String todayExpired) {
		TUserReadCurrency row = new TUserReadCurrency();
		row.setUserId(userId);
		row.setUserAccount(account);
		row.setTotalBalance(String.valueOf(buy + gift));
		row.setBuyBalance(String.valueOf(buy));
		row.setGiftBalance(String.valueOf(gift));
		row.setExpiredBalance(expired);
		row.setTodayExpired(todayExpired);
		CURRENCIES.put(userId, row);
	}

	/**
	 * The month product id leads to productOutId, which keys the TProduct whose accountMsg holds
	 * the price.
	 */
	static void monthProduct(Long id, int type, String productOutId, String price) {
		TMonthProduct month = new TMonthProduct();
		month.setMonthProductType(type);
		month.setProductOutId(productOutId);
		MONTH_PRODUCTS.put(id, month);
		TProduct product = new TProduct();
		product.setAccountMsg(price);
		PRODUCTS.put(productOutId, product);
	}

	static void show(String label, BaseResult r) {
		// Message and module are printed only when non-null.
		System.out.println("  " + label + ": code " + r.getResultCode() + (r.getResultMsg() == null ? "" : " " + r.getResultMsg())
				+ (r.getDefaultModule() == null ? "" : ", module " + text(r.getDefaultModule())));
	}

	static void show(String label, Object bean) {
		System.out.println("  " + label + ": " + text(bean));
	}

	static String text(Object bean) {
		// SHORT_PREFIX_STYLE prints the simple class name and field=value pairs in brackets.
		return ReflectionToStringBuilder.toString(bean, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
