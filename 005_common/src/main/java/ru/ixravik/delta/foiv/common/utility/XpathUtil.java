package ru.ixravik.delta.foiv.common.utility;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XpathUtil {	

	private static final Logger log = LoggerFactory.getLogger(XpathUtil.class); 
	
	private XpathUtil() {};

	/**
	 * Получить текст тега по XPath относительно Element, вернуть def в случае ошибки
	 */
	public static String getTagStringValue(XPath xpath, Element element, String exp, String def) {
		String result = def;
		try {
			// evaluate returns "" when nothing matches, so def is kept only when the expression is
			// invalid, not when the tag is missing.
			result = xpath.evaluate(exp, element);
		} catch (XPathExpressionException e) {
			; // do nothing
		}
		return result;
	}

	/**
	 * Получить текст тега по XPath относительно Node, вернуть def в случае ошибки
	 */
	public static String getTagStringValue(XPath xpath, Node node, String exp, String def) {
		String result = def;
		try {
			// As above: a missing tag gives "", and def is kept only for an invalid expression.
			result = xpath.evaluate(exp, node);
		} catch (XPathExpressionException e) {
			; // do nothing
		}
		return result;
	}

	/**
	 * получить числовое значение из текста тега по XPath относительно Node, вернуть def в случае ошибки
	 */
	public static Integer getTagIntegerValue(XPath xpath, Node node, String exp, Integer def) {
		Integer result = def;
		try {
			String value = xpath.evaluate(exp, node);
			// An empty result or non-numeric text such as "12a" keeps def.
			if (value != null && !value.isEmpty())
				result = Integer.valueOf(value);
		} catch (XPathExpressionException | NumberFormatException e) {
			; // do nothing
		}
		return result;
	}

	/**
	 * Задать текст тега по XPath в Element
	 */
	public static boolean setTagStringValue(XPath xpath, Element element, String exp, String value) {
		boolean res = true; // пока оптимист
		try {
			
			// Returns false when no node comes back or the expression is invalid. The text of only
			// one node is replaced.
			Node node = xpath.evaluateExpression(exp, element, Node.class);
			if (node != null)
				node.setTextContent(value);
			else 
				res = false;
			
		} catch (XPathExpressionException e) {
			res = false;
		}
		return res;
	}

	/**
	 * Задать текст тега по XPath в Node
	 */
	public static boolean setTagStringValue(XPath xpath, Node rootnode, String exp, String value) {
		boolean res = true; // опять оптимист
		try {
		
			Node node = xpath.evaluateExpression(exp, rootnode, Node.class);
			if (node != null)
				node.setTextContent(value);
			else
				res = false;
			
		} catch (XPathExpressionException e) {
			res = false;
		}
		return res;
	}
	
	public static Boolean getTagBooleanValue(XPath xpath, Element element, String exp, boolean def) {
		boolean result = def;
		try {
			String res = xpath.evaluate(exp, element);
			// parseBoolean gives true only for "true" in any case. A missing tag yields "", which
			// keeps def.
			if (!res.isEmpty())
				result = Boolean.parseBoolean(res);
		} catch (XPathExpressionException e) {
			; // do nothing
		}
		return result;
	}
	
	public static Boolean getTagBooleanValue(XPath xpath, Node node, String exp, boolean def) {
		boolean result = def;
		try {
			String res = xpath.evaluate(exp, node);
			if (!res.isEmpty())
				result = Boolean.parseBoolean(res);
		} catch (XPathExpressionException e) {
			; // do nothing
		}
		return result;
	}
	
	public static boolean setTagBooleanValue(XPath xpath, Element element, String exp, Boolean value) {
		boolean res = true; // пока оптимист
		try {
			Node node = xpath.evaluateExpression(exp, element, Node.class);
			if (node != null)
				node.setTextContent(value.toString().toLowerCase());
			else 
				res = false;
			
		} catch (XPathExpressionException e) {
			res = false;
		}
		return res;
	}
	
	public static Boolean getTagAttrBooleanValue(XPath xpath, Element element, String exp, String attr, boolean def) {
		boolean result = def;
		try {
			Node node = xpath.evaluateExpression(exp, element, Node.class);
			if (node != null) {
				// getAttributes is null for non-element nodes, so exp must select an element.
				Node anode = node.getAttributes().getNamedItem(attr);
				if (anode!= null)
					result = Boolean.parseBoolean(anode.getNodeValue());
			}
			
		} catch (XPathExpressionException e) {
			// Only expression errors are logged; a missing node or attribute silently returns def.
			log.error("getAttr: {}@{}",exp,attr,e);
		}
		return result;
	}
	
	public static boolean setTagAttrValue(XPath xpath, Element element, String exp, String attr, Boolean value) {
		boolean res = false;
		try {
			Node node = xpath.evaluateExpression(exp, element, Node.class);
			if (node != null) {
				// Only an existing attribute is overwritten; an absent one is not created, and the
				// method returns false.
				Node anode = node.getAttributes().getNamedItem(attr);
				res = anode!= null;
				if (res)
					anode.setNodeValue(value.toString().toLowerCase());
			}
		} catch (XPathExpressionException e) {
			log.error("setAttr: {}@{}",exp,attr,e);
		}
		return res;
	}
	

}
