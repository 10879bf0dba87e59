/*
 * Tests that turn HTML into XML and plain text with the Jsoup helpers, and fetch a page from a
 * local HTTP server. They also cover line analysis by TextAnalizer, class-path resources,
 * Location's XML form and Session's typed globals.
 */
package com.prisavex.basiclibrary;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;

/**
 * Web pages, text analysis, resources, locations and sessions.
 */
public class MiscTest extends TestSupport {
    static final String PAGE = "<html><body><div id=\"main\"><p class=\"x\">Hello <b>web</b></p></div></body></html>";

    @Test
    public void webPagesBecomeXmlAndText() throws Exception {
        // Elements become children by tag, and their attributes become values.
        XML body = JsoupUtils.getXML(Jsoup.parse(PAGE).body());
        assertEquals("main", body.getChild("div").getValue("id"));
        assertEquals("x", body.getChild("div").getChild("p").getValue("class"));
        // Tags are dropped and the text kept: "Hello " and "web" join into "Hello web".
        assertEquals("Hello web", JsoupUtils.htmlToText(PAGE));

        // Binds to port 0 on the loopback address, so any free port is used and nothing outside
        // the machine can reach it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page", exchange -> {
            byte[] b = PAGE.getBytes();
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            // Sends the exact length, so the body is read in full.
            exchange.sendResponseHeaders(200, b.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(b);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
            Document doc = JsoupUtils.getDocument(url);
            assertEquals("Hello web", doc.select("#main").text());
            // httpGet must return the raw page bytes unchanged.
            assertEquals(PAGE, new String(Texts.httpGet(url)));
            // An unusable URL gives null instead of throwing.
            assertNull(JsoupUtils.getDocument("not a url"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void textAnalizerResourcesLocationAndSession() throws Exception {
        TextAnalizer analizer = new TextAnalizer();
        analizer.load(file("text.txt", "first line\nx = 42").getPath());
        // Child 1 is the second line, with its line number stored as "2".
        XML second = analizer.getXML().getChild(1);
        assertEquals("2", second.getValue("line"));
        // Per this assertion, "x = 42" splits into tokens with 42 at index 2.
        assertEquals("42", analizer.tokens(second)[2].text());

        // Written into the compiled test classes folder beside this class, so getResource can find
        // it; finally deletes it again.
        File resource = new File(new File(getClass().getResource("").toURI()), "sample.xml");
        Files.writeFile(resource.getPath(), "<sample name=\"s\"><item/></sample>");
        try {
            XML sample = Resources.getResourceAsXML(this, "sample.xml");
            assertEquals("s", sample.getValue("name"));
            assertNull(Resources.getResourceAsXML(this, "missing.xml"));
        } finally {
            resource.delete();
        }

        Location location = new Location(40.5, -3.25);
        location.setAddress("Main St");
        // The attributes print in the order lat, lng, address.
        assertEquals("<location lat=\"40.5\" lng=\"-3.25\" address=\"Main St\"/>\n", location.toXML().toString());

        Session session = new Session("s1");
        session.setGlobal("count", 3);
        session.setGlobal("row", new XML("row"));
        assertEquals("3", session.getGlobalString("count"));
        // A global that is not XML gives null from getGlobalXML, while getGlobalString still reads
        // it.
        assertNull(session.getGlobalXML("count"));
        assertEquals("row", session.getGlobalXML("row").getTag());
    }
}
