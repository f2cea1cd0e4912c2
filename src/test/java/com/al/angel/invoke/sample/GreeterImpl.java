/*
 * Local Greeter implementation; farewell has a setter, so a bean definition can change bye's
 * reply.
 */
package com.al.angel.invoke.sample;

public class GreeterImpl implements Greeter {

	private String farewell = "再见，";

	public void setFarewell(String farewell) {
		this.farewell = farewell;
	}

	public String hello(String name) {
		return "你好，" + name;
	}

	public String bye(String name) {
		return farewell + name;
	}
}
