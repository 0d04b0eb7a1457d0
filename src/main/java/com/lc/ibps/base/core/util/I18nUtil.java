/*
 * Loads one UTF-8 properties bundle from the classpath once, when the class initializes, and looks
 * keys up in it; a key with no entry is returned unchanged.
 */
package com.lc.ibps.base.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 国际化工具，读取 i18n/messages.properties（UTF-8）
 */
public class I18nUtil {
	private static final Properties MESSAGES = new Properties();

	static {
		try (InputStream in = I18nUtil.class.getResourceAsStream("/i18n/messages.properties")) {
			MESSAGES.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			// Rethrown unchecked because a static initializer cannot throw checked exceptions, so
			// class initialization fails and later uses of the class also fail.
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * 获取国际化信息，没有时返回键本身
	 * 
	 * @param key
	 * @return
	 */
	public static String getMessage(String key) {
		return MESSAGES.getProperty(key, key);
	}
}
