/*
 * Starts a JDK HTTP server on a free loopback port and calls it through a Hystrix Feign client
 * that has the global interceptor and a reflective fallback. Then it stops the server and calls
 * again, so the second printed result comes from the fallback instead of the server.
 */
package com.lc.ibps.cloud.feign.example;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.feign.fallback.FallbackInvocationHandler;
import com.lc.ibps.cloud.feign.interceptor.GlobalFeignInterceptor;
import com.sun.net.httpserver.HttpServer;

import feign.RequestLine;
import feign.hystrix.FallbackFactory;
import feign.hystrix.HystrixFeign;
import feign.jackson.JacksonDecoder;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * 示例：使用拦截器和 Fallback 的 Feign 客户端，调用本机回环地址上的服务
 */
public class FeignClientExample {

	/** 日志客户端 */
	public interface LogClient {
		@RequestLine("GET /log/apiInvoke")
		APIResult apiInvoke();
	}

	public static void main(String[] args) throws Exception {
		// Port 0 lets the operating system pick a free port; the client reads the real port back
		// from server.getAddress() when it builds the target URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getRequestHeaders().forEach((name, values) -> {
				// Header names are lowercased before the prefix test, so the interceptor's
				// X-Authorization-* headers are printed whatever their case.
				if (name.toLowerCase().startsWith("x-authorization-")) {
					System.out.println("server received " + name + ": " + values);
				}
			});
			byte[] body = "{\"state\":200,\"message\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();

		// The factory gets the failure cause and builds a new proxy for it, so each fallback
		// result reports the cause of that one call.
		FallbackFactory<LogClient> fallbackFactory = cause -> (LogClient) Proxy.newProxyInstance(LogClient.class.getClassLoader(),
				new Class<?>[] { LogClient.class }, new FallbackInvocationHandler(LogClient.class, cause));
		LogClient client = HystrixFeign.builder().requestInterceptor(new GlobalFeignInterceptor()).decoder(new JacksonDecoder())
				.target(LogClient.class, "http://127.0.0.1:" + server.getAddress().getPort(), fallbackFactory);
		print("result", client.apiInvoke());
		// stop(0) closes the server at once, so the next call cannot connect and Hystrix returns
		// the fallback result instead of throwing.
		server.stop(0);
		print("fallback", client.apiInvoke());
	}

	private static void print(String label, APIResult result) {
		System.out.println(label + ": state=" + result.getState() + ", cause=" + result.getCause() + ", message=" + result.getMessage());
	}
}
