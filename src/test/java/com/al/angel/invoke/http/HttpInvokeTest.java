/*
 * Sends real requests through HttpInvoke.sendRequest to a RemoteServer and inspects what its echo
 * path received.
 */
package com.al.angel.invoke.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

import standin.RemoteServer;

public class HttpInvokeTest {

	@Test
	public void sendsParametersHeadersAndBodyAndRefusesNon200() throws Exception {
		RemoteServer server = new RemoteServer(0, "sys", "pwd");
		try {
			HttpResponse response = HttpInvoke.sendRequest(server.url() + "/echo?a=1",
					Collections.singletonMap("q", "中 文"), Collections.singletonMap("X-Trace", "t1"),
					"内容", 5000, "UTF-8");
			JsonNode echo = new ObjectMapper().readTree(response.getContent());
			// The added parameter is appended after the URL's own query and form-encoded as UTF-8,
			// with the space written as +.
			assertEquals("a=1&q=%E4%B8%AD+%E6%96%87", echo.get("query").getTextValue());
			// The echo lowercases header names, so X-Trace is read back as x-trace.
			assertEquals("t1", echo.get("headers").get("x-trace").getTextValue());
			assertEquals("内容", echo.get("body").getTextValue());
			// 无路径的地址请求根路径
			assertTrue(HttpInvoke.sendRequest(server.url(), null, 5000, null).getContent().contains("body"));
			try {
				// /sum cannot parse x as JSON and answers 400, which sendRequest turns into a
				// RuntimeException naming the status.
				HttpInvoke.sendRequest(server.url() + "/sum", null, "x", 5000, null);
				fail();
			} catch (RuntimeException e) {
				assertTrue(e.getMessage().contains("400"));
			}
		} finally {
			server.stop();
		}
	}
}
