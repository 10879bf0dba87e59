/*
 * Fetches web pages and turns HTML into other forms with jsoup. getDocument downloads and parses a
 * page from a URL string. getXML copies an element tree into the library's XML structure, and
 * htmlToText reduces markup to plain text.
 */
package com.prisavex.basiclibrary;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Uses jsoup to parse web data
 *
 */
public class JsoupUtils {

    /**
     * Return a jsoup Document from a URL String
     * @param urltext
     * @return
     */
    public static Document getDocument(String urltext) {
        // Stays null when the URL is malformed or the fetch fails, so callers must check for null.
        Document doc = null;
        try {
            URL url = new URL(urltext);
            // The second argument is jsoup's timeout in milliseconds, so the fetch gives up after
            // 10 seconds.
            doc = Jsoup.parse(url, 10000);
        } catch (MalformedURLException ex) {
            Logger.getLogger(Texts.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(Texts.class.getName()).log(Level.SEVERE, null, ex);
        }
        return doc;
    }

    /**
     * Return a XML structure from a jsoup Element
     * @param element
     * @return XML structure
     */
    public static XML getXML(Element element) {
        XML xml = new XML(element.tagName());
        Attributes attributes = element.attributes();
        // Each HTML attribute becomes a same-named value on the XML node.
        for (Attribute attribute : attributes) {
            String prop = attribute.getKey();
            String value = attribute.getValue();
            xml.setValue(prop, value);
        }
        // Recursion copies only child elements, so text content between tags is not carried into
        // the XML.
        for (Element childElement : element.children()) {
            XML child = getXML(childElement);
            xml.add(child);
        }

        return xml;
    }

    public static String htmlToText(String org) {
        Document doc = Jsoup.parse(org);
        // text() returns the document's combined visible text with whitespace normalized.
        return doc.text();
    }
    
}
