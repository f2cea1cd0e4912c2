/*
 * Base for adapters that produce results through proxy rather than by exchanging text;
 * serialization and deserialization both return null.
 */
package com.al.angel.invoke.adapter;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

public abstract class ProxyAdapter extends AbstractAdapter {
    @Override
    public String serialization(String uri, Method method, Object[] parameters) {
        return null;
    }

    @Override
    public Object deserialization(String uri, Class<?> returnType,
            Type returnGenericType, String code) {
        return null;
    }

    public abstract Object proxy(String uri, Method method, Object[] parameters);
}
