/*
 * Runs before every outgoing Feign request and adds headers and query values to it. When a servlet
 * request is bound to the current thread, it copies three X-Authorization headers and the
 * access_token and secret request attributes from it. It then adds a token from the context if
 * none was copied, always adds the inner secret header, and adds an anonymous header for the log
 * endpoints. With no bound request, only these last steps run.
 */
package com.lc.ibps.cloud.feign.interceptor;

import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.cloud.utils.SecrectUtil;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.util.Enumeration;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 全局Feign拦截器。
 * 
 * <pre>
 * 获取请求头，向下传递
 * </pre>
 *
 */
public class GlobalFeignInterceptor implements RequestInterceptor {

	private static final Logger LOGGER = LoggerFactory.getLogger(GlobalFeignInterceptor.class);

	public GlobalFeignInterceptor() {
		LOGGER.debug(this.getClass().getName() + " initial.");
	}

	@Override
	public void apply(RequestTemplate requestTemplate) {
		LOGGER.debug("<=========================== start set global default header ===========================>");
		LOGGER.debug("== feign thread id: {}.", Thread.currentThread().getId());
		// RequestContextHolder is thread-bound, so this is null when the Feign call runs on a
		// thread with no request attached.
		ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		if (null == attributes) {
			LOGGER.debug("== ServletRequestAttributes is null.");
		} else {
			HttpServletRequest request = attributes.getRequest();
			Enumeration<String> headerNames = request.getHeaderNames();
			if (headerNames != null) {
				while (headerNames.hasMoreElements()) {
					String name = headerNames.nextElement();
					// getHeader returns only the first value of a header that has several.
					String values = request.getHeader(name);
					LOGGER.trace("== parent request header name:{}.", name);
					// Names are matched case-insensitively, and a header the template already has
					// is left as it is.
					if ("X-Authorization-access_token".equalsIgnoreCase(name) || "X-Authorization-secret".equalsIgnoreCase(name) || "X-Authorization-traceid".equalsIgnoreCase(name)) {
						if (hasNotHeader(requestTemplate, name)) {
							requestTemplate.header(name, values);
							LOGGER.debug("== set global default header name:{}.", name);
						}
					}
				}
			}

			// These are request attributes, not incoming query parameters. A match is added as an
			// outgoing query parameter, with no check for an existing value.
			Enumeration<String> attributeNames = request.getAttributeNames();
			if (attributeNames != null) {
				while (attributeNames.hasMoreElements()) {
					String name = attributeNames.nextElement();
					Object values = request.getAttribute(name);
					LOGGER.trace("== parent request parameter name:{}.", name);
					if ("access_token".equalsIgnoreCase(name) || "secret".equalsIgnoreCase(name)) {
						requestTemplate.query(name, values.toString());
						LOGGER.debug("== set global default header name:{}.", name);
					}
				}
			}
		}

		// 未传递token时，使用当前上下文中的token
		if (hasNotHeader(requestTemplate, "X-Authorization-access_token")) {
			// This runs after the copy step, so a token forwarded from the parent request takes
			// priority over the context token.
			requestTemplate.header("X-Authorization-access_token", ContextUtil.getCurrentAccessToken());
		}

		// 网关内部标识
		String innerSecrectValue = SecrectUtil.getInnerSecretValue();
		// Set on every request, whatever the parent request sent.
		requestTemplate.header("X-Authorization-inner", innerSecrectValue);
		LOGGER.debug("== set global default header name:{}.", "X-Authorization-inner");

		// 对于日志接口，请求添加一个anonymous表头
		String uri = requestTemplate.url();
		// Matched by suffix, so any URL ending in these paths, such as "/api/log/log/save", gets
		// the anonymous header.
		if (uri.endsWith("log/apiInvoke") || uri.endsWith("log/log/save") || uri.endsWith("log/log/saveLogs")) {
			String anonymousSecrectValue = SecrectUtil.getAnonymousSecretValue();
			requestTemplate.header("X-Authorization-anonymous", anonymousSecrectValue);
			LOGGER.debug("== set global default header name:{}.", "X-Authorization-anonymous");
		}

		LOGGER.debug("<=========================== end set global default header ===========================>");
	}

	/**
	 * 如果不包含表头
	 * 
	 * @param requestTemplate
	 * @param name
	 * @return
	 */
	private boolean hasNotHeader(RequestTemplate requestTemplate, String name) {
		return !hasHeader(requestTemplate, name);
	}

	/**
	 * 是否包含表头
	 * 
	 * @param requestTemplate
	 * @param name
	 * @return
	 */
	private boolean hasHeader(RequestTemplate requestTemplate, String name) {
		// The scan ignores case because template header names keep the case they were added with,
		// so "x-authorization-access_token" counts as present.
		Set<String> headerNames = requestTemplate.headers().keySet();
		for (String headerName : headerNames) {
			if (headerName.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

}
