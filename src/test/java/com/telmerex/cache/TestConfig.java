/*
 * Helpers for the tests. They parse XML text into a Configuration, build a configuration that
 * synchronizes through a service on localhost, pick a free port, poll a condition until a 20
 * second deadline, and run a basic sequence of operations against a region.
 */
package com.telmerex.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telmerex.configuration.Configuration;

import java.io.StringReader;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Helpers shared by the tests: configurations from XML text, free ports, waiting for asynchronous work.
 */
final class TestConfig {

    /**
     * An enabled LRU policy limited to 1000 elements and 16mb, with dependency tracking as its
     * only feature.
     */
    static final String README_CONFIG = "<ObjectCache Enabled=\"true\">"
            + "<Policy Class=\"com.telmerex.cache.LRUPolicy\"><Param Name=\"Size\" Value=\"1000\"/><Param Name=\"MemSize\" Value=\"16mb\"/></Policy>"
            + "<Features><Feature Class=\"com.telmerex.cache.DependencyTracker\"/></Features>"
            + "</ObjectCache>";

    private TestConfig() {
    }

    static Configuration parse(String xml) throws Exception {
        // Wraps the document's root element, so lookups start from the outer tag, such as
        // ObjectCache or Policy.
        return new Configuration(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement());
    }

    /**
     * An ObjectCache configuration under EmptyPolicy, synchronized through the service on localhost at the port.
     */
    static Configuration remoteConfig(int port, String remoteAttributes) throws Exception {
        // remoteAttributes is inserted into the RemoteSynchronization tag as raw attribute text,
        // so it must be empty or well-formed attributes. The service monitor interval is set to
        // 200.
        return parse("<ObjectCache><Policy Class=\"com.telmerex.cache.EmptyPolicy\"/><Features/>"
                + "<RemoteSynchronization ServiceMonitorInterval=\"200\" Host=\"localhost\" Port=\"" + port + "\" "
                + remoteAttributes + "/></ObjectCache>");
    }

    static int freePort() throws Exception {
        // Binding port 0 makes the operating system choose a free port. The socket is closed
        // before the number is returned, so the caller can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition, then fails with "timed out" if 20 seconds have passed, and
        // otherwise sleeps 50 ms and checks again.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * Put, get, getCacheElement, remove and flush in a region.
     */
    static void exerciseRegion(Cache cache) {
        cache.put("home", "Home");
        cache.put("about", "About");
        assertEquals("Home", cache.get("home"));
        assertEquals("home", cache.getCacheElement("home").getKey());
        // Putting an existing key again must replace its value.
        cache.put("home", "Welcome");
        assertEquals("Welcome", cache.get("home"));
        cache.remove("home");
        assertNull(cache.get("home"));
        assertNull(cache.getCacheElement("home"));
        assertEquals("About", cache.get("about"));
        // flush must empty the region, so "about", present just before, must be gone after.
        cache.flush();
        assertNull(cache.get("about"));
    }
}
