/*
 * Invocation handler behind each service proxy, choosing per call between the local implementation
 * and a remote call. It looks up the invoked interface method in the mapping copied from
 * ServiceConfiguration. Failing that, it tries the implementation's method with the same
 * signature. Unmapped methods run on the local instance. Mapped methods go to the entry's adapter:
 * a ProxyAdapter handles the call itself, a SpringHttpInvokeAdapter uses a Spring HTTP invoker,
 * and any other adapter builds an HTTP request through invokeRemoteMethod and deserializes the
 * reply.
 */
package com.al.angel.invoke;

import com.al.angel.invoke.ServiceConfiguration.RMIConfiguration;
import com.al.angel.invoke.adapter.AbstractAdapter;
import com.al.angel.invoke.adapter.AbstractCSBAgentAdapter;
import com.al.angel.invoke.adapter.ProxyAdapter;
import com.al.angel.invoke.adapter.SpringHttpInvokeAdapter;
import com.al.angel.invoke.http.HttpInvoke;
import com.al.angel.invoke.http.HttpResponse;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;

/**
 * ServiceProxy 实际的远程方法调用类
 *
 */
public class ServiceProxy implements InvocationHandler, Serializable {

	private static final long serialVersionUID = 8372138592206160818L;

	private Object serviceInstance;
	Map<Method, RMIConfiguration> methodMapping;
	private static final Logger logger = LoggerFactory.getLogger(ServiceProxy.class);

	public ServiceProxy(Object serviceInstance, Map<Method, RMIConfiguration> methodMapping) {
		this.serviceInstance = serviceInstance;
		this.methodMapping = methodMapping;
	}

	/**
	 * 服务调用的实际方法
	 */
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// equals, hashCode and toString run on the handler itself, not on the implementation or a
		// remote service.
		if (method.getDeclaringClass() == Object.class) {
			return method.invoke(this, args);
		}
		
		if (!methodMapping.containsKey(method)) {
			if(null == this.serviceInstance){
				throw new RuntimeException("方法：" + method + " 找不到本地实现类且未配置远程调用");
			}
			// For example, if interface method save(String) is unmapped, the implementation's
			// save(String) is looked up instead. getMethod throws NoSuchMethodException if no
			// public match exists.
			method = this.serviceInstance.getClass().getMethod(method.getName(), method.getParameterTypes());//找到实现类该方法
		}
		
		RMIConfiguration rmiConfiguration = methodMapping.get(method);//查询是否配置远程调用
		if(null == rmiConfiguration){//本地方法
			logger.debug("调用本地方法[{}]",method);
			return method.invoke(this.serviceInstance, args);
		}
		
		String uri = rmiConfiguration.getURI();
		AbstractAdapter adapter = rmiConfiguration.getAdapter();//查询适配器
		
		//是否为内存调用的远程调用
		if(adapter instanceof ProxyAdapter){
			ProxyAdapter proxyAdapter = (ProxyAdapter)adapter;
			// Void methods under a ProxyAdapter still run the proxy call; only its result is dropped.
			if (method.getReturnType().isAssignableFrom(void.class)) {//无返回值的方法直接返回null
				proxyAdapter.proxy(uri, method, args);
				return null;
			}
			return proxyAdapter.proxy(uri, method, args);
		}
		
		//支持SpringHttpInvoke的远程调用方式
		if(adapter instanceof SpringHttpInvokeAdapter){
			// A new HTTP invoker proxy is built on every call, from the method's declaring
			// interface and the entry's uri.
			final Class<?> clazz = method.getDeclaringClass(); 
			HttpInvokerProxyFactoryBean httpInvokerProxyFactoryBean = new HttpInvokerProxyFactoryBean(){
				public Class<?> getServiceInterface() {
					return clazz;
				}
				public String getServiceUrl() {
					return uri;
				}
			};
			httpInvokerProxyFactoryBean.afterPropertiesSet();
			return method.invoke(httpInvokerProxyFactoryBean.getObject(), args);
		}
		
		HttpResponse response = null;
		//异常重试
		if(adapter instanceof AbstractCSBAgentAdapter) {
			try{
				response = invokeRemoteMethod(uri,adapter,method, args);
			}catch(RuntimeException e){
				AbstractCSBAgentAdapter  csbAgentAdapter = (AbstractCSBAgentAdapter)adapter;
				logger.debug("首次调用服务失败，请求CSB进行服务信息校验");
				if(csbAgentAdapter.checkServiceInfo(uri)){//服务信息一致则抛出原异常，否则重新进行远程调用
					logger.debug("服务信息一致，请根据信息排除异常");
					throw e;
				}else{
					logger.debug("更新本地缓存中的服务信息并重新进行服务调用");
					response = invokeRemoteMethod(uri,adapter,method, args);	
				}
			}
		}else{
			response = invokeRemoteMethod(uri,adapter,method, args);
		}
		logger.debug("返回信息[头信息：{}；内容：{}]",response.getHeader(),response.getContent());
		if (method.getReturnType().isAssignableFrom(void.class)) {//无返回值的方法直接返回null
			return null;
		}
		// The generic return type lets the adapter rebuild parameterized results, such as a List
		// of beans.
		return adapter.deserialization(
				uri, 
				method.getReturnType(), 
				method.getGenericReturnType(), 
				response.getContent()
		);
	}
	
	/**
	 * 获取接口与接口实现类的代理实例
	 * @param serviceInterface
	 * @param serviceInstance
	 * @param configuration
	 * @return
	 */
	public static <T> T newServiceProxy(Class<T> serviceInterface,
			Object serviceInstance, ServiceConfiguration configuration) {
		// The proxy uses the interface's class loader and implements only that interface.
		return (T) Proxy.newProxyInstance(
						    serviceInterface.getClassLoader(),
							new Class[] { serviceInterface },
							new ServiceProxy(serviceInstance,
							configuration.getMethodMapping(serviceInterface, serviceInstance != null ? serviceInstance.getClass() : null)
					)
				);
	}

	/**
	 * 根据URI、适配器、方法、参数等信息，进行远程服务调用
	 * @param uri
	 * @param adapter
	 * @param method
	 * @param args
	 * @return
	 */
	private HttpResponse invokeRemoteMethod(String uri,
			AbstractAdapter adapter, Method method, Object[] args) {
		// Every part of the request comes from the adapter for this uri, method and arguments.
		String url = adapter.buildURL(uri, method, args);
		int timeout = adapter.getTimeout();
		String content = adapter.buildContent(uri, method, args);
		String charset = adapter.getCharset();
		Map<String, String> header = adapter.buildHeader(uri, method, args);
		Map<String, String> parameters = adapter.buildParameters(uri, method, args);
		
		
		//DEBUG中日志打印
		if(logger.isDebugEnabled()){
			StringBuffer buffer = new StringBuffer("开始调用远程服务，调用的基本信息[执行方法："+ method +"；资源地址："+ url +"；");
			if(null != parameters && !parameters.isEmpty()){
				buffer.append("调用参数："+ parameters +"；");
			}
			if(null != header && !header.isEmpty()){
				// Only header names are logged; their values are left out.
				buffer.append("报文头："+ header.keySet() +"；");
			}
			if(null != content && !content.equals("")){
				buffer.append("报文内容："+ content +"；");
			}
			buffer.append("超时时间："+ timeout + "毫秒；");
			buffer.append("字符集："+ charset +"]");
			logger.debug(buffer.toString());
		}
		
		return HttpInvoke.sendRequest(
				url, 
				parameters, 
				header, 
				content, 
				timeout, 
				charset
			);
	}
}
