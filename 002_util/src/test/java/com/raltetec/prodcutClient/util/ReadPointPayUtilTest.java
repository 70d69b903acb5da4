/*
 * Tests ReadPointPayUtil against Mockito mocks of every service and DAO it takes, with a log4j
 * appender that records what MetaMQSend logs. The order tests walk the three order steps:
 * updateSignOrder marks an open order, checkSubParams checks a payment receipt against the stored
 * order, and updateSubOrder stores it as paid. The subscribe helper fakes user 7's account row and
 * a 50-point month product, then calls subscribeByReadCurrency. The tests read its results as 1
 * for charged, 2 for an unknown or blank user and 3 for a short balance.
 */
package com.raltetec.prodcutClient.util;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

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
import com.raltetec.uic.client.service.external.SCFQueryConsumerService;
import com.raltetec.uic.client.service.external.SCFUserInfoService;
import com.raltetec.uic.common.model.user.TDict;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.mockito.ArgumentCaptor;

class ReadPointPayUtilTest {

	private final RechargerOrderManager manager = mock(RechargerOrderManager.class);
	private final SCFUserInfoService users = mock(SCFUserInfoService.class);
	private final UserReadCurrencyDao currency = mock(UserReadCurrencyDao.class);
	private final OrderRcConsumeDao consumes = mock(OrderRcConsumeDao.class);
	private final SCFQueryConsumerService consumers = mock(SCFQueryConsumerService.class);
	private final MonthProductService months = mock(MonthProductService.class);
	private final ProductService products = mock(ProductService.class);
	private final OrderService orders = mock(OrderService.class);

	/** messages MetaMQSend logged */
	private final List<String> sent = new ArrayList<>();
	/**
	 * Keeps each rendered message from MetaMQSend's logger, which the assertions read as a topic
	 * plus comma-joined fields.
	 */
	private final AppenderSkeleton mq = new AppenderSkeleton() {
		protected void append(LoggingEvent event) {
			sent.add(event.getRenderedMessage());
		}
		public void close() {
		}
		public boolean requiresLayout() {
			return false;
		}
	};

	@BeforeEach
	void captureMq() {
		// log4j loggers are process-wide, so the appender is added per test and removed
		// afterwards; a leftover one would keep filling an earlier instance's list.
		Logger.getLogger(MetaMQSend.class).addAppender(mq);
	}

	@AfterEach
	void releaseMq() {
		Logger.getLogger(MetaMQSend.class).removeAppender(mq);
	}

	/**
	 * Every order starts with a trade number and a pay time, so the tests can see signing clear
	 * both.
	 */
	private static TRechargeOrder order(Long id, int step, int status, Integer payFee) {
		TRechargeOrder o = new TRechargeOrder();
		o.setOrderId(id);
		o.setOperationStep(step);
		o.setOrderStatus(status);
		o.setPayFee(payFee);
		o.setPayTradeNo("T0");
		o.setPayTime(new Timestamp(1000));
		return o;
	}

	@Test
	void updateSignOrderMarksAnOpenOrder() {
		TRechargeOrder stored = order(5L, 0, 0, 100);
		when(manager.queryRechargeOrderByOrderId(5L)).thenReturn(stored);
		when(manager.updateRechargeOrder(stored)).thenReturn(true);

		// The result holds the stored order, so the sign value 3 lands on stored rather than on
		// the argument.
		BaseResult r = ReadPointPayUtil.updateSignOrder(manager, 3, order(5L, 0, 0, null));

		assertTrue(r.isSuccess());
		assertSame(stored, r.getDefaultModule());
		assertEquals(3, stored.getOperationStep());
		assertEquals(3, stored.getOrderStatus());
		assertNull(stored.getPayTime());
		assertNull(stored.getPayTradeNo());
		verify(manager).updateRechargeOrder(stored);
	}

