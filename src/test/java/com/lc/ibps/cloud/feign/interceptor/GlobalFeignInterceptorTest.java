/*
 * Checks GlobalFeignInterceptor against a mock servlet request bound to the thread and fixed
 * secret system properties. Incoming X-Authorization-* headers must be copied down, the inner
 * marker header always added, and access_token passed on as a query parameter or a header. The
 * anonymous marker must appear only on three exact log paths. Setup saves, and teardown restores,
 * both the thread's request attributes and the system properties, so tests do not affect each
 * other.
 */
package com.lc.ibps.cloud.feign.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import feign.RequestTemplate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * GlobalFeignInterceptor 测试
 */
public class GlobalFeignInterceptorTest {
	/**
	 * JUnit creates a new instance for each test method, so each test gets a fresh request.
	 */
	private final MockHttpServletRequest request = new MockHttpServletRequest();
	private RequestAttributes savedAttributes;
	private Properties savedProperties;

	@Before
	public void bindRequest() {
		savedAttributes = RequestContextHolder.getRequestAttributes();
		// System.getProperties() returns the live object, so a clone is kept and restored after
		// the setProperty calls.
		savedProperties = (Properties) System.getProperties().clone();
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		System.setProperty("ibps.secret.inner", "inner-1");
		System.setProperty("ibps.secret.anonymous", "anonymous-1");
	}

	@After
	public void restore() {
		RequestContextHolder.setRequestAttributes(savedAttributes);
		System.setProperties(savedProperties);
	}

	private static RequestTemplate apply(RequestTemplate template, String path) {
		// The path is appended before apply because the interceptor chooses the anonymous marker
		// by path.
		new GlobalFeignInterceptor().apply(template.append(path));
		return template;
	}

	private static List<String> values(Collection<String> values) {
		// Copies values into a list so they compare equal to Arrays.asList, and keeps null for
		// headers that are absent.
		return values == null ? null : new ArrayList<>(values);
	}

	@Test
	public void passesParentAuthHeadersAndInnerMarkerDown() {
		request.addHeader("X-Authorization-access_token", "token-1");
		request.addHeader("X-Authorization-traceid", "trace-1");
		request.addHeader("Accept-Language", "zh-CN");
		// The access_token attribute, not a header, is expected to become the access_token query
		// parameter.
		request.setAttribute("access_token", "token-2");
		RequestTemplate template = apply(new RequestTemplate(), "/api/demo");
		assertEquals(Arrays.asList("token-1"), values(template.headers().get("X-Authorization-access_token")));
		assertEquals(Arrays.asList("trace-1"), values(template.headers().get("X-Authorization-traceid")));
		assertNull(template.headers().get("Accept-Language"));
		assertEquals(Arrays.asList("token-2"), values(template.queries().get("access_token")));
		assertEquals(Arrays.asList("inner-1"), values(template.headers().get("X-Authorization-inner")));
		assertNull(template.headers().get("X-Authorization-anonymous"));
	}

	@Test
	public void templateHeadersWinAndContextTokenFillsTheGap() {
		request.addHeader("X-Authorization-traceid", "trace-1");
		request.addParameter("access_token", "param-token");
		// The template's header differs from the incoming one only in case; the test expects the
		// template value to stay and no second header to be added.
		RequestTemplate template = apply(new RequestTemplate().header("x-authorization-TRACEID", "mine"), "/api/demo");
		assertEquals(Arrays.asList("mine"), values(template.headers().get("x-authorization-TRACEID")));
		assertNull(template.headers().get("X-Authorization-traceid"));
		// With no access_token attribute, the request parameter is expected as the
		// X-Authorization-access_token header instead of a query.
		assertEquals(Arrays.asList("param-token"), values(template.headers().get("X-Authorization-access_token")));
	}

	@Test
	public void anonymousMarkerOnlyForLogPaths() {
		request.setAttribute("access_token", "token-2");
		for (String path : new String[] { "/log/apiInvoke", "/log/log/save", "/log/log/saveLogs" }) {
			RequestTemplate template = apply(new RequestTemplate(), path);
			assertEquals(path, Arrays.asList("token-2"), values(template.queries().get("access_token")));
			assertEquals(path, Arrays.asList("anonymous-1"), values(template.headers().get("X-Authorization-anonymous")));
		}
		// A longer path under /log/apiInvoke gets no marker, so the paths must match exactly, not
		// as prefixes.
		assertNull(apply(new RequestTemplate(), "/log/apiInvoke/list").headers().get("X-Authorization-anonymous"));
	}

	@Test
	public void withoutBoundRequestOnlyTheInnerMarkerIsSet() {
		request.addHeader("X-Authorization-traceid", "trace-1");
		// Resetting after the header is added leaves no request bound, so only the inner marker
		// header may appear and no query is added.
		RequestContextHolder.resetRequestAttributes();
		RequestTemplate template = apply(new RequestTemplate(), "/api/demo");
		assertEquals(Collections.singleton("X-Authorization-inner"), template.headers().keySet());
		assertEquals(Collections.emptyMap(), template.queries());
	}
}
