/*
 * Stand-in for the host platform's XML helpers (nc.vo.jcom.xml.XMLUtil): only the members the
 * module calls, on the JDK's DOM.
 */
package nc.vo.jcom.xml;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtil {

	public static Document getDocument(File file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}

	/**
	 * The descendant elements named tag, in document order.
	 */
	public static Iterator getElementsByTagName(Element element, String tag) {
		NodeList list = element.getElementsByTagName(tag);
		List<Node> result = new ArrayList<Node>();
		for (int i = 0; i < list.getLength(); i++) {
			result.add(list.item(i));
		}
		return result.iterator();
	}

	/**
	 * The attribute's value, null when the element has no such attribute.
	 */
	public static String getAtrributeValueOf(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	/**
	 * The text of the first descendant named tag, untrimmed; null when there is none.
	 */
	public static String getChildNodeValueOf(Element element, String tag) {
		Iterator it = getElementsByTagName(element, tag);
		return it.hasNext() ? getChildText((Element) it.next()) : null;
	}

	/**
	 * The text and CDATA directly inside the element.
	 */
	public static String getChildText(Element element) {
		StringBuilder text = new StringBuilder();
		NodeList list = element.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node child = list.item(i);
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(child.getNodeValue());
			}
		}
		return text.toString();
	}

	/**
	 * Writes an XML declaration naming encoding, then the tree. Elements holding other elements
	 * get one per line, indented; an element holding only text is written on one line, as is, and
	 * CDATA stays CDATA.
	 */
	public static void printDOMTree(Writer writer, Node node, int indent, String encoding) throws IOException {
		if (node.getNodeType() == Node.DOCUMENT_NODE) {
			writer.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n");
			printChildren(writer, node, indent);
			writer.flush();
			return;
		}
		printNode(writer, node, indent);
	}

	private static void printChildren(Writer writer, Node node, int indent) throws IOException {
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node child = list.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				printNode(writer, child, indent);
			}
		}
	}

	private static void printNode(Writer writer, Node node, int indent) throws IOException {
		StringBuilder pad = new StringBuilder();
		for (int i = 0; i < indent; i++) {
			pad.append("  ");
		}
		writer.write(pad + "<" + node.getNodeName());
		NamedNodeMap attributes = node.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			writer.write(" " + attribute.getNodeName() + "=\"" + escape(attribute.getNodeValue()) + "\"");
		}
		NodeList list = node.getChildNodes();
		boolean hasElement = false;
		for (int i = 0; i < list.getLength(); i++) {
			hasElement |= list.item(i).getNodeType() == Node.ELEMENT_NODE;
		}
		if (hasElement) {
			writer.write(">\n");
			printChildren(writer, node, indent + 1);
			writer.write(pad + "</" + node.getNodeName() + ">\n");
			return;
		}
		writer.write(">");
		for (int i = 0; i < list.getLength(); i++) {
			Node child = list.item(i);
			if (child.getNodeType() == Node.CDATA_SECTION_NODE) {
				writer.write("<![CDATA[" + valueOf(child) + "]]>");
			} else if (child.getNodeType() == Node.TEXT_NODE) {
				writer.write(escape(valueOf(child)));
			}
		}
		writer.write("</" + node.getNodeName() + ">\n");
	}

	private static String valueOf(Node node) {
		return node.getNodeValue() == null ? "" : node.getNodeValue();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
