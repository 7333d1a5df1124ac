/*
 * Starts a service under the instance identifier "blue" with a fixed RMI listener port and checks
 * that the port accepts connections. It then expects a factory whose connector gives the same
 * identifier to find the service valid. A connector built without an identifier must fail validate
 * with a CacheException.
 */
package com.telmerex.cache;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.Socket;

import org.junit.Test;

public class CacheChannelServiceOptionsTest {

    @Test
    public void instanceIdentifierNamesTheServiceAndListenerPortIsWhereItListens() throws Exception {
        int port = TestConfig.freePort();
        int listenerPort = TestConfig.freePort();
        CacheChannelService.main(new String[] { "localhost:" + port, "-instanceIdentifier=blue",
                "-rmiListenerPort=" + listenerPort });
        // Opening and closing a plain socket only proves that something listens on the port; the
        // constructor throws an IOException if nothing does.
        new Socket("localhost", listenerPort).close();

        CacheFactory factory = CacheFactory.getInstance();
        factory.configure(TestConfig.parse("<ObjectCache><Policy Class=\"com.telmerex.cache.EmptyPolicy\"/><Features/>"
                + "<RemoteSynchronization><Connector Class=\"com.telmerex.cache.RMICacheChannelConnector\" Host=\"localhost\" Port=\""
                + port + "\" InstanceIdentifier=\"blue\"/></RemoteSynchronization></ObjectCache>"));
        assertTrue(factory.getEventChannel().isServiceValid());

        try {
            new RMICacheChannelConnector("localhost", port, null).validate();
            fail("reached a service bound under another name");
        } catch (CacheException expected) {
        }
    }
}
