package com.lc.ibps.cloud.feign.fallback;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.factory.APIResultFactory;
import com.netflix.client.ClientException;
import com.netflix.hystrix.HystrixCircuitBreaker;
import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.exception.HystrixTimeoutException;

import feign.Feign;
import feign.FeignException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Fallback 调用管理器
 */
public class FallbackInvocationHandler implements InvocationHandler {
	private static final Logger logger = LoggerFactory.getLogger(FallbackInvocationHandler.class);

	/**
	 * Used only to build the Feign config key, which labels messages and is the key for the
	 * Hystrix breaker lookup.
	 */
	private Class<?> clientType;
	/**
	 * Read on every invoke and must not be null, because resolveCauseReason calls getMessage on it
	 * directly.
	 */
	private Throwable cause;

	public FallbackInvocationHandler(Class<?> clientType, Throwable cause) {
		this.clientType = clientType;
		this.cause = cause;
	}

	/**
	 * 获取错误原因
	 * 
	 * @return
	 */
	public Throwable getCause() {
		return cause;
	}

	@Override
	public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Methods declared on Object, such as toString or hashCode, bypass fallback handling and run
		// on this handler; equals compares the proxy itself.
		if (method.getDeclaringClass().equals(Object.class)) {
			return "equals".equals(method.getName()) ? proxy == args[0] : method.invoke(this, args);
		}
		try {
			CauseReason reason = resolveCauseReason(method);
			if (logger.isErrorEnabled()) {
				logger.error(reason.asString(), cause);
			}
			return getReturnValue(method, reason);
		} catch (Throwable e) {
			String configKey = Feign.configKey(this.clientType, method);
			if (logger.isErrorEnabled()) {
				logger.error("服务：{}的fallback方式出现异常，{}", configKey, e.getMessage(), e);
			}

			if (e instanceof RuntimeException) {
				throw e;
			}
			throw new RuntimeException(e);
		}
	}

	/**
	 * 设置异常原因
	 * 
	 * @param cause
	 */
	public void setCause(Throwable cause) {
		this.cause = cause;
	}

	protected Object getReturnValue(Method method, CauseReason reason) {
		Class<?> returnType = method.getReturnType();
		// 如果是API类型
		if (APIResult.class.isAssignableFrom(returnType)) {
			// The status comes from CauseReason, which is HYSTRIX_FALLBACK's code unless setStatus
			// has changed it.
			return APIResultFactory.build(returnType, reason.getStatus(), reason.getReasonCode(), reason.getMessage());
		}
		throw new RuntimeException("方法：" + Feign.configKey(this.clientType, method) + "的返回值:" + returnType.getName() + "不合法。");
	}

	/**
	 * 获取 Hystrix 是否熔断
	 * 
	 * @param method
	 * @return
	 */
	private boolean circuitBreakerIsOpen(Method method) {
		// If no breaker is registered under this key, the breaker is null and the method reports
		// the circuit as closed.
		String configKey = Feign.configKey(this.clientType, method);
		HystrixCommandKey key = HystrixCommandKey.Factory.asKey(configKey);
		HystrixCircuitBreaker breaker = HystrixCircuitBreaker.Factory.getInstance(key);
		boolean isOpen = false;
		if (breaker != null) {
			isOpen = breaker.isOpen();
		}
		logger.debug("方法：{}，熔断状态：{}！", configKey, isOpen);
		return isOpen;
	}

	/**
	 * 查找出原因错误
	 * 
	 * @param cause
	 * @return
	 */
	private Throwable findCause(Throwable cause) {
		// Recursion stops at an exception with no cause, or whose cause is itself, so a chain
		// A→B→C returns C.
		if (cause.getCause() == null) {
			return cause;
		}
		if (cause.getCause().equals(cause)) {
			return cause;
		}
		return findCause(cause.getCause());
	}

	/**
	 * 获取原因
	 * 
	 * @param method
	 * @return
	 */
	private CauseReason resolveCauseReason(Method method) {
		// These are the defaults: the CLIENT_INVOKE_EXCEPTION code and the raw top-level message.
		// Only the root types recognized below overwrite them.
		String reasonCode = StateEnum.CLIENT_INVOKE_EXCEPTION.getCode() + "";
		String message = this.cause.getMessage();
		Throwable realCause = findCause(this.cause);
		if (realCause instanceof ConnectException) {
			reasonCode = StateEnum.CONNECT_ERROR.getCode() + "";
			// For connect and read timeouts, the localized text is put before the original
			// message. The Hystrix cases below replace the message outright.
			message = I18nUtil.getMessage("state." + StateEnum.CONNECT_ERROR.getCode()) + ":" + message;
		} else if (realCause instanceof SocketTimeoutException) {
			reasonCode = StateEnum.SOCKET_READ_TIMEOUT.getCode() + "";
			message = I18nUtil.getMessage("state." + StateEnum.SOCKET_READ_TIMEOUT.getCode()) + ":" + message;
		} else {
			String realCauseMessage = realCause.getMessage();
			if (realCause instanceof ClientException) {
				// A ClientException with any other message keeps the default code and message.
				if (realCauseMessage.startsWith("Load balancer does not have available server for client")) {
					reasonCode = StateEnum.UNAVAILABLE_SERVICE.getCode() + "";
					// The service name is the text after the first colon, so "...for client: svc"
					// gives "svc".
					String serviceName = realCauseMessage.split(":")[1].trim();
					message = "服务" + serviceName + "不可用，原因：" + message;
				}
			} else if (realCause instanceof HystrixTimeoutException) {
				reasonCode = StateEnum.HYSTRIX_TIMEOUT.getCode() + "";
				message = I18nUtil.getMessage("state." + StateEnum.HYSTRIX_TIMEOUT.getCode());
			} else if (realCause instanceof RejectedExecutionException) {
				reasonCode = StateEnum.HYSTRIX_THREAD_POOL_FULL.getCode() + "";
				message = I18nUtil.getMessage("state." + StateEnum.HYSTRIX_THREAD_POOL_FULL.getCode());
			} else if (realCause instanceof FeignException) {
				int status = ((FeignException) realCause).status();
				// Only 404 is mapped; every other HTTP status keeps the default code and message.
				switch (status) {
					case 404:
						reasonCode = StateEnum.REQUEST_404.getCode() + "";
						message = I18nUtil.getMessage("state." + StateEnum.REQUEST_404.getCode());
						break;
				}
			} else if (realCause instanceof RuntimeException) {
				// The breaker is checked first, so an open circuit wins over the semaphore-message
				// match.
				if (circuitBreakerIsOpen(method)) {
					reasonCode = StateEnum.HYSTRIX_CIRCUITBREAKER_OPEN.getCode() + "";
					message = I18nUtil.getMessage("state." + StateEnum.HYSTRIX_CIRCUITBREAKER_OPEN.getCode());
				} else if ("could not acquire a semaphore for execution".equals(realCauseMessage)) {
					reasonCode = StateEnum.HYSTRIX_SEMAPHORE_NOT_ACQUIRED.getCode() + "";
					message = I18nUtil.getMessage("state." + StateEnum.HYSTRIX_SEMAPHORE_NOT_ACQUIRED.getCode());
				}
			}
		}
		String configKey = Feign.configKey(this.clientType, method);

		// Every message gets this prefix. In the unavailable-service case the result holds the
		// "服务…不可用，原因：" phrase twice, once with the service name and once with the config key.
		return new CauseReason(reasonCode, "服务" + configKey + "不可用，原因：" + message);
	}

	/**
	 * 错误信息
	 *
	 */
	public static class CauseReason {
		/**
		 * The same for every reason; only setStatus changes it.
		 */
		private Integer status = StateEnum.HYSTRIX_FALLBACK.getCode();
		private String reasonCode;
		private String message;

		public CauseReason(String reasonCode, String message) {
			this.reasonCode = reasonCode;
			this.message = message;
		}

		public String asString() {
			return toString();
		}

		public String getMessage() {
			return this.message;
		}

		public String getReasonCode() {
			return this.reasonCode;
		}

		public Integer getStatus() {
			return this.status;
		}

		public void setStatus(Integer status) {
			this.status = status;
		}

		@Override
		public String toString() {
			// Formats as "code-message", which invoke uses as the error log text.
			return this.reasonCode + "-" + this.message;
		}
	}

}
