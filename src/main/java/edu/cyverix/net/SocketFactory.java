/*
 * Makes the TCP sockets with which the SLP agents talk to a Directory Agent; SLPConfig lets
 * another implementation be put in place of SocketFactoryImpl.
 */
package edu.cyverix.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public interface SocketFactory {

    Socket createSocket(InetAddress address, int port) throws IOException;
}