	@Test
	void updateSignOrderRejectsMissingAndHandledOrders() {
		// Order 6 already has step 1, so updateSignOrder reports it as handled.
		when(manager.queryRechargeOrderByOrderId(6L)).thenReturn(order(6L, 1, 0, 100));
		assertEquals("订单标识为空", ReadPointPayUtil.updateSignOrder(manager, 3, order(null, 0, 0, null)).getResultMsg());
		// Order 7 is not stubbed, so the mock returns null.
		assertEquals("订单不存在", ReadPointPayUtil.updateSignOrder(manager, 3, order(7L, 0, 0, null)).getResultMsg());
		BaseResult handled = ReadPointPayUtil.updateSignOrder(manager, 3, order(6L, 0, 0, null));
		assertEquals(-1, handled.getResultCode());
		assertEquals("订购订单已处理", handled.getResultMsg());
		verify(manager, never()).updateRechargeOrder(any());
	}

	@Test
	void checkSubParamsReturnsTheOpenOrderWhenFeesMatch() {
		RechargeOrderService service = mock(RechargeOrderService.class);
		TRechargeOrder open = order(5L, 0, 0, 100);
		TRechargeOrder paid = order(6L, 0, 1, 100);
		// Mockito uses the last matching stub, so this catch-all failure answers every id except 5
		// and 6.
		when(service.queryRechargeOrderByOrderId(anyLong())).thenReturn(new BaseResult().getResultObj(-1, "none"));
		when(service.queryRechargeOrderByOrderId(5L)).thenAnswer(i -> found(open));
		when(service.queryRechargeOrderByOrderId(6L)).thenAnswer(i -> found(paid));

		BaseResult ok = ReadPointPayUtil.checkSubParams(order(5L, 0, 0, 100), service, manager);
		assertTrue(ok.isSuccess());
		assertSame(open, ok.getDefaultModule());

		// A receipt fee of 99 against the stored 100 gives -1.
		BaseResult fee = ReadPointPayUtil.checkSubParams(order(5L, 0, 0, 99), service, manager);
		assertEquals(-1, fee.getResultCode());
		assertEquals("回执金额与订单金额不符", fee.getResultMsg());
		// The service's own message, none, is not passed on.
		assertEquals("订单不存在", ReadPointPayUtil.checkSubParams(order(8L, 0, 0, 100), service, manager).getResultMsg());
		// Order 6 has status 1, so it is already paid.
		assertEquals("订单已处理", ReadPointPayUtil.checkSubParams(order(6L, 0, 0, 100), service, manager).getResultMsg());
	}

	private static BaseResult found(TRechargeOrder order) {
		BaseResult r = new BaseResult();
		r.setDefaultModule(order);
		return r;
	}

	@Test
	void updateSubOrderStoresThePaidOrder() {
		TRechargeOrder stored = order(5L, 0, 0, 100);
		TRechargeOrder receipt = order(5L, 0, 0, 100);
		receipt.setPayTradeNo("WX42");
		// The second update reports false, so the second call below ends with -2.
		when(manager.updateRechargeOrder(stored)).thenReturn(true, false);

		BaseResult r = ReadPointPayUtil.updateSubOrder(receipt, found(stored), manager);
		assertTrue(r.isSuccess());
		// Status becomes 1 and the trade number comes from the receipt, both written on the stored
		// object.
		assertEquals(1, stored.getOrderStatus());
		assertEquals("WX42", stored.getPayTradeNo());
		verify(manager).updateRechargeOrder(stored);

		assertEquals(-2, ReadPointPayUtil.updateSubOrder(receipt, found(stored), manager).getResultCode());
		BaseResult none = ReadPointPayUtil.updateSubOrder(receipt, new BaseResult().getResultObj(-1, "订单不存在"), manager);
		assertEquals(-1, none.getResultCode());
		assertEquals("订单不存在", none.getResultMsg());
	}

	/** user 7's read-currency row, as the DAO holds it */
	private final AtomicReference<TUserReadCurrency> stored = new AtomicReference<>();

