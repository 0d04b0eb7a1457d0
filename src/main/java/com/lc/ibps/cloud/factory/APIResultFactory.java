package com.lc.ibps.cloud.factory;

import com.lc.ibps.cloud.entity.APIResult;

/**
 * APIResult 工厂
 */
public class APIResultFactory {

	/**
	 * 创建指定类型的返回结果
	 * 
	 * @param type APIResult 或其子类
	 * @param state
	 * @param cause
	 * @param message
	 * @return
	 */
	public static APIResult build(Class<?> type, Integer state, String cause, String message) {
		APIResult result;
		try {
			result = (APIResult) type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("无法创建返回值：" + type.getName(), e);
		}
		result.setState(state);
		result.setCause(cause);
		result.setMessage(message);
		return result;
	}
}
