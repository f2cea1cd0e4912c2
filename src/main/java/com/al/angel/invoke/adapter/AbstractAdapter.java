package com.al.angel.invoke.adapter;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.ApplicationContext;

/**
 * 数据适配接口
 * 
 * 
 */
public abstract class AbstractAdapter {

    /**
     * 超时时间，默认60秒，可由子类扩展修改
     * 
     * @return 1000 为1秒
     */
    public int getTimeout() {
        // Milliseconds; HttpInvoke passes this straight to Socket.setSoTimeout, so it bounds each
        // blocking read rather than the whole call.
        return 60000;
    }

    /**
     * 获取字符集
     * 
     * @return
     */
    public String getCharset() {
        // Used both to encode the request body and query parameters and to decode the response; a
        // null here makes HttpInvoke fall back to UTF-8.
        return "UTF-8";
    }

    /**
     * 获取URL资源路径
     * 
     * @param uri 服务URI
     * @param method 方法
     * @param parameters 参数值
     * @return
     */
    public String buildURL(String uri, Method method, Object[] parameters) {
        return uri;
    }

    /**
     * 获取Get方式的请求参数
     * 
     * @param uri 服务URI
     * @param method 方法
     * @param parameters 参数值
     * @return
     */
    public Map<String, String> buildParameters(String uri, Method method,
            Object[] parameters) {
        return new HashMap<String, String>();
    }

    /**
     * 获取报文头
     * 
     * @param uri 服务URI
     * @param method 方法
     * @param parameters 参数值
     * @return
     */
    public Map<String, String> buildHeader(String uri, Method method,
            Object[] parameters) {
        return new HashMap<String, String>();
    }

    /**
     * 获取请求的报文体
     * 
     * @param uri 服务URI
     * @param method 方法
     * @param parameters 参数值
     * @return
     */
    public String buildContent(String uri, Method method, Object[] parameters) {
        // The body is the serialized arguments unless a subclass overrides this; adapters whose
        // serialization returns null send an empty body.
        return serialization(uri, method, parameters);
    }

    /**
     * 获取方法的序列化（传参）字符串
     * 
     * @param uri 服务URI
     * @param method 方法
     * @param parameters 参数值
     * @return
     */
    public abstract String serialization(String uri, Method method,
            Object[] parameters);

    /**
     * 将响应报文转换为对象
     * 
     * @param uri 服务URI
     * @param returnType 返回类型
     * @param returnGenericType 返回类型（泛型）
     * @param code 响应报文内容
     * @return
     */
    public abstract Object deserialization(String uri, Class<?> returnType,
            Type returnGenericType, String code);

    /**
     * Set from outside; getBean throws a NullPointerException if setApplicationContext was never
     * called.
     */
    private ApplicationContext applicationContext;

    public Object getBean(String name) {
        return this.applicationContext.getBean(name);
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Empty hook for subclasses; nothing in this class calls it.
     */
    public void init() {

    }
}
