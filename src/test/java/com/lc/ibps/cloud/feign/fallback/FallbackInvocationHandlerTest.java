/*
 * Checks how FallbackInvocationHandler turns a failure cause into an APIResult. Each result must
 * carry state HYSTRIX_FALLBACK, the specific StateEnum code as its cause, and a message built from
 * the method's Feign config key and a reason. Each test wraps one cause in a JDK proxy over
 * DemoClient and builds the expected reason from the i18n text for that code. One test first runs
 * a real Hystrix command until the circuit breaker for save is open.
 */
package com.lc.ibps.cloud.feign.fallback;

import static com.lc.ibps.api.base.constants.StateEnum.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.netflix.client.ClientException;
import com.netflix.hystrix.HystrixCircuitBreaker;
import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixCommandGroupKey;
import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.HystrixCommandProperties;
import com.netflix.hystrix.exception.HystrixTimeoutException;

import feign.Feign;
import feign.FeignException;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.concurrent.RejectedExecutionException;

import org.junit.Test;

/**
 * FallbackInvocationHandler 测试
 */
public class FallbackInvocationHandlerTest {

	/** 测试用客户端 */
	public interface DemoClient {
		APIResult get(String id);

		/**
		 * Returns an APIResult subclass, so the handler must instantiate the declared return type;
		 * name() returns String and is used to test rejection.
		 */
		DemoResult save(String id);

		String name();
	}

	/** APIResult 子类 */
	public static class DemoResult extends APIResult {
	}

	private static DemoClient fallback(Throwable cause) {
		return (DemoClient) Proxy.newProxyInstance(DemoClient.class.getClassLoader(), new Class<?>[] { DemoClient.class }, new FallbackInvocationHandler(DemoClient.class, cause));
	}

	/**
	 * Feign.configKey gives the key the handler puts in its messages, such as
	 * DemoClient#get(String); method names in DemoClient are unique, so the first match is the
	 * right one.
	 */
	private static String configKey(String name) {
		for (Method method : DemoClient.class.getMethods()) {
			if (method.getName().equals(name)) {
				return Feign.configKey(DemoClient.class, method);
			}
		}
		throw new IllegalArgumentException(name);
	}

	/**
	 * Looks up keys such as state.6003; when an entry is missing, both sides of an assertion
	 * compare the bare key.
	 */
	private static String text(StateEnum state) {
		return I18nUtil.getMessage("state." + state.getCode());
	}

	private static void assertReason(StateEnum state, String reason, APIResult result) {
		assertEquals(Integer.valueOf(HYSTRIX_FALLBACK.getCode()), result.getState());
		assertEquals(String.valueOf(state.getCode()), result.getCause());
		// Only save returns DemoResult, so the result's type tells which method's config key the
		// message must contain.
		assertEquals("服务" + configKey(result instanceof DemoResult ? "save" : "get") + "不可用，原因：" + reason, result.getMessage());
	}

	@Test
	public void connectErrorBecomesFallbackResult() {
		// The ConnectException is one level deep, so the handler must walk the cause chain; the
		// reason uses the outer message, which here is java.net.ConnectException: Connection
		// refused.
		RuntimeException cause = new RuntimeException(new ConnectException("Connection refused"));
		assertReason(CONNECT_ERROR, "连接失败:" + cause.getMessage(), fallback(cause).get("1"));
	}

	@Test
	public void timeoutsAndFullThreadPoolAreClassified() {
		RuntimeException readTimeout = new RuntimeException(new SocketTimeoutException("Read timed out"));
		// A read timeout adds ":" and the outer message to the text, while a Hystrix timeout and a
		// rejected execution use the text alone.
		assertReason(SOCKET_READ_TIMEOUT, text(SOCKET_READ_TIMEOUT) + ":" + readTimeout.getMessage(), fallback(readTimeout).get("1"));
		assertReason(HYSTRIX_TIMEOUT, text(HYSTRIX_TIMEOUT), fallback(new RuntimeException(new HystrixTimeoutException())).get("1"));
		assertReason(HYSTRIX_THREAD_POOL_FULL, text(HYSTRIX_THREAD_POOL_FULL), fallback(new RejectedExecutionException("full")).get("1"));
	}

