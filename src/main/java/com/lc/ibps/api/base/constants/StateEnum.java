/*
 * Numeric state codes from 6000 to 6009 for failed remote calls: HYSTRIX_FALLBACK marks a fallback
 * result, and each other constant names one kind of failure.
 */
package com.lc.ibps.api.base.constants;

/**
 * 状态码枚举
 */
public enum StateEnum {
	HYSTRIX_FALLBACK(6000),
	CLIENT_INVOKE_EXCEPTION(6001),
	CONNECT_ERROR(6002),
	SOCKET_READ_TIMEOUT(6003),
	UNAVAILABLE_SERVICE(6004),
	HYSTRIX_TIMEOUT(6005),
	HYSTRIX_THREAD_POOL_FULL(6006),
	REQUEST_404(6007),
	HYSTRIX_CIRCUITBREAKER_OPEN(6008),
	HYSTRIX_SEMAPHORE_NOT_ACQUIRED(6009);

	private final int code;

	StateEnum(int code) {
		this.code = code;
	}

	/**
	 * 获取状态码
	 * 
	 * @return
	 */
	public int getCode() {
		return code;
	}
}
