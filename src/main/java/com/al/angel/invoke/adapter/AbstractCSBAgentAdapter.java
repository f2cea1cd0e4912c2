/*
 * Turns a service name into an endpoint address and access password by asking a lookup service,
 * caches the answer for each name, and uses it to build the request URL and headers for each call.
 * buildURL and buildHeader both go through getServiceInfo, which calls findServiceInfo only the
 * first time a name is used. checkServiceInfo looks the name up again and swaps in the new entry
 * when the address or password has changed. Subclasses supply the system id, the system password
 * and the lookup address. The JSON body handling is inherited from GeneralAdapter.
 */
package com.al.angel.invoke.adapter;

import com.al.angel.invoke.http.HttpInvoke;
import com.al.angel.invoke.http.HttpResponse;
import com.al.angel.json.JsonConverter;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCSBAgentAdapter extends GeneralAdapter {
    /**
     * 服务调用时的基本系统字段
     */
    private static final String SYSTEM_ID = "bssSysId";// 代理服务的系统名称
    private static final String SYSTEM_PASSWORD = "bssSign";
    /**
     * 服务信息属性的字段
     */
    private static final String SERVICE_URL = "serviceURI";
    private static final String SERVICE_PASSWORD = "serviceAccessPwd";
    /**
     * 服务响应的报文头部属性
     */
    private static final String RESPONSE_HEADER_CODE = "bssretcode";
    private static final String RESPONSE_HEADER_MESSAGE = "bssretmsg";

    /**
     * Shared by all calls on one adapter instance, so it has to take concurrent fills and replaces.
     */
    private Map<String, Map<String, String>> serviceInfoCache;

    private static final Logger logger = LoggerFactory
            .getLogger(AbstractCSBAgentAdapter.class);

    public AbstractCSBAgentAdapter() {
        this.serviceInfoCache = new ConcurrentHashMap<String, Map<String, String>>();
    }

    @Override
    public String buildURL(String uri, Method method, Object[] parameters) {
        // The address comes from the "serviceURI" entry of the looked-up info; the uri argument is
        // the service name and cache key, and it is also what gets posted to the lookup address.
        return getServiceInfo(uri).get(SERVICE_URL);
    }

    @Override
    public Map<String, String> buildHeader(String uri, Method method,
            Object[] parameters) {
        Map<String, String> header = new HashMap<String, String>();
        header.put(SYSTEM_ID, getSystemId());
        // This header carries the per-service access password from the lookup, while
        // findServiceInfo signs the lookup request itself with the system password.
        header.put(SYSTEM_PASSWORD, getServiceInfo(uri).get(SERVICE_PASSWORD));
        return header;
    }

    /**
     * Returns true when the cached address and password both equal a fresh lookup; otherwise it
     * stores the fresh info and returns false. Every call sends a lookup request, and for a uri
     * not yet cached it sends two: one to fill the cache and one to compare.
     */
    public boolean checkServiceInfo(String uri) {
        Map<String, String> oldServiceInfo = getServiceInfo(uri);
        Map<String, String> newServiceInfo = findServiceInfo(uri);
        if (oldServiceInfo.get(SERVICE_URL).equals(
                newServiceInfo.get(SERVICE_URL))
                && oldServiceInfo.get(SERVICE_PASSWORD).equals(
                        newServiceInfo.get(SERVICE_PASSWORD))) {
            return true;
        } else {
            serviceInfoCache.put(uri, newServiceInfo);
            return false;
        }
    }

    /**
     * The first call for a uri does a lookup and keeps the result; later calls return the cached
     * map with no network traffic until checkServiceInfo replaces the entry or a failed lookup
     * removes it.
     */
    private Map<String, String> getServiceInfo(String uri) {
        if (!this.serviceInfoCache.containsKey(uri)) {
            this.serviceInfoCache.put(uri, findServiceInfo(uri));
        }
        return this.serviceInfoCache.get(uri);
    }

    private Map<String, String> findServiceInfo(String uri) {
        try {
            Map<String, String> header = new HashMap<String, String>();
            header.put(SYSTEM_ID, getSystemId());
            header.put(SYSTEM_PASSWORD, getSystemPassword());
            logger.debug("服务查找（服务代理），基本信息[登录地址：{}；系统名称：{}]", getFindURL(),
                    getSystemId());
            HttpResponse httpResponse = HttpInvoke.sendRequest(getFindURL(),
                    header, uri, getTimeout(), getCharset());
            header = httpResponse.getHeader();
            // A "bssretcode" response header other than "0" means the lookup failed, and the
            // "bssretmsg" header text goes into the exception.
            if (!header.get(RESPONSE_HEADER_CODE).equals("0")) {
                throw new RuntimeException("服务查找失败，原因："
                        + header.get(RESPONSE_HEADER_MESSAGE));
            }
            String content = httpResponse.getContent();
            // An empty body means no service has that name; any cached entry for it is dropped
            // before throwing, so the next call looks it up again.
            if (content.equals("")) {
                serviceInfoCache.remove(uri);
                throw new RuntimeException("名称为：" + uri + " 的服务不存在");
            } else {
                // The body must be a flat JSON object whose values are strings, holding at least
                // the serviceURI and serviceAccessPwd keys read above.
                Map<String, String> serviceInfo = JsonConverter
                        .buildNormalConverter()
                        .getMapper()
                        .readValue(content,
                                new TypeReference<Map<String, String>>() {
                                });
                logger.debug(serviceInfo.get(SERVICE_URL));
                return serviceInfo;
            }
        } catch (IOException e) {
            // sendRequest already wraps its own I/O errors, so only a failure to parse the lookup
            // body reaches this catch.
            throw new RuntimeException("反序列化方法服务查找返回结果失败", e);
        }
    }

    /**
     * 获取代理服务的系统名称
     * 
     * @return
     */
    protected abstract String getSystemId();

    /**
     * 获取代理服务的密码
     * 
     * @return
     */
    protected abstract String getSystemPassword();

    /**
     * 获取服务查询的地址
     * 
     * @return
     */
    protected abstract String getFindURL();
}