	@Test
	public void onlyTheNoServerClientExceptionNamesTheService() {
		// Only the load balancer's no-available-server message gives UNAVAILABLE_SERVICE, and its
		// reason is itself a full sentence that names the client demo; any other ClientException
		// message is passed through as the reason.
		assertReason(UNAVAILABLE_SERVICE, "服务demo不可用，原因：Load balancer does not have available server for client: demo",
				fallback(new ClientException("Load balancer does not have available server for client: demo")).get("1"));
		assertReason(CLIENT_INVOKE_EXCEPTION, "Number of retries exceeded", fallback(new ClientException("Number of retries exceeded")).get("1"));
	}

	@Test
	public void onlyFeign404IsMapped() {
		// The anonymous subclass is needed to construct a FeignException here; status 404 maps to
		// REQUEST_404, and status 500 falls back to the exception's own message.
		assertReason(REQUEST_404, text(REQUEST_404), fallback(new FeignException(404, "not found") {
		}).get("1"));
		assertReason(CLIENT_INVOKE_EXCEPTION, "server error", fallback(new FeignException(500, "server error") {
		}).get("1"));
	}

	@Test
	public void semaphoreMessageAndOpenCircuitBreaker() throws InterruptedException {
		// The semaphore case is recognized from the message text alone, with no special exception
		// type.
		assertReason(HYSTRIX_SEMAPHORE_NOT_ACQUIRED, text(HYSTRIX_SEMAPHORE_NOT_ACQUIRED), fallback(new RuntimeException("could not acquire a semaphore for execution")).get("1"));

		// 通过 Hystrix 真实打开 save 方法的熔断器
		HystrixCommandKey key = HystrixCommandKey.Factory.asKey(configKey("save"));
		// Thresholds of one request and one percent, with a 10 ms health snapshot, let a few
		// failures open the breaker; the command key is save's config key, so it is the breaker
		// the handler looks up.
		HystrixCommand.Setter setter = HystrixCommand.Setter.withGroupKey(HystrixCommandGroupKey.Factory.asKey("demo")).andCommandKey(key)
				.andCommandPropertiesDefaults(HystrixCommandProperties.Setter().withCircuitBreakerRequestVolumeThreshold(1)
						.withCircuitBreakerErrorThresholdPercentage(1).withMetricsHealthSnapshotIntervalInMilliseconds(10));
		// At most 300 rounds of 10 ms (about three seconds) until the breaker exists and reports
		// open.
		for (int i = 0; i < 300 && (HystrixCircuitBreaker.Factory.getInstance(key) == null || !HystrixCircuitBreaker.Factory.getInstance(key).isOpen()); i++) {
			new HystrixCommand<Object>(setter) {
				@Override
				protected Object run() {
					throw new IllegalStateException("down");
				}

				@Override
				protected Object getFallback() {
					// Returning null from the fallback keeps execute() from throwing while
					// failures are counted.
					return null;
				}
			}.execute();
			Thread.sleep(10);
		}
		// The cause "boom" has no meaning of its own here; the open breaker under save's key is
		// what must decide the code.
		assertReason(HYSTRIX_CIRCUITBREAKER_OPEN, text(HYSTRIX_CIRCUITBREAKER_OPEN), fallback(new RuntimeException("boom")).save("1"));
	}

	@Test
	public void selfCausedThrowableStopsTheWalk() {
		// A cause that returns itself would loop forever if the walk did not stop, and the reason
		// falls back to the message "loop".
		RuntimeException loop = new RuntimeException("loop") {
			@Override
			public synchronized Throwable getCause() {
				return this;
			}
		};
		assertReason(CLIENT_INVOKE_EXCEPTION, "loop", fallback(loop).get("1"));
	}

	@Test
	public void returnTypeOtherThanAPIResultIsRejected() {
		try {
			fallback(new RuntimeException("x")).name();
			fail();
		} catch (RuntimeException e) {
			// Rejecting the method must name both its config key and the return type that is not
			// supported.
			assertTrue(e.getMessage(), e.getMessage().contains(configKey("name")) && e.getMessage().contains("java.lang.String"));
		}
	}

	@Test
	public void objectMethodsRunOnTheHandler() {
		DemoClient client = fallback(new RuntimeException("x"));
		// toString and equals run on the handler itself, so two proxies with separate handlers are
		// never equal.
		assertTrue(client.toString().startsWith(FallbackInvocationHandler.class.getName() + "@"));
		assertTrue(client.equals(client));
		assertFalse(client.equals(fallback(new RuntimeException("x"))));
	}
}
