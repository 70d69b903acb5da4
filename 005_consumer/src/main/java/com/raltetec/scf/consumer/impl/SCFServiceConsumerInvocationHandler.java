/*
 * Turns calls on a service interface proxy into either a direct call on a worker found in the
 * local socket server or a remote call through a client from the connection manager. Each call
 * passes through ProfilerAndStateDecorator, which times it, writes stat logs and warns on slow
 * calls, into ServiceInvokerImpl, which builds an InvokeTypeDecision (call type, target URL,
 * client) and then dispatches in tryInvoke. Provider URLs arrive through providersListener, which
 * replaces providerDatas and zeroes the matching counters. Static counter maps, keyed by method
 * name plus provider URL, hold a load score and an average response time that getTarget uses to
 * pick the least loaded provider. A per-call context map carries targetURL, costTime1, costTime2,
 * timeout and methodArgSigs from the inner invoker back to the decorator.
 */
package com.raltetec.scf.consumer.impl;

import com.bradafen.remoting.Client;
import com.bradafen.remoting.TimeoutException;
import com.bradafen.remoting.impl.DefaultConnectionManager;
import com.raltetec.registry.client.SubscriberDataObserver;
import com.raltetec.registry.common.lang.diagnostic.Profiler;
import com.raltetec.scf.SCFCallbackListener;
import com.raltetec.scf.configuration.SCFConfiguration;
import com.raltetec.scf.configuration.SCFConfigurationMBean;
import com.raltetec.scf.consumer.SCFResponseFuture;
import com.raltetec.scf.consumer.ServiceInvoker;
import com.raltetec.scf.domain.MethodSpecial;
import com.raltetec.scf.domain.SCFRequest;
import com.raltetec.scf.domain.SCFServiceMetaData;
import com.raltetec.scf.exception.SCFException;
import com.raltetec.scf.mina.domain.SCFConstants;
import com.raltetec.scf.mina.domain.SCFResponse;
import com.raltetec.scf.provider.impl.SCFSocketServerMBean;
import com.raltetec.scf.stat.StatUtil;
import com.raltetec.scf.util.LoggerInit;
import com.raltetec.scf.util.SCFServiceTargetUtil;
import com.raltetec.statistics.StatLog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;

/**
 * 客户端代理，屏蔽远程调用逻辑
 * 
 */
