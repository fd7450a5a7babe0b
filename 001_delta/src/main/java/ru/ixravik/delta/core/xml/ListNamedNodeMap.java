package ru.ixravik.delta.core.xml;

import java.util.AbstractList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Атрибуты узла DOM в виде списка параметров XmlWriter.writeElementStart:
 * два первых элемента (имя и текст узла) пустые, далее пары имя, значение.
 */
class ListNamedNodeMap extends AbstractList<String> {
	private static final int OFFSET = 2;

	private final NamedNodeMap attributes;

	ListNamedNodeMap(final NamedNodeMap attributes) {
		this.attributes = attributes;
	}

	@Override
	public String get(int index) {
		if (index < 0 || index >= size())
			throw new IndexOutOfBoundsException("index out of range: " + index);
		if (index < OFFSET)
			return "";
		Node attribute = attributes.item((index - OFFSET) / 2);
		return (index - OFFSET) % 2 == 0 ? attribute.getNodeName() : attribute.getNodeValue();
	}

	@Override
	public int size() {
		return OFFSET + (attributes != null ? attributes.getLength() * 2 : 0);
	}
}
