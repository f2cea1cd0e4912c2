/*
 * Holds the class name of the adapter used when a configuration names none.
 */
package com.al.angel.invoke;

import com.al.angel.BaseConstants;

public interface Constants extends BaseConstants{
	/**
	 * 默认适配器
	 */
	public static final String DEFAULT_ADAPTER = "com.al.angel.invoke.adapter.GeneralAdapter";
}
