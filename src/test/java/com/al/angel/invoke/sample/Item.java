/*
 * JSON payload bean; its no-argument constructor and setters let Jackson rebuild Items from
 * replies.
 */
package com.al.angel.invoke.sample;

import java.util.Date;

public class Item {

	private String name;
	private Date time;

	public Item() {
	}

	public Item(String name, Date time) {
		this.name = name;
		this.time = time;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}
}
