package com.al.angel.invoke.sample;

public class GreeterImpl implements Greeter {

	public String hello(String name) {
		return "你好，" + name;
	}

	public String bye(String name) {
		return "再见，" + name;
	}
}
