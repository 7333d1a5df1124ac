/*
 * Receives JMS messages in an EJB container and passes each CacheEvent payload to the cache
 * factory's event channel, logging and dropping other payloads.
 */
package com.telmerex.cache;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Message driven bean passing received cache events on to the cache channel.
 */
public class JMSBean implements MessageDrivenBean, MessageListener {

    private static Logger log = LoggerFactory.getLogger(JMSBean.class);
    private CacheChannel cacheChannel;

    public JMSBean() {
    	super();
    }

    public void setMessageDrivenContext(MessageDrivenContext messageDrivenContext) throws EJBException {
    }

    public void ejbCreate() {
        // Takes the channel the factory holds when the bean is created, so the factory must be
        // configured first; a channel set by a later configure is not seen here.
        cacheChannel = CacheFactory.getInstance().getEventChannel();
    }

    public void ejbRemove() throws EJBException {
    }

    @Override
    public void onMessage(Message message) {
        // Messages that are not an ObjectMessage are ignored without any log entry.
        if (message instanceof ObjectMessage) {
            try {
                Object payload = ((ObjectMessage) message).getObject();
                if (payload instanceof CacheEvent) {
                    cacheChannel.handleRemoteEvent((CacheEvent) payload);
                } else {
                    log.warn("Ignoring unexpected message payload received payload type "
                            + (payload != null ? payload.getClass().getName() : "null"));
                }
            } catch (JMSException ex) {
                log.error("JMS Exception occurred during processing of event.", ex);
            }
        }
    }
}
