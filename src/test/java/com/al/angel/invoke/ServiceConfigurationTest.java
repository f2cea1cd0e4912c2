/*
 * Tests how ServiceConfiguration parses rmi elements and maps interface methods to
 * RMIConfiguration entries. All input is built in memory. configuration wraps elements in a root
 * element, parse feeds its UTF-8 bytes to the stream constructor, and resource wraps the same text
 * as a Spring Resource for MultServiceConfiguration. Each test calls addMapping for Store before
 * reading getMethodMapping.
 */
package com.al.angel.invoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.al.angel.invoke.ServiceConfiguration.RMIConfiguration;
import com.al.angel.invoke.adapter.GeneralAdapter;
import com.al.angel.invoke.adapter.SpringHttpInvokeAdapter;
import com.al.angel.invoke.sample.Store;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;

public class ServiceConfigurationTest {

	private static final String STORE = "com.al.angel.invoke.sample.Store";

	/**
	 * Package-visible, like resource, so ServiceInvokerTest can import both statically.
	 */
	static String configuration(String... elements) {
		return "<configuration>" + String.join("", elements) + "</configuration>";
	}

	private static ServiceConfiguration parse(String... elements) {
		return new ServiceConfiguration(
				new ByteArrayInputStream(configuration(elements).getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void mapsTheMethodsThatRemoteRmiPathsMatch() throws Exception {
		ServiceConfiguration configuration = parse(
				"<rmi uri=\"http://h/sum\" path=\"* " + STORE + ".sum(..)\"/>",
				"<rmi uri=\"http://h/items\" path=\"execution(* " + STORE + ".items(..))\" local=\"true\"/>");
		configuration.addMapping(Store.class, null);
		Map<Method, RMIConfiguration> mapping = configuration.getMethodMapping(Store.class, null);
		// Only one entry: sum, written in plain pattern form, is mapped, while items is left out
		// because it is marked local even though its execution(...) path matches.
		assertEquals(1, mapping.size());
		assertEquals("http://h/sum", mapping.get(Store.class.getMethod("sum", int.class, int.class)).getURI());
	}

	@Test
	public void refusesInvalidRmiElements() {
		// Each case pairs a bad element with text its error must contain: local is case-sensitive
		// so TRUE fails, uri is required, and adapter must name an AbstractAdapter subclass.
		String[][] cases = {
				{ "<rmi uri=\"u\" path=\"* a.B.c(..)\" local=\"TRUE\"/>", "local属性值只能为true或false" },
				{ "<rmi path=\"* a.B.c(..)\"/>", "uri属性必须指定" },
				{ "<rmi uri=\"u\" path=\"* a.B.c(..)\" adapter=\"java.lang.String\"/>", "AbstractAdapter 的子类" } };
		for (String[] c : cases) {
			// fail throws AssertionError, an Error rather than a RuntimeException, so the catch
			// below cannot swallow it when parse wrongly succeeds.
			try {
				parse(c[0]);
				fail(c[0]);
			} catch (RuntimeException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
			}
		}
	}

	@Test
	public void rmiWithoutAdapterTakesItsOwnFilesAdapter() throws Exception {
		// Only the first file declares a file-level adapter. Its sum mapping uses
		// SpringHttpInvokeAdapter, while items from the second file falls back to GeneralAdapter,
		// so an adapter default does not cross files.
		Resource[] files = {
				resource(configuration("<adapter class=\"com.al.angel.invoke.adapter.SpringHttpInvokeAdapter\"/>",
						"<rmi uri=\"u\" path=\"* " + STORE + ".sum(..)\"/>")),
				resource(configuration("<rmi uri=\"u\" path=\"* " + STORE + ".items(..)\"/>")) };
		ServiceConfiguration configuration = new MultServiceConfiguration(files);
		configuration.addMapping(Store.class, null);
		Map<Method, RMIConfiguration> mapping = configuration.getMethodMapping(Store.class, null);
		assertTrue(mapping.get(Store.class.getMethod("sum", int.class, int.class))
				.getAdapter() instanceof SpringHttpInvokeAdapter);
		assertTrue(mapping.get(Store.class.getMethod("items")).getAdapter() instanceof GeneralAdapter);
	}

	static Resource resource(String xml) {
		return new ByteArrayResource(xml.getBytes(StandardCharsets.UTF_8));
	}
}
