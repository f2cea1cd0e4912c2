/*
 * Runs ServiceInvoker inside a real GenericApplicationContext against one RemoteServer on a free
 * loopback port. Each test covers one path: package scanning, the JSON adapter, local
 * implementations, a custom ProxyAdapter, Spring HTTP invoker and the service-bus adapter. The
 * server lives for the whole class, while every test gets a fresh context from newContext that
 * closeContext closes. Tests that reopen part way close the old context and call newContext first.
 * open registers the given bean classes, then a serviceInvoker bean that scans the sample package
 * with the supplied properties, and refreshes the context.
 */
package com.al.angel.invoke;

import static com.al.angel.invoke.ServiceConfigurationTest.configuration;
import static com.al.angel.invoke.ServiceConfigurationTest.resource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.al.angel.invoke.adapter.AbstractCSBAgentAdapter;
import com.al.angel.invoke.adapter.ProxyAdapter;
import com.al.angel.invoke.sample.Greeter;
import com.al.angel.invoke.sample.GreeterImpl;
import com.al.angel.invoke.sample.Item;
import com.al.angel.invoke.sample.Store;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.util.StringUtils;

import standin.RemoteServer;

/**
 * Each call path through a ServiceInvoker in a real Spring context, against the stand-in servers.
 */
public class ServiceInvokerTest {

	/**
	 * Runtime retention lets the annotationClass filter see this annotation on Store through
	 * reflection.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Remote {
	}

	/**
	 * Greeter extends this, so the markerInterface filter selects Greeter and not Store.
	 */
	public interface Marker {
	}

	private static final String SAMPLE = "com.al.angel.invoke.sample.";

	private static RemoteServer server;
	private GenericApplicationContext context;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 takes any free port; sys and pwd are the bus credentials that BusAdapter sends.
		server = new RemoteServer(0, "sys", "pwd");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void newContext() {
		context = new GenericApplicationContext();
	}

	@After
	public void closeContext() {
		context.close();
	}

	/**
	 * Builds a configuration with one rmi element; path is relative to the sample package, and
	 * more is spliced in as extra attributes.
	 */
	private static Resource rmi(String uri, String path, String more) {
		return resource(configuration("<rmi uri=\"" + uri + "\" path=\"* " + SAMPLE + path + "\" " + more + "/>"));
	}

	private void open(MutablePropertyValues invoker, Class<?>... beans) {
		for (Class<?> bean : beans) {
			GenericBeanDefinition definition = new GenericBeanDefinition();
			definition.setBeanClass(bean);
			context.registerBeanDefinition(StringUtils.uncapitalize(bean.getSimpleName()), definition);
		}
		GenericBeanDefinition definition = new GenericBeanDefinition();
		definition.setBeanClass(ServiceInvoker.class);
		// scanPackage is added to the caller's property set, so every context scans the sample
		// package.
		definition.setPropertyValues(invoker.add("scanPackage", Store.class.getPackage().getName()));
		context.registerBeanDefinition("serviceInvoker", definition);
		context.refresh();
	}

	private static MutablePropertyValues location(Resource configLocation) {
		return new MutablePropertyValues().add("configLocation", configLocation);
	}

	@Test
	public void scanRegistersProxiesAndIsNarrowedByAnnotationOrMarker() {
		// With no filter, Store is proxied under its own name and the greeterImpl bean becomes a
		// proxy, and no separate greeter bean is added.
		open(location(resource(configuration())), GreeterImpl.class);
		assertTrue(Proxy.isProxyClass(context.getBean("store").getClass()));
		assertTrue(Proxy.isProxyClass(context.getBean("greeterImpl").getClass()));
		assertFalse(context.containsBean("greeter"));

		context.close();
		newContext();
		// annotationClass keeps only interfaces carrying Remote, which here is Store.
		open(location(resource(configuration())).add("annotationClass", Remote.class));
		assertTrue(context.containsBean("store"));
		assertFalse(context.containsBean("greeter"));

		context.close();
		newContext();
		// markerInterface keeps only subtypes of Marker, which here is Greeter.
		open(location(resource(configuration())).add("markerInterface", Marker.class));
		assertFalse(context.containsBean("store"));
		assertTrue(context.containsBean("greeter"));
	}

	@Test
	public void generalAdapterCallsTheJsonServiceFromSeveralFiles() throws Exception {
		// sum has to reach /sum, because /items would answer with a list. save posts the Item,
		// which /items appends. items() sends no arguments, so it has an empty body, which the
		// server treats as a read of everything stored.
		open(new MutablePropertyValues().add("configLocations", new Resource[] {
				rmi(server.url() + "/items", "Store.*(..)", ""),
				rmi(server.url() + "/sum", "Store.sum(..)", "") }));
		Store store = context.getBean(Store.class);
		assertEquals(5, store.sum(2, 3));
		// This value has zero milliseconds, so it survives the second-precision date pattern and
		// compares equal after the round trip.
		Date time = new Date(1765500000000L);
		store.save(new Item("a", time));
		List<Item> items = store.items();
		assertEquals("a", items.get(0).getName());
		assertEquals(time, items.get(0).getTime());
	}