	/** user "alice" is 7, month product 30 of the given type costs 50 read points */
	private Integer subscribe(String account, boolean flag, int monthType, TUserReadCurrency row) {
		// stored plays the DAO table: reads see its current value and saves replace it, so a row
		// created during the call is visible afterwards.
		stored.set(row);
		// Only alice maps to user 7; any other account gets null from the mock.
		when(users.getUserByUniqueIdentifier("alice")).thenReturn(7L);
		when(currency.getTUserReadCurrencyByUserAccount(7L)).thenAnswer(i -> stored.get());
		doAnswer(i -> {
			stored.set(i.getArgument(0));
			return null;
		}).when(currency).saveUserReadCurrency(any());
		when(currency.updateTUserReadCurrencyByUserAccount(anyLong(), any(), any(), any(), any(), any(), any())).thenReturn(true);
		TMonthProduct month = new TMonthProduct();
		month.setMonthProductType(monthType);
		month.setProductOutId("P30");
		when(months.getMonthProduct(30L)).thenReturn(month);
		TProduct product = new TProduct();
		product.setAccountMsg("50");
		when(products.getProductByProductOutId("P30")).thenReturn(product);
		when(orders.addReadPoidOrderChargeDetailOfThirdPartyPay(any())).thenReturn(true);
		TRechargeOrder o = new TRechargeOrder();
		o.setUserAccount(account);
		// bookId 30 matches the month product stub, whose product P30 costs 50.
		o.setBookId("30");
		o.setRechargeWay(1);
		// Ignored for charging: every record carries 7, the id looked up from the account.
		o.setUserId(99L);
		// 88 becomes the speakfor id in the consume record, the charge detail and the message.
		return ReadPointPayUtil.subscribeByReadCurrency(o, 88L, flag, users, currency, consumes, consumers, months, products, orders);
	}

	private static TUserReadCurrency row(int buy, int gift, String expired, String today) {
		TUserReadCurrency r = new TUserReadCurrency();
		r.setTotalBalance(String.valueOf(buy + gift));
		r.setBuyBalance(String.valueOf(buy));
		r.setGiftBalance(String.valueOf(gift));
		r.setExpiredBalance(expired);
		r.setTodayExpired(today);
		return r;
	}

	private TOrderRcConsume consumed(String buyRc, String giftRc) {
		ArgumentCaptor<TOrderRcConsume> c = ArgumentCaptor.forClass(TOrderRcConsume.class);
		verify(consumes).saveOrderRcConsume(c.capture());
		TOrderRcConsume saved = c.getValue();
		// verify without a count means exactly one record was saved; discountRc holds the full
		// price, and buyRc and giftRc hold its split.
		assertEquals(List.of(88L, 7L, "50", buyRc, giftRc, ConstantsUtil.PlatformChannel_Text),
				List.of(saved.getSpeakforId(), saved.getUserId(), saved.getDiscountRc(), saved.getBuyRc(), saved.getGiftRc(), saved.getChannel()));
		return saved;
	}

	@ParameterizedTest
	@CsvSource({ "true,1", "false,6" })
	void buyOnlyChargesBoughtPointsAndRecordsTheDetail(boolean flag, int monthType) {
		// Flag true, or flag false with month type 6, takes the buy-only path.
		assertEquals(1, subscribe("alice", flag, monthType, row(100, 80, "60", "70")));

		// Total 180 and buy 100 each drop by 50, while gift, expired and today stay the same; 180
		// is passed as the old total.
		verify(currency).updateTUserReadCurrencyByUserAccount(7L, "130", "50", "80", "60", "70", "180");
		consumed("50", "0");
		ArgumentCaptor<ReadPoidOrderChargeDetailQuery> d = ArgumentCaptor.forClass(ReadPoidOrderChargeDetailQuery.class);
		verify(orders).addReadPoidOrderChargeDetailOfThirdPartyPay(d.capture());
		// The detail carries order id 0 and puts the whole charge on bought points; no message is
		// sent.
		assertEquals(List.of("50", "50", "0", 88L, 7L, 0L),
				List.of(d.getValue().getChargebackTotal(), d.getValue().getBuyRc(), d.getValue().getGiftRc(),
						d.getValue().getSpeakforId(), d.getValue().getUserId(), d.getValue().getOrderId()));
		assertTrue(sent.isEmpty());
	}

