package com.telmerex.util;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RMI socket factory under which remote objects exported on an anonymous port listen on one fixed port,
 * so that a firewall can let their calls through. Other ports stay as asked.
 */
public class TelmerexRMISocketFactory extends RMISocketFactory {

    private static Logger log = LoggerFactory.getLogger(TelmerexRMISocketFactory.class);

    private final int listenerPort;

    private TelmerexRMISocketFactory(int listenerPort) {
        this.listenerPort = listenerPort;
    }

    /**
     * Make remote objects exported on an anonymous port listen on the given port.
     * @param port the port number
     */
    public static void setRMIChannelListener(String port) {
        try {
            // RMISocketFactory.setSocketFactory is JVM-wide and may be set only once; a second
            // call throws a SocketException, logged below as an IOException.
            RMISocketFactory.setSocketFactory(new TelmerexRMISocketFactory(Integer.parseInt(port.trim())));
            log.info("Remote objects listen on port " + port);
        } catch (NumberFormatException e) {
            log.error("Invalid rmiListenerPort value " + port + ", please use -rmiListenerPort=1..65535", e);
        } catch (IOException e) {
            log.error("Could not set the RMI listener port " + port, e);
        }
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        // Client sockets are created unchanged.
        return getDefaultSocketFactory().createSocket(host, port);
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        // Only port 0, the anonymous port, is mapped: with listenerPort 5000,
        // createServerSocket(0) listens on 5000 and createServerSocket(1099) on 1099.
        return getDefaultSocketFactory().createServerSocket(port == 0 ? listenerPort : port);
    }
}
