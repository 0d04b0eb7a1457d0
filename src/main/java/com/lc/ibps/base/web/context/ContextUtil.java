/*
 * Reads the access_token request parameter from the servlet request that Spring's
 * RequestContextHolder has bound to the current thread, or null when none is bound.
 */
package com.lc.ibps.base.web.context;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Web 上下文工具
 */
public class ContextUtil {

	/**
	 * 当前请求的 access_token 参数，无请求时为 null
	 * 
	 * @return
	 */
	public static String getCurrentAccessToken() {
		ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		if (null == attributes) {
			return null;
		}
		return attributes.getRequest().getParameter("access_token");
	}
}
