/*
 * Holds date pattern strings; JsonConverter reads a constant's pattern to format Date values.
 */
package com.al.angel;

/**
 * 日期格式
 */
public enum DateFormat {
	/**
	 * 日期时间格式
	 */
	DATETIME("yyyy-MM-dd HH:mm:ss");

	private final String pattern;

	private DateFormat(String pattern) {
		this.pattern = pattern;
	}

	public String getPattern() {
		return pattern;
	}
}