	/**
	 * Flag false with month type 1 spends gift points first. In row one, gift 80 covers all 50, so
	 * gift goes to 30, expired from 60 to 10 and today from 70 to 20. In row three, gift 30 pays
	 * 30 and buy pays the other 20, leaving buy at 80 and the rest at 0. In row five there is no
	 * gift, so buy pays everything and expired and today stay at 5.
	 */
	@ParameterizedTest
	@CsvSource({
			// gift, expired, today -> total, buy, gift, expired, today, buyRc, giftRc
			"80, 60, 70, 130, 100, 30, 10, 20, 0, 50",
			"80, 40, 70, 130, 100, 30, 0, 70, 0, 50",
			"30, 20, 10, 80, 80, 0, 0, 0, 20, 30",
			"50, 60, 60, 100, 100, 0, 0, 0, 0, 50",
			"0, 5, 5, 50, 50, 0, 5, 5, 50, 0" })
	void giftFirstSplitsTheChargeAndSendsIt(int gift, String expired, String today, String total, String buy,
			String newGift, String newExpired, String newToday, String buyRc, String giftRc) {
		assertEquals(1, subscribe("alice", false, 1, row(100, gift, expired, today)));

		// The last argument is the total before the charge, 100 plus gift, which the DAO compares
		// before writing.
		verify(currency).updateTUserReadCurrencyByUserAccount(7L, total, buy, newGift, newExpired, newToday,
				String.valueOf(100 + gift));
		TOrderRcConsume saved = consumed(buyRc, giftRc);
		// The gift-first path sends a message instead of recording a charge detail.
		verify(orders, never()).addReadPoidOrderChargeDetailOfThirdPartyPay(any());
		assertEquals(1, sent.size());
		// The message time equals the consume record's chargeTime.
		assertEquals("topic=ReadPoidRollingOrderChargeDetail message=7,alice,88,50," + buyRc + "," + giftRc + ",1,"
				+ saved.getChargeTime().getTime() + ",1,0", sent.get(0));
	}

	@Test
	void shortBalanceChargesNothing() {
		// buy-only looks at the bought points, gift-first at the total
		assertEquals(3, subscribe("alice", true, 1, row(40, 80, "0", "0")));
		// Total 40 is below 50; the buy-only call above failed on buy 40 even with a total of 120.
		assertEquals(3, subscribe("alice", false, 1, row(30, 10, "0", "0")));
		verify(currency, never()).updateTUserReadCurrencyByUserAccount(anyLong(), any(), any(), any(), any(), any(), any());
		verifyNoInteractions(consumes);
	}

	@Test
	void blankAccountAndUnknownUserFail() {
		// A blank account fails the same way as an unknown one.
		assertEquals(2, subscribe(" ", false, 1, row(100, 0, "0", "0")));
		assertEquals(2, subscribe("bob", false, 1, row(100, 0, "0", "0")));
		verifyNoInteractions(consumes);
	}

	@Test
	void userWithoutReadCurrencyGetsAZeroRow() {
		TDict area = new TDict();
		area.setCodeValue("021");
		area.setCodeName("上海");
		when(consumers.queryDistrict(7L, "alice")).thenReturn(area);

		// With no row, a zero-balance row with the user's district is saved first, and then the
		// charge fails as short.
		assertEquals(3, subscribe("alice", false, 1, null));
		TUserReadCurrency r = stored.get();
		assertEquals(List.of(7L, "alice", "021", "上海", "0", "0", "0", "0"), List.of(r.getUserId(), r.getUserAccount(),
				r.getAreaId(), r.getAreaName(), r.getTotalBalance(), r.getBuyBalance(), r.getGiftBalance(), r.getExpiredBalance()));
	}

	@Test
	void mobileAccountIsNormalisedBeforeTheLookup() {
		when(users.getUserByUniqueIdentifier("13800138000")).thenReturn(7L);
		// The spaced, hyphenated +86 account is reduced to 11 digits before the user lookup, and
		// the record stores that form.
		assertEquals(1, subscribe("+86 138-0013-8000", true, 1, row(100, 0, "0", "0")));
		assertEquals("13800138000", consumed("50", "0").getUserAccount());
	}

	@Test
	void sendOrderReadPointMsgSendsOnlyPositiveCharges() {
		// A zero charge sends nothing; with null as the ninth argument, the message still shows 1
		// in that place.
		ReadPointPayUtil.sendOrderReadPointMSG(7L, "alice", 88L, "0", "0", "0", 1, 1000L, null, 0L);
		assertTrue(sent.isEmpty());
		ReadPointPayUtil.sendOrderReadPointMSG(7L, "alice", 88L, "50", "20", "30", 1, 1000L, null, 0L);
		assertEquals(List.of("topic=ReadPoidRollingOrderChargeDetail message=7,alice,88,50,20,30,1,1000,1,0"), sent);
	}
}
