/*
 * Wraps a DOM document with a per-instance registry that assigns sequential string ids to nodes,
 * so callers can pass ids around and resolve them back to nodes or elements. showNodes logs the
 * element tree with indentation and a total element count.
 */
package ru.ixravik.delta.core.xml;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DomObject {

	private static final Logger log = LoggerFactory.getLogger(DomObject.class);

	private final Document doc;
	private final Map<String, Node> nodes = new HashMap<>();
	/**
	 * The first registered node gets id "0", the next "1", and so on.
	 */
	private Integer idSequence = 0;
	private int nodeCount = 0;

	public boolean hasNode(String id) {
		return id != null && nodes.containsKey(id);
	}

	public Node getNode(String id) {
		return id != null ? nodes.get(id) : null;
	}

	public Element getElement(String uid) {
		if (uid != null) {
			var result = nodes.get(uid);
			return (result instanceof Element) ? (Element) result : null;
		}
		return null;
	}
	public boolean hasElement(String uid) {
		return getElement(uid) != null;
	}


	/**
	 * A null node is not stored and yields an empty string; registering the same node twice gives
	 * it two ids.
	 */
	public String putNode(Node node) {
		if (node != null) {
			var id = idSequence++;
			var result = id.toString();
			nodes.put(result, node);
			return result;
		}
		return "";
	}

	/**
	 * Scans every entry comparing by identity; if a node holds several ids, which one comes back
	 * depends on HashMap order.
	 */
	@SuppressWarnings("OptionalUsedAsFieldOrParameterType")
	public String findNode(Node node) {
		if (node != null) {
			var value = nodes.entrySet().stream().filter(e -> e.getValue() == node).findFirst();
			if (!value.isEmpty()) {
				return value.get().getKey();
			}
		}
		return null;
	}

	public void showNodes() {
		// show tree
		nodeCount = 0;
		showNodes(doc.getDocumentElement(), 0);
		log.info("nodeCount: {}", nodeCount);
	}

	private void showNodes(Node node, int level) {
		nodeCount++;
		// Indents four spaces per depth level; only element children are recursed into, so text
		// and comment nodes are neither logged nor counted.
		log.info("{}{}", " ".repeat(level * 4), node.getNodeName());
		NodeList nodeList = node.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node currentNode = nodeList.item(i);
			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
				showNodes(currentNode, level + 1);
			}
		}
	}

	public DomObject(final Document doc) {
		this.doc = doc;
	}

	public Document getDoc() {
		return doc;
	}
}
