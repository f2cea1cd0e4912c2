/*
 * Carries one reply's headers and body text. addHeader stores the name as given and replaces any
 * earlier value, so lowercasing is up to the caller; getHeader returns the live map, not a copy.
 */
package com.al.angel.invoke.http;

import java.util.HashMap;
import java.util.Map;

/**
 * http响应，报文头的名称为小写
 */
public class HttpResponse {

    private Map<String, String> header = new HashMap<String, String>();

    private String content;

    public void addHeader(String name, String value) {
        header.put(name, value);
    }

    public Map<String, String> getHeader() {
        return header;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
