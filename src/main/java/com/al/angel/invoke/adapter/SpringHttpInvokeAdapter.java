/*
 * An adapter whose serialization and deserialization both return null; timeout, charset, URL and
 * header defaults come from AbstractAdapter.
 */
package com.al.angel.invoke.adapter;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

public class SpringHttpInvokeAdapter extends AbstractAdapter {

    @Override
    public String serialization(String uri, Method method, Object[] parameters) {
        return null;
    }

    @Override
    public Object deserialization(String uri, Class<?> returnType,
            Type returnGenericType, String code) {
        return null;
    }
}
