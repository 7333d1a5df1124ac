/*
 * Starts a channel service and configures the factory against it. It then boots an embedded
 * OpenEJB container from properties that declare an ActiveMQ resource adapter with an in-VM,
 * non-persistent broker, a connection factory "cf" and a topic "CacheEvents". The test publishes
 * object messages on the topic. It expects a type 1 event to remove one key, a type 0 event to
 * flush the region, and a message whose payload is not a CacheEvent to leave later delivery
 * working.
 */
package com.telmerex.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Session;
import javax.jms.Topic;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JMSBean deployed from META-INF/ejb-jar.xml in an embedded OpenEJB container with an ActiveMQ broker in the JVM.
 */
public class JMSBeanTest {

    private static InitialContext container;
    private static ConnectionFactory connectionFactory;
    private static Topic topic;

    @BeforeClass
    public static void deploy() throws Exception {
        int port = TestConfig.freePort();
        CacheChannelService.main(new String[] { "localhost:" + port });
        CacheFactory.getInstance().configure(TestConfig.remoteConfig(port, ""));

        Properties properties = new Properties();
        properties.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
        properties.put("Default JMS Resource Adapter", "new://Resource?type=ActiveMQResourceAdapter");
        // useJmx=false and persistent=false run the broker without JMX and without a persistent
        // message store.
        properties.put("Default JMS Resource Adapter.BrokerXmlConfig", "broker:(vm://localhost)?useJmx=false&persistent=false");
        properties.put("Default JMS Resource Adapter.ServerUrl", "vm://localhost");
        properties.put("cf", "new://Resource?type=javax.jms.ConnectionFactory");
        properties.put("cf.ResourceAdapter", "Default JMS Resource Adapter");
        properties.put("CacheEvents", "new://Resource?type=javax.jms.Topic");
        container = new InitialContext(properties);
        // Each resource declared in the properties is looked up as openejb:Resource/ followed by
        // its property name.
        connectionFactory = (ConnectionFactory) container.lookup("openejb:Resource/cf");
        topic = (Topic) container.lookup("openejb:Resource/CacheEvents");
    }

    @AfterClass
    public static void undeploy() throws Exception {
        container.close();
    }

    /**
     * Opens a new connection for each message and closes it in finally, so a failed send still
     * releases it. The session is not transacted and acknowledges automatically, so no commit is
     * needed.
     */
    private static void publish(Serializable payload) throws Exception {
        Connection connection = connectionFactory.createConnection();
        try {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            session.createProducer(topic).send(session.createObjectMessage(payload));
        } finally {
            connection.close();
        }
    }

    /**
     * Publishes the event until it takes effect: the bean subscribes to the topic while the container starts.
     */
    private static void publishUntil(CacheEvent event, BooleanSupplier effect) throws Exception {
        // Up to 40 attempts 500 ms apart, about 20 seconds, stopping as soon as the effect holds.
        // A message published before the bean has subscribed is covered by a later one.
        for (int i = 0; i < 40 && !effect.getAsBoolean(); i++) {
            publish(event);
            Thread.sleep(500);
        }
        assertTrue(effect.getAsBoolean());
    }

    @Test
    public void cacheEventsPublishedOnTheTopicApplyToTheCache() throws Exception {
        Cache pages = CacheFactory.getInstance().getCache("/pages");
        Cache other = CacheFactory.getInstance().getCache("/other");
        pages.put("home", "Home");
        pages.put("about", "About");
        other.put("marker", "Marker");

        publishUntil(new CacheEvent("/pages", "home", 1), () -> pages.get("home") == null);
        assertEquals("About", pages.get("about"));

        // The non-event payload is published once. The /other event after it must still take
        // effect while "about" stays in /pages, so the bad message must neither stop delivery nor
        // flush anything.
        publish("not a cache event");
        publishUntil(new CacheEvent("/other", "marker", 1), () -> other.get("marker") == null);
        assertEquals("About", pages.get("about"));

        // A type 0 event with a null key must flush the whole region, which removes "about" as
        // well.
        publishUntil(new CacheEvent("/pages", null, 0), () -> pages.get("about") == null);
    }
}
