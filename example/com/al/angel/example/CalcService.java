package com.al.angel.example;

/**
 * 示例服务接口：add 配置为远程调用，greet 由本地实现类执行
 */
public interface CalcService {

	/**
	 * CalcServiceImpl throws for add, so calls must reach the remote service.
	 */
	int add(int a, int b);

	String greet(String name);
}
