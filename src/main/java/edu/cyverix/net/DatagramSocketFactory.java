/*
 * Makes datagram sockets; SLPConfig lets another implementation be put in place of
 * DatagramSocketFactoryImpl.
 */
package edu.cyverix.net;

import java.net.DatagramSocket;
import java.net.SocketException;

public interface DatagramSocketFactory {

    DatagramSocket createDatagramSocket() throws SocketException;
}
