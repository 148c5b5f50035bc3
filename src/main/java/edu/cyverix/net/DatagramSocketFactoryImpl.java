/*
 * The default DatagramSocketFactory: a plain java.net.DatagramSocket on any free port.
 */
package edu.cyverix.net;

import java.net.DatagramSocket;
import java.net.SocketException;

public class DatagramSocketFactoryImpl implements DatagramSocketFactory {

    public DatagramSocket createDatagramSocket() throws SocketException {
        return new DatagramSocket();
    }
}
