/*
 * Wraps XSD validation and DOM parsing of XML streams. The checkXml overloads build a new
 * XmlValidator on each call from one or several schema sources. They validate the document and
 * return null when it passes, or the collected messages when it does not. getRootXmlElement and
 * getFirstXmlElement parse a stream into a DOM with external DTD and schema access disabled, and
 * the second then takes the first node an XPath expression selects. Parse, I/O and XPath failures
 * are rethrown as XmlException that carries only the original message.
 */
package ru.ixravik.delta.foiv.common.utility;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathNodes;

import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import ru.ixravik.delta.foiv.common.utility.exception.XmlCheckException;
import ru.ixravik.delta.foiv.common.utility.exception.XmlException;

public class XmlUtil {
	
	private XmlUtil() { };
	
	
	public static List<String> checkXml(InputStream isXsd, InputStream isXml, String nameXml, Logger logger, String prefix)
	throws XmlCheckException		
	{
		XmlValidator xmlValidator = XmlValidator.getValidator(isXsd, logger, prefix);
		boolean ok = xmlValidator.checkXml(isXml, nameXml);
		// A valid document gives null, not an empty list. Warnings are recorded too, so a document
		// with only a warning returns a one-element list.
		return ok ? null : xmlValidator.getErrors();
	}
	
	public static List<String> checkXml(Source xsdSource, InputStream isXml, String nameXml, Logger logger, String prefix)
	throws XmlCheckException		
	{
		// A single source is wrapped into an array so that both overloads share the same path.
		return checkXml(new Source[] {xsdSource}, isXml, nameXml, logger, prefix);
	}
	
	public static List<String> checkXml(Source[] xsdSources, InputStream isXml, String nameXml, Logger logger, String prefix)
	throws XmlCheckException		
	{
		XmlValidator xmlValidator = XmlValidator.getValidator(xsdSources, logger, prefix);
		boolean ok = xmlValidator.checkXml(isXml, nameXml);
		return ok ? null : xmlValidator.getErrors();
	}
	
	public static Element getRootXmlElement(InputStream isXml) throws XmlException {
		
        try {
            DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
            // Empty strings allow no protocol, so a document that refers to an external DTD or
            // schema fails with SAXException, which becomes XmlException.
            df.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            df.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            DocumentBuilder db = df.newDocumentBuilder();
    		Document document = db.parse(isXml);
    		// The stream is read to its end, and the caller keeps ownership of it and must close
    		// it.
    		return document.getDocumentElement(); 
		} catch (IOException|ParserConfigurationException | SAXException e) {
			throw new XmlException ("Ошибка при разборе XML-документа: "+e.getMessage());
		}
	}
	
	public static Element getFirstXmlElement(InputStream isXml, String xpathExp, boolean notnull) throws XmlException {
		// A new XPath object is created on each call and is not reused.
		XPath fac = XPathFactory.newInstance().newXPath();
		XPathNodes nodes = null;
		try {
            DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
            df.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            df.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            DocumentBuilder db = df.newDocumentBuilder();
    		Document document = db.parse(isXml);
    		// The expression is evaluated relative to the root element, so a relative path such as
    		// "a/b" starts below the root, while an absolute path starts at the document.
    		nodes = fac.evaluateExpression(xpathExp, document.getDocumentElement(), XPathNodes.class);
		} catch (IOException|ParserConfigurationException|XPathExpressionException|SAXException e) {
			throw new XmlException ("Ошибка при разборе XML-документа: "+e.getMessage());
		}
		// nodes is non-null here because every failure above has already thrown. notnull decides
		// whether an empty result throws or returns null.
		if (nodes.size()==0 && notnull)
			throw new XmlException (String.format("Элемент '%s' в XML-документе не найден", xpathExp));
		else if (nodes.size()==0)
			return null;
		else
			try {
				// XPathNodes.get throws XPathException only for an index out of range, which the
				// size check above rules out.
				return (Element)nodes.get(0);
			} catch (XPathException e) {
				throw new XmlException ("Ошибка получения элемента XML-документа: "+e.getMessage());
			}
	}
	
}
