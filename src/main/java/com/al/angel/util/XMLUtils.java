/*
 * Loads XML with dom4j's SAXReader and runs XPath queries on the result. Parse failures become an
 * unchecked RuntimeException that keeps the DocumentException as its cause.
 */
package com.al.angel.util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * XML文档读取工具类
 */
public class XMLUtils {

	/**
	 * 加载XML文档
	 * @param inputStream
	 * @return
	 */
	public static Document loadDocument(InputStream inputStream) {
		try {
			return new SAXReader().read(inputStream);
		} catch (DocumentException e) {
			throw new RuntimeException("解析XML文档失败", e);
		}
	}

	/**
	 * 查找与XPath匹配的第一个元素，不存在则返回null
	 */
	public static Element findElement(Document document, String xpath) {
		// The cast means an XPath that selects an attribute or text node throws ClassCastException
		// instead of returning it.
		return (Element) document.selectSingleNode(xpath);
	}

	/**
	 * 查找与XPath匹配的所有元素
	 */
	public static List<Element> findElements(Document document, String xpath) {
		// Gives an empty list when nothing matches; each node is cast to Element, with the same
		// cast rule as findElement.
		List<Element> elements = new ArrayList<Element>();
		for (Node node : document.selectNodes(xpath)) {
			elements.add((Element) node);
		}
		return elements;
	}
}
