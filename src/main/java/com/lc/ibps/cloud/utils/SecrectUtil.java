package com.lc.ibps.cloud.utils;

/**
 * 网关标识工具，取自系统属性 ibps.secret.inner 和 ibps.secret.anonymous
 */
public class SecrectUtil {

	/**
	 * 网关内部标识
	 * 
	 * @return
	 */
	public static String getInnerSecretValue() {
		return System.getProperty("ibps.secret.inner");
	}

	/**
	 * 匿名标识
	 * 
	 * @return
	 */
	public static String getAnonymousSecretValue() {
		return System.getProperty("ibps.secret.anonymous");
	}
}
