/*
 * Spring factory bean that turns a service interface, an optional local implementation and a
 * shared ServiceConfiguration into a JDK proxy. afterPropertiesSet registers the method mappings,
 * and getObject then copies them into a new ServiceProxy, so the mappings must exist first.
 * Because the bean is a singleton, Spring keeps the first proxy it creates.
 */
package com.al.angel.invoke;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * 远程服务调用 FactoryBean
 *
 * @param <T>
 */
public class ServiceFactoryBean<T> implements FactoryBean<T> , InitializingBean {

	/**
	 * 远程服务接口
	 */
	private Class<T> serviceInterface;
	
	/**
	 * 接口实现
	 */
	private Object serviceInstance;
	private ServiceConfiguration configuration;
	
	public void setServiceInstance(Object serviceInstance) {
		this.serviceInstance = serviceInstance;
	}

	public void setServiceInterface(Class<T> serviceInterface) {
		this.serviceInterface = serviceInterface;
	}
	
	public void setConfiguration(ServiceConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * 初始化完成以后完成服务接口与接口实现类的映射处理
	 */
	public void afterPropertiesSet() {
		// A null implementation class registers only the interface's matches.
		configuration.addMapping(
				this.serviceInterface, 
				this.serviceInstance != null ? this.serviceInstance.getClass() : null
			);
	}

	public T getObject() {
		return ServiceProxy.newServiceProxy(
				this.serviceInterface,
				this.serviceInstance,
				configuration
		);
	}

	public Class<?> getObjectType() {
		return this.serviceInterface;
	}

	public boolean isSingleton() {
		return true;
	}

}
