/*
 * Copies SAX events one by one to a TransformerHandler and, when a chosen element closes, writes
 * one extra child element with the configured name, attributes and text just before that element's
 * end tag. addControlNode must be called before parsing starts, because endElement reads nodeName
 * and parentName on every close. The level field tracks element depth, so the root can be
 * recognised when no parent name is given.
 */
package ru.ixravik.delta.core.xml;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Копирование xml-документа через TransformerHandler с добавлением контрольного узла (XMLAddKA).
 * Контрольный узел с текстом и атрибутами записывается последним дочерним узлом каждого
 * элемента с заданным именем; пустое имя означает корневой элемент.
 */
public class MyContentToSave extends DefaultHandler {

	private final TransformerHandler handler;
	private String parentName;
	private String nodeName;
	private String nodeText;
	private Attributes nodeAttributes;
	/**
	 * Depth of the element currently open: startElement raises it before forwarding and endElement
	 * lowers it after, so it is 1 while the root's end tag is handled.
	 */
	private int level = 0;

	public MyContentToSave(final TransformerHandler handler) {
		this.handler = handler;
	}

	/**
	 * Описание контрольного узла
	 *
	 * @param parentName - имя элемента, в который добавляется узел ("" - корневой)
	 * @param nodeName - имя добавляемого узла
	 * @param nodeText - текст добавляемого узла
	 * @param attributes - атрибуты добавляемого узла
	 */
	public void addControlNode(final String parentName, final String nodeName, final String nodeText, final Attributes attributes) {
		this.parentName = parentName;
		this.nodeName = nodeName;
		this.nodeText = nodeText;
		this.nodeAttributes = attributes;
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		handler.setDocumentLocator(locator);
	}

	@Override
	public void startDocument() throws SAXException {
		handler.startDocument();
	}

	@Override
	public void endDocument() throws SAXException {
		handler.endDocument();
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		handler.startPrefixMapping(prefix, uri);
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
		handler.endPrefixMapping(prefix);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		level++;
		handler.startElement(uri, localName, qName, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// An empty nodeName turns insertion off. Example: with parentName "" and <a><b/></a>, the
		// node is inserted only inside a, where level is 1; with parentName "b" it goes inside
		// every b, matched by qName or by local name.
		if (!nodeName.isEmpty()
				&& (parentName.isEmpty() ? level == 1 : parentName.equals(qName) || parentName.equals(localName))) {
			handler.startElement("", nodeName, nodeName, nodeAttributes);
			if (!nodeText.isEmpty()) {
				handler.characters(nodeText.toCharArray(), 0, nodeText.length());
			}
			// Written before the parent's own endElement, so it lands as the parent's last child.
			handler.endElement("", nodeName, nodeName);
		}
		handler.endElement(uri, localName, qName);
		level--;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		handler.characters(ch, start, length);
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		handler.ignorableWhitespace(ch, start, length);
	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException {
		handler.processingInstruction(target, data);
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
		handler.skippedEntity(name);
	}
}
