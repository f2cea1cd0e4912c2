/*
 * Writes call arguments as JSON for the request body and reads the JSON response back into the
 * declared return type, using DateFormat.DATETIME for dates in both directions.
 */
package com.al.angel.invoke.adapter;

import com.al.angel.DateFormat;
import com.al.angel.json.JsonConverter;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.codehaus.jackson.map.type.TypeFactory;

/**
 * 通用的数据适配类，直接将对象序列化为JSON字符串，并将JSON反序列化为对象实例
 * 
 * 
 */
public class GeneralAdapter extends AbstractAdapter {

    @Override
    public String serialization(String uri, Method method, Object[] parameters) {
        if (null == parameters) {
            // A null argument array gives an empty body.
            return "";
        } else {
            try {
                JsonConverter converter = JsonConverter
                        .buildNormalConverter(DateFormat.DATETIME);
                // A single argument is written as itself, so one object becomes a JSON object; two
                // or more arguments become a JSON array in call order, and an empty array becomes
                // [].
                return converter.toJson(parameters.length == 1 ? parameters[0]
                        : parameters);
            } catch (IOException e) {
                throw new RuntimeException("序列化参数为JSON字符串失败", e);
            }
        }
    }

    @Override
    public Object deserialization(String uri, Class<?> returnType,
            Type returnGenericType, String code) {
        try {
            JsonConverter converter = JsonConverter
                    .buildNormalConverter(DateFormat.DATETIME);
            // A parameterized return type such as List<User> is built through Jackson's
            // TypeFactory so the element type is kept; a plain type goes through toBean with
            // returnType.
            return returnGenericType instanceof ParameterizedType ? converter
                    .getMapper().readValue(
                            code,
                            TypeFactory.defaultInstance().constructType(
                                    returnGenericType)) : converter.toBean(code,
                    returnType);
        } catch (IOException e) {
            throw new RuntimeException("反序列化方法返回结果失败", e);
        }
    }
}
