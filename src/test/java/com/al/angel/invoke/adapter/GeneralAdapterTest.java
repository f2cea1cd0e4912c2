/*
 * Checks GeneralAdapter's JSON conversion directly, without a server. Several arguments become a
 * JSON array, while a single argument is written bare. Dates use the second-precision DATETIME
 * pattern, and a generic List of Item is read back as Item beans.
 */
package com.al.angel.invoke.adapter;

import static org.junit.Assert.assertEquals;

import com.al.angel.invoke.sample.Item;
import com.al.angel.invoke.sample.Store;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class GeneralAdapterTest {

	private final GeneralAdapter adapter = new GeneralAdapter();

	@Test
	public void serializesArgumentsAsJson() throws Exception {
		Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-12 08:30:00");
		assertEquals("[1,\"a\"]", adapter.serialization("u", null, new Object[] { 1, "a" }));
		assertEquals("\"2026-12-12 08:30:00\"", adapter.serialization("u", null, new Object[] { date }));
		// Null parameters, as a proxy passes for a no-argument method, give an empty body rather
		// than an empty array.
		assertEquals("", adapter.serialization("u", null, null));
	}

	@Test
	public void deserializesGenericListToBeans() throws Exception {
		Method items = Store.class.getMethod("items");
		// The generic return type is passed along, so list elements become Item objects instead of
		// maps.
		List<?> list = (List<?>) adapter.deserialization("u", items.getReturnType(), items.getGenericReturnType(),
				"[{\"name\":\"a\",\"time\":\"2026-12-12 08:30:00\"}]");
		Item item = (Item) list.get(0);
		assertEquals("a", item.getName());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-12 08:30:00"), item.getTime());
	}
}
