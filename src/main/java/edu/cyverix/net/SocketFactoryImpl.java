/*
 * The default SocketFactory: a plain java.net.Socket connected to the address and port.
 */
package edu.cyverix.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class SocketFactoryImpl implements SocketFactory {

    public Socket createSocket(InetAddress address, int port) throws IOException {
        return new Socket(address, port);
    }
}
