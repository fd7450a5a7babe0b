/*
 * Validates XML streams against XSD schemas through XmlValidator, and parses XML into a DOM to
 * return either its root or the first element an XPath expression selects. Each checkXml overload
 * builds a new validator on every call, so the schemas are compiled each time. The result is null
 * for a clean document and the list of formatted problem texts otherwise. Parse and evaluation
 * failures are rethrown as XmlException carrying the parser's message.
 */
package ru.ixravik.delta.common.utulity;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.XMLConstants;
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

import ru.ixravik.delta.common.utulity.exception.XmlCheckException;
import ru.ixravik.delta.common.utulity.exception.XmlException;

public class XmlUtil {

    private XmlUtil() {
    }

    public static List<String> checkXml(InputStream isXsd, InputStream isXml, String nameXml,  Logger logger, String prefix) throws XmlCheckException {

        XmlValidator xmlValidator = XmlValidator.getValidator(isXsd, logger, prefix);
        boolean ok = xmlValidator.checkXml(isXml, nameXml);
        // Warnings are recorded as well, so a document with only warnings also gets a non-null
        // list.
        return ok ? null : xmlValidator.getErrors();
    }

    public static List<String> checkXml(Source xsdSource, InputStream isXml, String nameXml,  Logger logger, String prefix) throws XmlCheckException {
        return checkXml(new Source[] {xsdSource}, isXml, nameXml, logger, prefix);
    }
    
    public static List<String> checkXml(Source[] xsdSources, InputStream isXml, String nameXml,  Logger logger, String prefix) throws XmlCheckException {

        XmlValidator xmlValidator = XmlValidator.getValidator(xsdSources, logger, prefix);
        boolean ok = xmlValidator.checkXml(isXml, nameXml);
        return ok ? null : xmlValidator.getErrors();
    }
    
    public static Element getRootXmlElement(InputStream isXml) throws XmlException {
        Document document;
        try {
            // The factory keeps its defaults apart from the two properties below, so parsing is
            // not namespace-aware.
            DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
            //protect from XXE
            df.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            // The empty value also forbids fetching any schema the document names by an external
            // location.
            df.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            document = df
                        .newDocumentBuilder()
                        .parse(isXml);
        } catch(IOException|ParserConfigurationException|SAXException e) {
            throw new XmlException("Ошибка при разборе XML-документа: "+e.getMessage());
        }
        return document.getDocumentElement();
    }

    public static Element getFirstXmlElement(InputStream isXml, String xpathExp, boolean notnull) throws XmlException {
        Document document;
        XPath xPath = XPathFactory.newInstance().newXPath();
        XPathNodes nodes = null;
        
        try {
            DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
            //protect from XXE
            df.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            df.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            document = df
                        .newDocumentBuilder()
                        .parse(isXml);
                        
            // The expression is evaluated with the root element as context, so a relative path
            // such as item/name starts below the root.
            nodes = xPath.evaluateExpression(xpathExp, document.getDocumentElement(), XPathNodes.class);
        } catch(IOException|ParserConfigurationException|XPathExpressionException|SAXException e) {
            throw new XmlException("Ошибка при разборе XML-документа: "+e.getMessage());
        }
        
        // nodes cannot be null here, because every parse or evaluation failure has already thrown.
        // An empty result throws only when notnull is set; otherwise null is returned.
        if( nodes.size()==0 && notnull ) {
            throw new XmlException(String.format("Элемент '%s' в XML-документе не найден", xpathExp));
        }
        try {
            // Only the first selected node is returned; an XPathException from XPathNodes.get is
            // wrapped in the same way as parse errors.
            return nodes.size()==0 ? null : (Element) nodes.get(0);
        } catch (XPathException e) {
            throw new XmlException("Ошибка получения элемента XML-документа: "+e.getMessage());
        }
    }
    
}
