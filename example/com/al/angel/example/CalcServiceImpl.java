/*
 * Local CalcService: greet builds its reply here, while add always throws
 * UnsupportedOperationException, so only greet can run locally.
 */
package com.al.angel.example;

/**
 * 示例服务的本地实现类
 */
public class CalcServiceImpl implements CalcService {

	public int add(int a, int b) {
		throw new UnsupportedOperationException("add 由远程服务计算");
	}

	public String greet(String name) {
		return "你好，" + name;
	}
}