	@Test
	public void unmappedAndLocalMethodsRunTheImplementationOnly() {
		GenericBeanDefinition impl = new GenericBeanDefinition();
		impl.setBeanClass(GreeterImpl.class);
		// farewell is overridden, so bye's result proves the registered bean answered rather than
		// a fresh GreeterImpl.
		impl.getPropertyValues().add("farewell", "再会，");
		context.registerBeanDefinition("greeterImpl", impl);
		// The uri points at port 1 and is never called: bye is local and hello is unmapped, so
		// both run on greeterImpl.
		open(location(rmi("http://localhost:1/none", "Greeter.bye(..)", "local=\"true\"")));
		Greeter greeter = context.getBean(Greeter.class);
		assertEquals("你好，a", greeter.hello("a"));
		assertEquals("再会，a", greeter.bye("a"));

		context.close();
		newContext();
		// Without a Greeter implementation bean, the unmapped hello has nowhere to run and fails
		// with the not-found message.
		open(location(resource(configuration())));
		try {
			context.getBean(Greeter.class).hello("a");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("找不到本地实现类"));
		}
	}

	/**
	 * Answers in memory with the function bean the uri names.
	 */
	public static class MemoryAdapter extends ProxyAdapter {
		/**
		 * Treats the uri as a bean name and applies that Function to the first argument only.
		 */
		@SuppressWarnings("unchecked")
		public Object proxy(String uri, Method method, Object[] parameters) {
			return ((Function<Object, Object>) getBean(uri)).apply(parameters[0]);
		}
	}

	@Test
	public void proxyAdapterAnswersThroughABean() {
		List<Object> saved = new ArrayList<Object>();
		// shout upper-cases hello's argument; keep adds each saved Item to saved.
		context.getBeanFactory().registerSingleton("shout", (Function<String, String>) String::toUpperCase);
		context.getBeanFactory().registerSingleton("keep", (Function<Object, Boolean>) saved::add);
		String adapter = "adapter=\"" + MemoryAdapter.class.getName() + "\"";
		open(new MutablePropertyValues().add("configLocations", new Resource[] {
				rmi("shout", "Greeter.hello(..)", adapter), rmi("keep", "Store.save(..)", adapter) }));
		assertEquals("A", context.getBean(Greeter.class).hello("a"));
		Item item = new Item("a", null);
		context.getBean(Store.class).save(item);
		// Item does not override equals, so this passes only if the same Item object reached the
		// function, not a serialized copy.
		assertEquals(Collections.singletonList(item), saved);
	}

	@Test
	public void springHttpInvokeAdapterCallsTheExportedService() {
		// Exported on the shared server before open; GreeterImpl's default farewell gives 再见，a.
		server.export("/greeter", Greeter.class, new GreeterImpl());
		open(location(rmi(server.url() + "/greeter", "Greeter.*(..)",
				"adapter=\"com.al.angel.invoke.adapter.SpringHttpInvokeAdapter\"")));
		assertEquals("再见，a", context.getBean(Greeter.class).bye("a"));
	}

	/**
	 * Supplies the same system id and password the server was started with, and points lookups at
	 * its /find path.
	 */
	public static class BusAdapter extends AbstractCSBAgentAdapter {
		protected String getSystemId() {
			return "sys";
		}

		protected String getSystemPassword() {
			return "pwd";
		}

		protected String getFindURL() {
			return server.url() + "/find";
		}
	}

	@Test
	public void csbAgentAdapterFollowsTheBus() {
		// Registers calc at /sum/a with password p1. The /sum context matches that path by prefix
		// and accepts the call only because p1 was handed out for /sum/a.
		server.register("calc", server.url() + "/sum/a", "p1");
		String adapter = "adapter=\"" + BusAdapter.class.getName() + "\"";
		open(new MutablePropertyValues().add("configLocations", new Resource[] {
				rmi("calc", "Store.sum(..)", adapter), rmi("nobody", "Store.items(..)", adapter) }));
		Store store = context.getBean(Store.class);
		assertEquals(3, store.sum(1, 2));
		// The lookup count is unchanged after a second sum, so the adapter reuses the address and
		// password it found first.
		int lookups = server.lookups();
		assertEquals(7, store.sum(3, 4));
		assertEquals(lookups, server.lookups());

		// Moving calc to /sum/b with p2 makes the cached call to /sum/a with p1 get 403. Since 5 +
		// 6 still returns 11, the adapter looks the service up again after that failure.
		server.register("calc", server.url() + "/sum/b", "p2");
		assertEquals(11, store.sum(5, 6));
		try {
			// nobody was never registered, so /find returns an empty body and the error names the
			// service.
			store.items();
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("nobody"));
		}
	}
}
