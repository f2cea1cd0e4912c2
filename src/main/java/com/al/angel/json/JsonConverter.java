/*
 * Wraps one Jackson ObjectMapper made by one of two factories: a default one, or one that reads
 * and writes Date values with a DateFormat pattern. toJson and toBean delegate to that mapper and
 * pass its IOException on. getMapper exposes the same instance, so settings changed through it
 * affect every later conversion.
 */
package com.al.angel.json;

import com.al.angel.DateFormat;

import java.io.IOException;
import java.text.SimpleDateFormat;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * JSON转换器，对象与JSON字符串之间的相互转换
 */
public class JsonConverter {

	private final ObjectMapper mapper;

	private JsonConverter(ObjectMapper mapper) {
		this.mapper = mapper;
	}

	/**
	 * 默认的转换器
	 */
	public static JsonConverter buildNormalConverter() {
		return new JsonConverter(new ObjectMapper());
	}

	/**
	 * 日期按指定格式读写的转换器
	 */
	public static JsonConverter buildNormalConverter(DateFormat dateFormat) {
		ObjectMapper mapper = new ObjectMapper();
		mapper.setDateFormat(new SimpleDateFormat(dateFormat.getPattern()));
		return new JsonConverter(mapper);
	}

	public ObjectMapper getMapper() {
		return mapper;
	}

	public String toJson(Object object) throws IOException {
		return mapper.writeValueAsString(object);
	}

	public <T> T toBean(String json, Class<T> clazz) throws IOException {
		return mapper.readValue(json, clazz);
	}
}
