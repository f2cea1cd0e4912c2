/*
 * Reads an XML configuration into a default adapter and a list of remote call entries, then
 * matches those entries against service types to build per-method lookup tables. Parsing creates
 * adapters and caches them by class name. flushAdapterCache must later hand those adapters the
 * application context. addMapping fills typeMapping with AspectJ execution matches for an
 * interface and its implementation class. getMethodMapping merges the two tables for one proxy.
 */
package com.al.angel.invoke;

import com.al.angel.invoke.adapter.AbstractAdapter;
import com.al.angel.util.XMLUtils;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.context.ApplicationContext;
import org.springframework.util.Assert;

public class ServiceConfiguration {

	/**
	 * 接口与接口实现的方法与对应的远程调用配置映射集合
	 */
	private Map<Class<?>, Map<Method, RMIConfiguration>> typeMapping = new HashMap<Class<?>, Map<Method, RMIConfiguration>>();
	/**
	 * 远程服务调用集合（通过JVM内存直接调用的排除该集合）
	 */
	protected List<RMIConfiguration> rmiConfigurations = new ArrayList<RMIConfiguration>();
	
	/**
	 * 适配器的缓存集合<br>
	 * key：适配器的全路径
	 * value：适配器的实例
	 */
	private Map<String, AbstractAdapter> adapterCache = new HashMap<String, AbstractAdapter>();

	/**
	 * Default adapter, taken from the adapter element or from Constants.DEFAULT_ADAPTER. It must
	 * be set before any RMIConfiguration is built, because entries without an adapter attribute
	 * copy it.
	 */
	protected AbstractAdapter adapter;
	
	private static final Logger logger = LoggerFactory.getLogger(ServiceConfiguration.class);
	
	public ServiceConfiguration(InputStream inputStream) {
		this.parse(inputStream);
	}
	
	public ServiceConfiguration() {
		
	}

	/**
	 * 解析配置信息
	 * @param inputStream
	 */
	private void parse(InputStream inputStream) {
			Document document = XMLUtils.loadDocument(inputStream);
			Element adapter = XMLUtils.findElement(document,"//configuration/adapter");
			this.adapter = getAdapter(adapter != null ? adapter.attributeValue("class") : Constants.DEFAULT_ADAPTER);
			logger.debug("默认远程服务调用的适配器为：[{}]",this.adapter.getClass().getName());
			for(Element rmi : XMLUtils.findElements(document,"//configuration/rmi")){
				// local defaults to false. Entries set to true get no mapping, so the proxy calls
				// the local implementation for them. Any other value stops parsing.
				String local = rmi.attributeValue("local","false");
				if(!"true".equals(local) && !"false".equals(local)){
					throw new RuntimeException(String.format("标签：%s 中的local属性值只能为true或false",rmi.asXML()));
				}
				if("false".equals(local)){
					rmiConfigurations.add(new RMIConfiguration(rmi));
				}
			}
	}
	
