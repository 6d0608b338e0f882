/*
 * Walks the document's element tree depth first from the root, writing each element's tag and
 * escaped attributes, then its element children between an open and a close tag. No XML
 * declaration is written, and text, comments and other non-element nodes are skipped.
 */
package com.motorola.messaging.dom.smil.parser;

import com.motorola.messaging.logger.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.smil.SMILDocument;

/**
 * Writes a SMIL document as UTF-8 XML text: elements and their attributes, an element without
 * children closed as "<tag/>".
 */
public class SmilXmlSerializer {

    /**
     * A write failure is logged; the stream then holds what was written before it.
     */
    public static void serialize(SMILDocument smilDoc, OutputStream out) {
        try {
            // The writer is flushed but never closed, so the caller's stream stays open and
            // remains the caller's to close; without the flush, buffered characters could stay
            // unwritten.
            Writer writer = new OutputStreamWriter(out, "UTF-8");
            Element root = smilDoc.getDocumentElement();
            // Without a root only the flush happens, leaving the stream empty.
            if (root != null) {
                writeElement(writer, root);
            }
            writer.flush();
        } catch (IOException e) {
            Logger.error("SmilXmlSerializer", "Failed to serialize the SMIL document", e);
        }
    }

    private static void writeElement(Writer writer, Element element) throws IOException {
        writer.write('<');
        writer.write(element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attr = (Attr) attributes.item(i);
            writer.write(' ');
            writer.write(attr.getName());
            writer.write("=\"");
            writer.write(escape(attr.getValue()));
            writer.write('"');
        }
        // hasChildNodes counts text too, so an element holding only text, as <text>hi</text>, is
        // written as <text></text>, not <text/>.
        if (!element.hasChildNodes()) {
            writer.write("/>");
            return;
        }
        writer.write('>');
        for (Node child = element.getFirstChild(); child != null;
                child = child.getNextSibling()) {
            if (child instanceof Element) {
                writeElement(writer, (Element) child);
            }
        }
        writer.write("</");
        writer.write(element.getTagName());
        writer.write('>');
    }

    /**
     * Of the quote marks only the double quote needs escaping, because every value is written
     * between double quotes; for example a&"b becomes a&amp;&quot;b, and a null value is written
     * as empty.
     */
    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
