/*
 * Runs the sample end to end: it starts a RemoteServer on a fixed port with "example" as both
 * system id and password, then opens the Spring context from example-context.xml. Next it takes
 * the CalcService bean, prints two add results and two greet results, and finally stops the
 * server.
 */
package com.al.angel.example;

import org.springframework.context.support.ClassPathXmlApplicationContext;

import standin.RemoteServer;

/**
 * 示例：启动远程服务的替身（stubs/），打开 Spring 上下文并调用服务代理
 */
public class Main {

	/**
	 * example-rmi.xml 中远程服务地址的端口
	 */
	private static final int PORT = 18080;

	public static void main(String[] args) throws Exception {
		// The server is started before the context opens, so the remote add calls have an endpoint
		// to reach.
		RemoteServer server = new RemoteServer(PORT, "example", "example");
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("example-context.xml")) {
			CalcService calcService = context.getBean(CalcService.class);
			System.out.println("add(1, 2) = " + calcService.add(1, 2));
			System.out.println("add(40, 2) = " + calcService.add(40, 2));
			System.out.println("greet(张三) = " + calcService.greet("张三"));
			System.out.println("greet(李四) = " + calcService.greet("李四"));
		} finally {
			// Runs in finally, so the port is released even when a call or the context startup
			// throws.
			server.stop();
		}
	}
}
