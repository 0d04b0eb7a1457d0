/*
 * Mutable bean with a numeric state, a cause string and a message; the fallback tests expect all
 * three to be filled through the setters.
 */
package com.lc.ibps.cloud.entity;

/**
 * 接口返回结果
 */
public class APIResult {
	private Integer state;
	private String cause;
	private String message;

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
