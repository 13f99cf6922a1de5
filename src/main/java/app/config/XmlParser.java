/*
 * Parses an XML string into a DOM, then reads values from an element's direct children by tag
 * name. Absent or malformed values give defaults instead of exceptions.
 */
package app.config;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads the child elements of an element; a missing child gives 0, null or false.
 */
public class XmlParser {

    /**
     * Throws on malformed XML; MainActivity catches this and keeps the default settings.
     */
    public static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    public static Element getElement(String name, Element parent) {
        if (parent == null) {
            return null;
        }
        // Only direct children are searched, and the first match in document order wins.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && node.getNodeName().equals(name)) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * A null parent or no match gives an empty array, never null; matches keep their document
     * order.
     */
    public static Element[] getElements(String name, Element parent) {
        List<Element> elements = new ArrayList<>();
        if (parent != null) {
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element && node.getNodeName().equals(name)) {
                    elements.add((Element) node);
                }
            }
        }
        return elements.toArray(new Element[0]);
    }

    public static String getString(String name, Element parent) {
        Element element = getElement(name, parent);
        // The text content includes the text of all the child's descendants.
        return element == null ? null : element.getTextContent();
    }

    public static int getInt(String name, Element parent) {
        String text = getString(name, parent);
        try {
            // Example: " 12 " gives 12, while "1.5", an empty text or a missing child gives 0.
            return text == null ? 0 : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean getBoolean(String name, Element parent) {
        String text = getString(name, parent);
        // True only for "true" in any letter case after trimming; "1" or "yes" give false.
        return text != null && Boolean.parseBoolean(text.trim());
    }
}