public class SCFServiceConsumerInvocationHandler implements InvocationHandler {
	private static Log LOGGER = LoggerInit.LOGGER;
	/**
	 * The trace level is read once when the class loads, so a later change to the logger level
	 * does not turn the trace messages in tryInvoke on or off.
	 */
	private static boolean isTraceEnabled = LOGGER.isTraceEnabled();
	private static final String TOSTRING_METHOD = "toString";
	// 8种基本类型的默认值
	static Map<Class<?>, Object> primitives = new HashMap<Class<?>, Object>();
	private static final int RETRY_TIMES = 3;
	private final String serviceUniqueName;
	private final SCFServiceMetaData metadata;
	private final ServiceInvoker invoker;
	private static final String DEFAULT_TOPIC = "SCF";
	// 服务端地址信息局部缓存
	private volatile List<Object> providerDatas;
	/**
	 * Per-call load score, keyed by the method name joined directly to the provider URL. It is
	 * static, so every handler instance in the JVM shares it. Each remote call adds the key's
	 * current average to it, and getTarget sends the next call to the provider with the smallest
	 * score.
	 */
	private static ConcurrentHashMap<String, AtomicLong> unAckedTimes = new ConcurrentHashMap<String, AtomicLong>();
	/**
	 * averageTotal sums the milliseconds of calls finished since the last average was computed,
	 * and averageCount counts those calls. averageTimestamp holds when the average was last
	 * computed.
	 */
	private static ConcurrentHashMap<String, AtomicLong> averageTotal = new ConcurrentHashMap<String, AtomicLong>();
	/**
	 * Average response time in units of 1/25 ms, recomputed at most about once a second in the
	 * finally block of ServiceInvokerImpl.invokeService.
	 */
	private static ConcurrentHashMap<String, AtomicLong> averageTimes = new ConcurrentHashMap<String, AtomicLong>();
	private static ConcurrentHashMap<String, AtomicLong> averageCount = new ConcurrentHashMap<String, AtomicLong>();
	private static ConcurrentHashMap<String, AtomicLong> averageTimestamp = new ConcurrentHashMap<String, AtomicLong>();
	/**
	 * 	服务端地址列表信息变更事件监听者
	 */
	private final SubscriberDataObserver providersListener = new SubscriberDataObserver() {
		@Override
		public void handleData(String dataId, List<Object> datas) {
			// Builds a fresh list without null entries and publishes it with one write to the
			// volatile field. getTarget reads that field once, so it sees either the whole old
			// list or the whole new one. A null push gives an empty list, and later calls then
			// fail with no target.
			ArrayList<Object> tmpProviderDatas = new ArrayList<Object>();
			if (datas != null) {
				for (Object providerData : datas) {
					if (providerData != null) {
						tmpProviderDatas.add(providerData);
					}
				}
			}
			providerDatas = tmpProviderDatas;
            StringBuilder sb = new StringBuilder();
            sb.append("收到推送下来的服务提供者地址, 服务名[").append(serviceUniqueName);
            sb.append("], 地址列表为:").append("\n");
            for(Object o:tmpProviderDatas){
            	sb.append("  >>> ").append((String)o).append("\n");
            	// Every pushed provider starts over with zeroed counters, so load scores and
            	// averages gathered before the push no longer steer the choice.
            	clearTarget(unAckedTimes,(String)o);
            	clearTarget(averageTotal,(String)o);
            	clearTarget(averageTimes,(String)o);
            	clearTarget(averageCount,(String)o);
            	clearTarget(averageTimestamp,(String)o);
            }	
            LOGGER.warn(sb.toString());
		}
		
		// Matching is by substring, so any key containing the provider URL is set to zero whatever
		// method name precedes it. Entries are zeroed in place, not removed.
		private void clearTarget(ConcurrentHashMap<String, AtomicLong> counters, String provider) {
			Iterator iter = counters.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				String key = (String) entry.getKey();
				if(key.contains(provider)){
					AtomicLong val = (AtomicLong) entry.getValue();
					val.set(0);
				}
			}			
		}

	};

	/**
	 * InvokeTypeDecision looks for a local worker only when the socket server is not null, so
	 * passing null makes every call remote.
	 */
	public SCFServiceConsumerInvocationHandler(SCFServiceMetaData _metadata,SCFSocketServerMBean _socketServer,SCFConfigurationMBean configuration) {
		this.metadata = _metadata;
		this.serviceUniqueName = metadata.getUniqueName();
		// Decorator设计模式，分段统计性能
		// The profiling decorator wraps the real invoker, so its timing and stat logging cover
		// target choice, connection and the remote call.
		invoker = new ProfilerAndStateDecorator(new ServiceInvokerImpl(_metadata,_socketServer), _metadata,configuration);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		// Any method named toString, in any letter case and with any arguments, is answered here
		// with the proxy class name and never reaches the invoker chain.
		if (TOSTRING_METHOD.equalsIgnoreCase(method.getName())) {
			return proxy.getClass().getName();
		}
		// A new context per call lets ServiceInvokerImpl hand values back to the profiling
		// decorator. Null args, which a proxy passes for no-argument methods, become an empty
		// array.
		final Map<String, Object> context = new HashMap<String, Object>();
		return invoker.invokeService(method, args == null ? new Object[0]
				: args, context);
	}

	/**
	 * 检查public Object invoke();方法返回的结果是否为异常对象
	 * 
	 * @param appResp
	 * @param method
	 */
	public static void checkAppRespForException(Object appResp, Method method)
			throws Throwable {
		// 新版异常处理
		if (appResp instanceof Throwable) {
			// A Throwable returned by the provider is rethrown unchanged when the interface method
			// declares it or a supertype of it, and is wrapped in SCFException otherwise. A
			// response that is neither a Throwable nor an SCFResponse returns normally.
			Throwable appException = (Throwable) appResp;
			for (Class<?> exceptionType : method.getExceptionTypes()) {
				// 声明的异常则直接抛出
				if (exceptionType.isAssignableFrom(appException.getClass()))
					throw appException;
			}
			// 未声明异常以SCFException形式抛出
			throw new SCFException(appException.getMessage(), appException);
		}
		// 旧版异常处理
		else if (appResp instanceof SCFResponse) {
			// Older-style responses carry the error text and stack as strings, so they are always
			// turned into an SCFException.
			SCFResponse oldScfRsp = (SCFResponse) appResp;
			throw new SCFException(oldScfRsp.getError(),
					oldScfRsp.getErrorStack());
		}
	}

	/**
	 * The class of the method depth frames up the stack, reflection frames left out: 0 is this
	 * method, 1 its caller.
	 */
	private static Class<?> getCallerClass(int depth) {
		// skip() past the end of the stack leaves the stream empty, so a depth deeper than the
		// stack returns null rather than failing.
		return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(frames -> frames.skip(depth).findFirst())
				.map(StackWalker.StackFrame::getDeclaringClass).orElse(null);
	}

	public SubscriberDataObserver getProvidersListener() {
		return providersListener;
	}

	/**
	 * 统计性能，向数据平台输出日志
	 */
	class ProfilerAndStateDecorator extends ServiceInvokerDecorator {
		/**
		 * Frame depths for getCallerClass. The deeper one is tried first, and the shallower one is
		 * used when the stack is too short and the deeper lookup returns null.
		 */
		private static final int CALLER_STEP = 6;
		private static final int CALLER_STEP_ALT = 4;
		private SCFConfigurationMBean configuration;

		public ProfilerAndStateDecorator(ServiceInvoker _invoker,
				SCFServiceMetaData _metadata,SCFConfigurationMBean configuration) {
			super(_invoker);
			this.configuration = configuration;
		}

		@SuppressWarnings("deprecation")
		@Override
		public Object invokeService(Method method, Object[] args,
				Map<String, Object> context) throws Throwable {
			// Timing starts before the target is chosen and the connection made, so duration
			// covers the whole inner chain.
			final long beginTime = System.currentTimeMillis();
			String methodName = method.getName();
			args = (args == null) ? new Object[0] : args;
			String enterMsg = MessageFormat
					.format("调用SCF Service：${0} 调用的方法为：${1} 参数个数为：${2}",
							serviceUniqueName, methodName, args.length);
			//开始一个统计：这里用于统计单个调用方法的性能
			boolean isBizStartProfile = Profiler.getEntry() != null;
			// If the caller already opened a Profiler entry, this call joins it as a child and
			// later releases only that child. Otherwise it starts its own profile and resets it at
			// the end of the finally block, after any dump.
			if(isBizStartProfile){
				//未调用前增加此行统计日志用于跟当前调用的统计链表衔接
				Profiler.enter(enterMsg);
			} else {
				//为本次调用开辟本地统计日志的暂存区
				Profiler.start(enterMsg);
			}
			
			// 获取调用者信息
			Class<?> caller = getCallerClass(CALLER_STEP);
			if (caller == null) {
				caller = getCallerClass(CALLER_STEP_ALT);
			}
			String bizCaller = caller.getName();
			
			Throwable exception = null;
			try {
				return invoker.invokeService(method, args, context);
			} catch (Throwable t) {
				// The exception is kept so statLog in the finally block can classify the outcome,
				// and it is rethrown unchanged.
				exception = t;
				throw t;
			} finally {
				long duration = System.currentTimeMillis() - beginTime;
				statLog(bizCaller, method, exception, duration);
				//统计日志处理完毕后释放本地暂存的统计日志
				if(isBizStartProfile){
					//本调用的统计日志是调用方法的父节点，只释放关联节点，不释放统计日志暂存区
					Profiler.release();
				}
				// The dump must run before Profiler.reset below, or the detail would be gone. Only
				// the part of targetURL before '?' is logged.
				if (duration > configuration.getConsumerProfiler()) { //SCF调用总耗时超过一定毫秒
					String detail = Profiler.dump("Detail: ", "           ");
					String target = (String)context.get("targetURL");
					if(target != null) {
						int idx = target.indexOf("?");
						if(idx != -1) target = target.substring(0,idx);
					}
					
					String timeoutMsg = "";
					Long timeout = (Long)context.get("timeout");	
					if(timeout != null){
						timeoutMsg = "\n响应超时：此接口的超时时间为 "+ timeout + "ms , SCF已放弃等待远程结果响应，结束本次调用";
					}
					
					LOGGER.warn(String.format("调用服务: %s的方法%s总耗时: %dms(建立通讯链接耗时：%dms, 远程方法调用耗时：%dms) 超过预期%dms%s\nInvokeTarget: %s\n%s\n", 
							metadata.getUniqueName(),methodName, duration,context.get("costTime1"), context.get("costTime2"), configuration.getConsumerProfiler(), 
							timeoutMsg, 
							target, 
							detail));
				}
				if (duration > configuration.getClientSlowApiDatumMillis()) { // 对于消费端调用情况超过预期
					// The bucket uses the raw duration, before the rounding below. For example,
					// with a 500 ms threshold a 2500 ms call is counted under bucket 2.
					StatUtil.incNameStatAsync(SCFConfiguration.LOCAL_IP + ":handle_cost:" + getDurationSeconds(duration));
					String target = (String)context.get("targetURL");
					if(target != null) {
						// The event reports only the part of the target before the first ':'.
						int idx = target.indexOf(":");
						if(idx != -1) target = target.substring(0,idx);
					}
					// 耗时按秒向上取整
					duration += 999;
					// For example, 1500 ms becomes 2499, and 2499 / 1000 reports a costTime of 2
					// seconds.
					StatUtil.recordEventAsync("scf_timeup", 
							 String.format("provider->{\"host\":\"%s\",\"type\":\"C\",\"timeStamp\":#timeStamp#,\"remote\":\"%s\",\"api\":\"%s.%s(%s)\",\"costTime\":%d,\"cnt\":#cnt#}", //type:C:client,S:service
									 SCFConfiguration.LOCAL_IP, target, metadata.getUniqueName(),
									 methodName, StringUtils.join((String[])context.get("methodArgSigs"),","),duration / 1000 ));
				}
				// Only a profile this call started itself is reset; a caller's profile stays for
				// the caller.
				if (!isBizStartProfile)
					Profiler.reset(); //重置调用链，清理当前调用的调用链路
			}
		}

		private long getDurationSeconds(long durationMs) {
			// Returns 1 above the threshold but under 1000 ms, 2 for 1000–2999 ms and 3 for
			// anything else, so 3500 ms gives 3. When the threshold is 1000 ms or more, the first
			// bucket is never reached.
			if (durationMs > configuration.getClientSlowApiDatumMillis() && durationMs < 1000)
				return 1;
			else if (durationMs >= 1000 && durationMs < 3000)
				return 2;
			else
				return 3;
		}

		/**
		 * 记录SCF调用日志进行性能分析
		 */
		private void statLog(String bizCaller, Method method,
				Throwable exception, long durationMs) {
			// Declared exceptions are checked first, so a TimeoutException that the method
			// declares counts as a business exception, not as a timeout.
			String statAppName = null;
			if (exception != null) {
				boolean isBizException = false;
				for (Class<?> exceptionType : method.getExceptionTypes()) {
					if (exceptionType.isAssignableFrom(exception.getClass())) {
						isBizException = true;
						break;
					}
				}
				if (isBizException) {
					statAppName = "SCF-Consumer-BizException";
				} else if (exception instanceof TimeoutException) {
					statAppName = "SCF-Consumer-Timeout";
				} else {
					statAppName = "SCF-Consumer-Exception";
				}
			} else {
				statAppName = "SCF-Consumer";
			}
			
			//记录SCF调用日志进行性能分析
			StatLog.addStat(statAppName, serviceUniqueName, method.getName(),bizCaller, 1L, durationMs);
		}
	}

	class ServiceInvokerImpl extends ServiceInvokerDecorator {
		/**
		 * This stays null with the one-argument constructor, and then InvokeTypeDecision never
		 * finds a local worker, so every call goes remote.
		 */
		private SCFSocketServerMBean socketServer;
		private final Random random = new Random();
		
		ServiceInvokerImpl(ServiceInvoker _invoker) {
			super(_invoker);
		}

		ServiceInvokerImpl(SCFServiceMetaData _metadata,SCFSocketServerMBean _socketServer) {
			// This is the innermost invoker and calls no delegate. Metadata comes from the outer
			// handler's field.
			super(null);
			this.socketServer = _socketServer;
		}

		@Override
		public Object invokeService(Method method,
				Object[] args, Map<String, Object> context) throws Throwable {
			String methodName = method.getName();
			args = (args == null) ? new Object[0] : args;
			long timePoint1 = System.currentTimeMillis();

			// The decision picks the call type, target and client up front; that time is reported
			// as costTime1.
			InvokeTypeDecision decision = new InvokeTypeDecision(methodName);
			AtomicLong valueUnack = null;
			AtomicLong valueTotal = null;
			AtomicLong valueCount = null;
			AtomicLong valueAverage = null;
			AtomicLong valueTimestamp = null;
			long average = 0;
			// Counters are used only for a real remote target. For local calls, or when no target
			// was found, they stay null and the average update in the finally block is skipped.
			if(null != decision.targetURL && !"LOCAL".equals(decision.targetURL)){
				// 获取服务提供者列表，并获取动态的权重分布到服务端，并存储每个连接已经发送出去未响应请求次数
				valueUnack = unAckedTimes.get(methodName + decision.targetURL);
				if(null == valueUnack){
					valueUnack = new AtomicLong(0);
					unAckedTimes.put(methodName + decision.targetURL, valueUnack);
				}
				
				valueTotal = averageTotal.get(methodName + decision.targetURL);
				if(null == valueTotal){
					valueTotal = new AtomicLong(0);
					averageTotal.put(methodName + decision.targetURL, valueTotal);
				}
				
				valueAverage = averageTimes.get(methodName + decision.targetURL);
				if(null == valueAverage){
					valueAverage = new AtomicLong(0);
					averageTimes.put(methodName + decision.targetURL, valueAverage);
				}
				
				average = valueAverage.get();
				// Each dispatched call raises the target's load score by its current average.
				// Slower providers gain score faster and so receive fewer later calls.
				valueUnack.addAndGet(average);
				
				valueCount = averageCount.get(methodName + decision.targetURL);
				if(null == valueCount){
					valueCount = new AtomicLong(0);
					averageCount.put(methodName + decision.targetURL, valueCount);
				}
				valueTimestamp = averageTimestamp.get(methodName + decision.targetURL);
				if(null == valueTimestamp){
					valueTimestamp = new AtomicLong(0);
					averageTimestamp.put(methodName + decision.targetURL, valueTimestamp);
				}
			}
			long startTick = System.currentTimeMillis(); 
			long factor = 1l;
			StatUtil.incNameStatAsync(SCFConfiguration.LOCAL_IP + ":client_invoke");
			
			long timePoint2 = System.currentTimeMillis();
			context.put("costTime1", timePoint2-timePoint1);
			context.put("targetURL",decision.targetURL);
			
			try {
				return tryInvoke(method, args, decision, context);
			} catch (Throwable t) {
				StatUtil.incNameStatAsync(SCFConfiguration.LOCAL_IP + ":client_invoke_error");
				// 以下大段都是日志分析，等待优化
				StringBuilder errBuilder = new StringBuilder("调用服务【");
				errBuilder.append(serviceUniqueName).append("】的【")
						.append(method.getName()).append("】方法时出现错误：\n");
				errBuilder.append("所调用的服务目标地址为：【").append(decision.targetURL)
						.append("】\n");
				errBuilder.append("参数信息为：【");
				if (args != null) {
					for (int i = 0; i < args.length; i++) {
						errBuilder.append(args[i]).append(",");
					}
				}
				errBuilder.append("】");
				if(t instanceof TimeoutException){
					if(decision.client != null){
						// The client's wait timeout is passed to the decorator so its slow-call
						// warning can say the call was abandoned.
						context.put("timeout", decision.client.getWaitTimeoutMs());
					}
					// A remote timeout is weighted fourfold in the average computed in the finally
					// block, pushing load away from that provider.
					factor = "LOCAL".equals(decision.targetURL) ? 1l : 4l;
					LOGGER.error(errBuilder.toString()
							+ "，错误原因为超时，请查看服务器端的执行日志是否也超时了。");
					throw t;
				}
				LOGGER.error(errBuilder.toString(), t);
				throw t;
			} finally {
				context.put("costTime2", System.currentTimeMillis()-timePoint2);
				if(null != valueTotal && null != valueCount && null != valueAverage && null != valueTimestamp){
					long currentTick = System.currentTimeMillis();//从步调用用开始到执行回调结束
					long step = currentTick - startTick;//计算本次返回时间是Step  做为Delta加入到总返回时Total上 执行Count＋1
					long count = valueCount.incrementAndGet();
					long total = valueTotal.addAndGet(step);
					// The average is recomputed only when more than a second has passed since the
					// last one; until then durations keep piling into total and count. The
					// timestamp starts at 0, so the first call always recomputes. Example: 4 calls
					// totalling 200 ms with factor 1 give 25*200/4 = 1250, which is 50 ms; with
					// factor 4 after a timeout the result is 5000. Total and count then restart at
					// zero.
					if(currentTick>1000 + valueTimestamp.get()){
						valueTimestamp.set(currentTick);//最后一次更新执行结束的时间点 TimeStamp ＝ CurrentTimeStamp
						//执行完后直接计算一下平均返回时间，单位为1/25毫秒
						if(count>0){
							valueAverage.set(25 * total * factor / count);
							valueTotal.set(0);
							valueCount.set(0);
						}
					}
				}
			}
		}
		
		private Object tryInvoke(Method method, Object[] args,
				InvokeTypeDecision decision, Map<String, Object> context) throws Throwable {
			Object appResp;
			String serviceUniqueName = metadata.getUniqueName();
			// 构建请求调用对象
			final SCFRequest request = new SCFRequest();
			request.setMethodArgs(args);
			request.setMethodArgSigs(createParamSignature(method
					.getParameterTypes()));
			request.setMethodName(method.getName());
			request.setTargetServiceUniqueName(serviceUniqueName);
			// The signatures are stored for the decorator's slow-call event.
			context.put("methodArgSigs", request.getMethodArgSigs());
			switch (decision.callType) {
			case InvokeTypeDecision.CALL_NONE:
				StatUtil.incNameStatAsync(SCFConfiguration.LOCAL_IP + ":client_invoke_error:target_not_found");
				throw new SCFException("未找到需要调用的服务的目标地址", "需要调用的目标服务为："
						+ serviceUniqueName);
			// This type marks a failed connection attempt. The error names the target without its
			// query part.
			case InvokeTypeDecision.CALL_REMOTE_SYN_RETRY:
				StatUtil.incNameStatAsync(SCFConfiguration.LOCAL_IP + ":client_invoke_error:target_not_found");
				throw new SCFException("与服务端 "
						+ getDestEndPoint(decision.targetURL) + " 建立网络链接失败",
						"所调用的目标服务为：" + serviceUniqueName + ", targetURL："
								+ decision.targetURL);
			case InvokeTypeDecision.CALL_LOCAL:
				LOGGER.warn("SCF切换为本地调用，所调用的目标服务为："
						+ serviceUniqueName);
				try {
					appResp = method.invoke(decision.localTarget, args);
				} catch (InvocationTargetException ex) {
					// Unwrapping lets the caller see the worker's own exception instead of
					// InvocationTargetException.
					throw ex.getCause();
				}
				return appResp;
			case InvokeTypeDecision.CALL_REMOTE_SYN:
				if (isTraceEnabled) {
					LOGGER.trace("开始进行同步调用，所调用的目标服务为："
							+ metadata.getUniqueName());
				}
				com.raltetec.scf.domain.SCFResponse scfResp = null;
				// 发送SCF请求，远程访问服务
				if (decision.special != null) {
					scfResp = (com.raltetec.scf.domain.SCFResponse) decision.client
							.invoke(request, decision.special.getClientTimeout());
				} else {
					scfResp = (com.raltetec.scf.domain.SCFResponse) decision.client
							.invoke(request);
				}
				// SCF框架错误
				if (scfResp.isError()) {
					throw new SCFException(scfResp.getErrorMsg(),
							scfResp.getErrorMsg());
				}
				// 检查服务端返回对象是否为异常信息
				appResp = scfResp.getAppResponse();
				checkAppRespForException(appResp, method);
				return appResp;
			case InvokeTypeDecision.CALL_REMOTE_ONEWAY:
				if (isTraceEnabled) {
					LOGGER.trace("开始进行单向异步调用，所调用的目标服务为："
							+ metadata.getUniqueName());
				}
				decision.client.oneway(request);
				return defaultReturn(method);
			case InvokeTypeDecision.CALL_REMOTE_FUTURE:
				if (isTraceEnabled) {
					LOGGER.trace("开始进行Future方式的异步调用，所调用的目标服务为："
							+ metadata.getUniqueName());
				}
				// The call returns at once. The response future is handed to SCFResponseFuture for
				// the caller to fetch, and the proxy returns the default value.
				SCFResponseFuture.setFuture(decision.client
						.invokeWithFuture(request));
				return defaultReturn(method);
			case InvokeTypeDecision.CALL_REMOTE_CALLBACK:
				if (isTraceEnabled) {
					LOGGER.trace("开始进行带回调的异步调用，所调用的目标服务为："
							+ metadata.getUniqueName());
				}
				String callbackListenerClassName = metadata
						.getAsyncallMethod(method.getName()).getListener();
				SCFCallbackListener scfCallback = null;
				try {
					// The listener class named in the async metadata is created by reflection on
					// every call, so it needs an accessible no-argument constructor. Any failure
					// becomes an SCFException that names the class.
					scfCallback = (SCFCallbackListener) Class.forName(
							callbackListenerClassName).newInstance();
				} catch (Exception e) {
					throw new SCFException("创建回调Listener类实例出现错误",
							"需要创建的Listener的类名为："
									+ callbackListenerClassName, e);
				}
				decision.client.invoke(request,
						new SCFCallbackListener.SCFCallbackAdapter(scfCallback));
				return defaultReturn(method);
			// Any call type without a case of its own ends here with an error.
			default:
				StatUtil.incNameStatAsync(SCFConfiguration.LOCAL_IP + ":client_invoke_error:target_not_found");
				throw new SCFException("调用类型错误", "调用的目标服务为："
						+ serviceUniqueName);
			}
		}

		private String getDestEndPoint(String targetURL) {
			// Returns the URL without its query part, or "" for null.
			if(targetURL != null) {
				int idx = targetURL.indexOf("?");
				if(idx != -1) return targetURL.substring(0,idx);
			}
			return "";
		}

		/**
		 * 创建null或基本类型的默认值
		 * 
		 * @param method
		 * @return
		 */
		private Object defaultReturn(Method method) {
			Class<?> returnType = method.getReturnType();
			// void.class also reports isPrimitive, and the map has no entry for it, so void
			// methods get null. Other primitives get the values set in the static block (int gives
			// Integer.MIN_VALUE), so the proxy never has to unbox null for a primitive return.
			if (returnType.isPrimitive()) {
				return primitives.get(returnType);
			}
			return null;
		}

		/**
		 * 创建参数签名字符串
		 * 
		 * @param args
		 * @return
		 */
		private String[] createParamSignature(Class<?>[] args) {
			// Names come from Class.getName, so int gives "int", String gives "java.lang.String"
			// and String[] gives "[Ljava.lang.String;".
			if (args == null || args.length == 0) {
				return new String[0];
			}
			String[] paramSig = new String[args.length];
			for (int x = 0; x < args.length; x++) {
				paramSig[x] = args[x].getName();
			}
			return paramSig;
		}

		private String getTarget(SCFServiceMetaData metadata, String methodName){
			String targetURL = null;// 需要切换的目标服务端URL
			// The field is read once so a concurrent push cannot swap the list partway through the
			// loop.
			List<Object> providers = providerDatas;
			if(null == providers){
				return null;
			}
			String key = null;
			long min = Long.MAX_VALUE;
			for(int i = 0; i < providers.size(); i ++){
				targetURL = (String)providers.get(i);
				if(!StringUtils.isBlank(targetURL)){
					AtomicLong value = unAckedTimes.get(methodName + targetURL);
					// The first provider without a counter resets all five counters of every
					// listed provider and is returned at once. Example: with providers A, B and C
					// where only B lacks a counter, the loop reaches B, zeroes the counters of A,
					// B and C, and returns B.
					if(null == value){
						//确保列表中各个连接已经被初始化
						for(int j = 0; j < providers.size(); j ++){
							String providerURL = (String)providers.get(j);
							if(!StringUtils.isBlank(providerURL)){
								unAckedTimes.put(methodName + providerURL, new AtomicLong(0));
								averageTotal.put(methodName + providerURL, new AtomicLong(0));
								averageTimes.put(methodName + providerURL, new AtomicLong(0));
								averageCount.put(methodName + providerURL, new AtomicLong(0));
								averageTimestamp.put(methodName + providerURL, new AtomicLong(0));
							}
						}
						key = targetURL;
						return key;//取第一次
					}else{
						long localMin = value.get();
						// A strict less-than keeps the earliest provider among equal scores: with
						// A=500, B=200 and C=200 the result is B. Blank entries are skipped, and a
						// list with no usable entry yields null.
						if(localMin < min){
							min = localMin;
							key = targetURL;
						}
					}					
				}
			}
			return key;
		}
		
		private String targetIP(String targetURL){
			// Without a ':' the index is -1, and substring throws StringIndexOutOfBoundsException.
			int idx = targetURL.indexOf(":");
			return targetURL.substring(0, idx);
		}
	
		private boolean isOldProtocol(String url) {
			// Returns true when the URL contains no underscore.
			return !url.contains("_");
		}
		/**
		 * 调用类型决策
		 */
		private class InvokeTypeDecision {
			/**
			 * Negative codes mark cases where no call can be made; tryInvoke throws for each of
			 * them.
			 */
			private static final int CALL_LOCAL = 0;
			private static final int CALL_REMOTE_SYN_RETRY = -2;
			private static final int CALL_REMOTE_SYN = 2;
			private static final int CALL_REMOTE_ONEWAY = 3;
			private static final int CALL_REMOTE_FUTURE = 4;
			private static final int CALL_REMOTE_CALLBACK = 5;
			private static final int CALL_REMOTE_RELIABLE = 6;
			private static final int CALL_NONE = -1;
			
			int callType;
			// 如果是LOCAL，需要调用的本地服务对象
			Object localTarget;
			// 进行远程调用时的目标地址
			String targetURL;
			// 进行远程调用时，需要使用的客户端连接对象
			Client client;
			// 特殊设置
			MethodSpecial special;
			
			InvokeTypeDecision(String methodName) {
				if(socketServer != null) {
					// 尝试作为是否为本地调用的判断条件
					localTarget = socketServer.getWorker(metadata.getUniqueName());
				}
				if (localTarget != null) {
					// 服务本地，进行本地调用
					callType = CALL_LOCAL;
					targetURL = "LOCAL";
					return;
				}
				// 服务非本地，进行远程调用
				if (metadata.isAsyncall(methodName)) {
					SCFServiceMetaData.AsyncallMethod amethod = metadata
							.getAsyncallMethod(methodName);
					if (amethod.isCallback()) {
						callType = CALL_REMOTE_CALLBACK;
					} else if (amethod.isFuture()) {
						callType = CALL_REMOTE_FUTURE;
					} else if (amethod.isReliable()) {
						callType = CALL_REMOTE_RELIABLE;
					} else {
						callType = CALL_REMOTE_ONEWAY;
					}
				} else {
					// 默认是同步请求
					callType = CALL_REMOTE_SYN;
				}
				// Even an async call type becomes CALL_NONE when no target is found.
				this.targetURL = ServiceInvokerImpl.this.getTarget(metadata,methodName);	
				if(StringUtils.isBlank(targetURL)){
					callType = CALL_NONE;
					return;
				}
				// 创建远程调用客户端
				for (int i = 0; client == null && i < 1; i++) {
						try {
							client = DefaultConnectionManager.getInstance().get(
									SCFConstants.APPTYPE_FORREMOTING,
									SCFServiceTargetUtil.formatTargetURL(targetURL));
	
						} catch (Exception e) {
							LOGGER.warn(e.getMessage(),e);
							client = null;
						}
				}
				if (client == null) {
					callType = CALL_REMOTE_SYN_RETRY;
					return;
				}
				// 判断是否有特殊设置
				// 目标地址上的方法特殊设置
				for(Iterator<MethodSpecial> iter = SCFServiceTargetUtil.getMethodSpecials(targetURL).iterator();iter.hasNext();){
					MethodSpecial m = iter.next();
					if(m.getMethodName().equals(methodName)){
						special = m;
						break;
					}
				}
				// 服务元数据上的方法特殊设置，优先使用
				if (metadata.getMethodSpecials() != null) {
					for (MethodSpecial m : metadata.getMethodSpecials()) {
						if (m.getMethodName().equals(methodName)) {
							special = m;
							break;
						}
					}
				}
			}
		}
	}

	static {
		// Float.MIN_VALUE and Double.MIN_VALUE are the smallest positive values, not negative
		// ones, and boolean defaults to true.
		primitives.put(byte.class, Byte.MIN_VALUE);
		primitives.put(char.class, Character.MIN_VALUE);
		primitives.put(short.class, Short.MIN_VALUE);
		primitives.put(int.class, Integer.MIN_VALUE);
		primitives.put(long.class, Long.MIN_VALUE);
		primitives.put(float.class, Float.MIN_VALUE);
		primitives.put(double.class, Double.MIN_VALUE);
		primitives.put(boolean.class, true);
	}
	
	/**
	 * 返回服务提供者列表，用于 mbean 输出
	 * @return
	 */
	public List<Object> getTargets() {
		// Returns the field itself, which is null until the first push and is replaced, not
		// changed, by each later push.
		return providerDatas;
	}
}