	/**
	 * Gives every adapter created so far the application context. It only reaches adapters already
	 * in the cache, so it belongs after parsing.
	 */
	protected void flushAdapterCache(ApplicationContext applicationContext){
		Iterator<String> adapterClassNames = adapterCache.keySet().iterator();
		while(adapterClassNames.hasNext()){
			adapterCache.get(adapterClassNames.next()).setApplicationContext(applicationContext);
		}
	}
	/**
	 * 初始化实现类所对应的远程调用的适配器
	 * @param clazz
	 * @return
	 */
	protected AbstractAdapter getAdapter(String clazz) {
		try{
			// Each class name is loaded and initialised at most once per configuration, and later
			// requests share that instance. newInstance needs an accessible no-argument
			// constructor.
			if(!adapterCache.containsKey(clazz)){
				Class<?> adapterClass = Class.forName(clazz);
				if(!AbstractAdapter.class.isAssignableFrom(adapterClass)){
						throw new RuntimeException("默认适配器不正确，必须为：com.al.angel.invoke.adapter.AbstractAdapter 的子类");
				}
				AbstractAdapter abstractAdapter = (AbstractAdapter)adapterClass.newInstance();
				abstractAdapter.init();
				adapterCache.put(clazz,abstractAdapter);
			}
			return adapterCache.get(clazz);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("指定的适配器不存在",e); 
		} catch (InstantiationException e) {
			throw new RuntimeException("初始化适配器失败",e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("初始化适配器失败",e);
		}
	}
	
	/**
	 * 判断目标类的方法是否与配置信息中定义的方法匹配
	 * @param targetClass 目标类
	 * @return
	 */
	private Map<Method, RMIConfiguration> matchesMethod(Class<?> targetClass) {
		Map<Method, RMIConfiguration> methodMapping = new HashMap<Method, RMIConfiguration>();
		// Entries are checked in list order and put overwrites, so when two entries match the same
		// method, the later entry wins.
		for(RMIConfiguration rmiConfiguration : rmiConfigurations){
			AspectJExpressionPointcut aspectJExpressionPointcut = new AspectJExpressionPointcut();
			aspectJExpressionPointcut.setExpression(rmiConfiguration.path);
			// The class filter rejects whole types first. getMethods then covers public methods,
			// including inherited ones.
			if(aspectJExpressionPointcut.getClassFilter().matches(targetClass)){
				for (Method method : targetClass.getMethods()) {
					try {
						if (aspectJExpressionPointcut.matches(method,	targetClass)) {
							methodMapping.put(method, rmiConfiguration);
						}
					} catch (IllegalArgumentException e) {
						logger.warn(e.getMessage());
					}
				}
			}
		}
		return methodMapping;
	}

	/**
	 * 添加远程服务接口、接口实现类和远程服务接口方法、接口实现方法的配置映射
	 * @param serviceInterface
	 * @param serviceInstanceClass
	 */
	public void addMapping(Class<?> serviceInterface,
			Class<?> serviceInstanceClass) {
		// The interface table is built only on the first call for that interface. The
		// implementation class table is rebuilt and replaced on every call. Types with no matching
		// method are not stored.
		if (!this.typeMapping.containsKey(serviceInterface)) {
			Map<Method, RMIConfiguration> methodMapping = matchesMethod(serviceInterface);
			if(!methodMapping.isEmpty()){
				this.typeMapping.put(serviceInterface, methodMapping);
			}
		}
		if (serviceInstanceClass != null) {
			Map<Method, RMIConfiguration> methodMapping = matchesMethod(serviceInstanceClass);
			if(!methodMapping.isEmpty()){
				this.typeMapping.put(serviceInstanceClass, methodMapping);
			}
		}
	}

	/**
	 * 将接口及对应的实现类的映射合并为一个Map对象，用于统一处理
	 * @param serviceInterface
	 * @param serviceInstance
	 * @return
	 */
	public Map<Method, RMIConfiguration> getMethodMapping(
			Class<?> serviceInterface, Class<?> serviceInstance) {
		// Interface and implementation Method objects have different declaring classes, so both
		// sets of keys survive the merge. The result is a fresh map, so later addMapping calls do
		// not change a map already handed out.
		Map<Method, RMIConfiguration> methodMapping = new HashMap<Method, RMIConfiguration>();
		if (typeMapping.containsKey(serviceInterface)) {
			methodMapping.putAll(typeMapping.get(serviceInterface));
		}
		if (typeMapping.containsKey(serviceInstance)) {
			methodMapping.putAll(typeMapping.get(serviceInstance));
		}
		return methodMapping;
	}

	/**
	 * 远程服务调用接口配置信息VO类
	 *
	 */
	public final class RMIConfiguration{
		private String uri;
		private String path;
		private AbstractAdapter adapter;
		protected RMIConfiguration(Element element){
			this.uri = element.attributeValue("uri"); 
			this.path = element.attributeValue("path");
			Assert.notNull(this.uri, "远程服务调用配置文件中的rmi标签的uri属性必须指定");
			Assert.notNull(this.path, "远程服务调用配置文件中的rmi标签的path属性必须指定");
			// A path that does not start with "execution" is wrapped. For example, "*
			// a.b.Foo.*(..)" becomes "execution(* a.b.Foo.*(..))".
			if(!this.path.startsWith("execution")){
				this.path = new StringBuilder("execution(").append(this.path).append(")").toString();
			}
			this.adapter = this.getAdapter(element);
		}
		
		private AbstractAdapter getAdapter(Element element){
			String clazz = element.attributeValue("adapter");
			// A missing adapter attribute falls back to the adapter element of the configuration,
			// which itself defaults to Constants.DEFAULT_ADAPTER.
			if(clazz == null){
				return ServiceConfiguration.this.adapter;
			}
			return ServiceConfiguration.this.getAdapter(clazz);
		}
		public String getURI() {
			return uri;
		}
		public AbstractAdapter getAdapter(){
			return this.adapter;
		}
	}

}
