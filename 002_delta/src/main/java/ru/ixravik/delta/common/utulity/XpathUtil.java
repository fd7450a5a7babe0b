/*
 * Reads and writes text and attribute values in a DOM through caller-supplied XPath expressions. A
 * read falls back to a default when it fails, and a write returns false when it finds nothing to
 * change. The Element and Node overloads behave the same way. Readers use XPath string evaluation,
 * so a missing node reads as an empty string; writers change the first node the expression selects
 * and never create a missing node or attribute.
 */
package ru.ixravik.delta.common.utulity;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XpathUtil {
    
    /**
     * Only the attribute helpers log expression failures; the other methods ignore them.
     */
    private static final Logger log = LoggerFactory.getLogger(XpathUtil.class);
    
    private XpathUtil() {
    }
    
    public static String getTagStringValue(XPath xpath, Element element, String exp, String def) {
        String result = def;
        try {
            // String evaluation yields the text of the first matched node, or "" when nothing
            // matches, so def is returned only when the expression fails.
            result = xpath.evaluate(exp, element);
        } catch (XPathExpressionException e) {}
        return result;
    }

    public static String getTagStringValue(XPath xpath, Node node, String exp, String def) {
        String result = def;
        try {
            result = xpath.evaluate(exp, node);
        } catch (XPathExpressionException e) {}
        return result;
    }
    
    /**
     * A missing node gives "" and so keeps def, as does non-numeric text.
     */
    public static Integer getTagIntegerValue(XPath xpath, Node node, String exp, Integer def) {
        Integer result = def;
        try {
            String value = xpath.evaluate(exp, node);
            // Integer.valueOf rejects surrounding spaces, so text such as " 5 " keeps def.
            if( value!=null && !value.isEmpty() ) result = Integer.valueOf(value);
        } catch (XPathExpressionException | NumberFormatException e) {}
        return result;
    }
    
    public static boolean setTagStringValue(XPath xpath, Element element, String exp, String value) {
        boolean res = true;
        try {
            // With Node.class the first selected node is returned, or null when nothing matches.
            Node node = xpath.evaluateExpression(exp, element, Node.class);
            if( node!=null ) {
                // setTextContent replaces all of an element's children with one text node; on an
                // attribute node it sets the value.
                node.setTextContent(value);
            }else {
                res = false;
            }
        } catch (XPathExpressionException e) {
            res = false;
        }
        return res;
    }
    
    public static boolean setTagStringValue(XPath xpath, Node rootnode, String exp, String value) {
        boolean res = true;
        try {
            Node node = xpath.evaluateExpression(exp, rootnode, Node.class);
            if( node!=null ) {
                node.setTextContent(value);
            }else {
                res = false;
            }
        } catch (XPathExpressionException e) {
            res = false;
        }
        return res;
    }
    
    /**
     * Only "true", in any case, parses as true. A missing node gives "", which keeps def, as does
     * an expression that fails.
     */
    public static Boolean getTagBooleanValue(XPath xpath, Element element, String exp, boolean def) {
        boolean result = def;
        try {
            String res = xpath.evaluate(exp, element);
            if (!res.isEmpty()) result = Boolean.parseBoolean(res);
        } catch (XPathExpressionException e) {}
        return result;
    }

    /**
     * Works like the Element overload: "TRUE" gives true, "yes" gives false, and "" keeps def.
     */
    public static Boolean getTagBooleanValue(XPath xpath, Node node, String exp, boolean def) {
        boolean result = def;
        try {
            String res = xpath.evaluate(exp, node);
            if (!res.isEmpty()) result = Boolean.parseBoolean(res);
        } catch (XPathExpressionException e) {}
        return result;
    }

    public static boolean setTagBooleanValue(XPath xpath, Element element, String exp, Boolean value) {
        boolean res = true;
        try {
            Node node = xpath.evaluateExpression(exp, element, Node.class);
            if( node!=null ) {
                // Writes lower-case "true" or "false", which getTagBooleanValue reads back.
                node.setTextContent(value.toString().toLowerCase());
            }else {
                res = false;
            }
        } catch (XPathExpressionException e) {
            res = false;
        }
        return res;
    }    

    public static Boolean getTagAttrBooleanValue(XPath xpath, Element element, String exp, String attr, boolean def) {
        boolean result = def;
        try {
            // A missing node or attribute keeps def; the attribute is true only if its value is
            // "true" in any case.
            Node node = xpath.evaluateExpression(exp, element, Node.class);
            if( node!=null ) {
                Node anode = node.getAttributes().getNamedItem(attr);
                if( anode!=null ) {
                    result = Boolean.parseBoolean(anode.getNodeValue());
                }
            }
        } catch (XPathExpressionException e) {
            // Only an expression failure is logged, and def is still returned.
            log.error("getAttr: {}@{}", exp, attr, e);
        }
        return result;
    }    

    public static boolean setTagAttrValue(XPath xpath, Element element, String exp, String attr, Boolean value) {
        // res stays false unless both the node and the attribute exist; a missing attribute is not
        // added.
        boolean res = false;
        try {
            Node node = xpath.evaluateExpression(exp, element, Node.class);
            if( node!=null ) {
                Node anode = node.getAttributes().getNamedItem(attr);
                // The assignment records whether the attribute exists before its value is set.
                if( res=( anode!=null ) ) {
                    anode.setNodeValue(value.toString().toLowerCase());
                }
            }
        } catch (XPathExpressionException e) {
            log.error("setAttr: {}@{}", exp, attr, e);
        }
        return res;
    }    
}
