/*
 * Checks that messages built by the SLPMessage factories come back with the same fields after
 * being turned into bytes and parsed. It also checks that a wrong version byte and an overflowing
 * request are rejected, and that reads from a TCP stream take one message at a time. roundTrip
 * carries most tests: it finalizes the sent message, copies its bytes into an empty message that
 * is given a loopback sender address, and then parses the header and the body in that order, as a
 * receiver would. The TCP test instead writes real bytes through a loopback socket pair (two whole
 * messages and a cut one) and reads them with both SLPMessage and VariableSizeSLPMessage.
 */
package edu.cyverix.net.slp;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import org.junit.Test;

public class MessageTest {

    /** The bytes of a built message, read back as a received one would be. */
    private static SLPMessage roundTrip(SLPMessage sent) throws Exception {
        // Runs before the copy because the copy takes sent._length bytes and this call sets that
        // length; each test that touches the raw bytes calls it first.
        sent.setLengthAndExtensionOffsets();
        SLPMessage received = SLPMessage.getEmptyMessage();
        // Only the first _length bytes are copied, so the received message sees exactly one
        // message's worth of bytes and nothing of the sent buffer beyond it.
        System.arraycopy(sent._messageBytes, 0, received._messageBytes, 0, sent._length);
        received._address = InetAddress.getByName("127.0.0.1");
        received.parseSLPHeader();
        received.parseSLPMessageBody();
        return received;
    }

    @Test
    public void requestsSurviveTheWire() throws Exception {
        // XID 0x1234 and the multicast flag are read back by parseSLPHeader, while the
        // previous-responder list, service type and predicate come from the body parse.
        SLPMessage m = roundTrip(SLPMessage.SrvRqst(0x1234, true, "en", "10.0.0.1", "service:test", "DEFAULT", "(a=1)", ""));
        assertEquals(SLPMessage.SrvRqst, m.getFunctionId());
        assertEquals(0x1234, m.getXID());
        assertTrue(m.isRequestMulticast());
        assertEquals("10.0.0.1", m.getPRList());
        assertEquals("service:test", m.getServiceType());
        assertEquals("(a=1)", m.getPredicate());

        // A naming authority of "*" and a two-scope list must come back unchanged, the comma
        // included.
        m = roundTrip(SLPMessage.SrvTypeRqst(7, "en", false, "", "*", "a,b"));
        assertEquals("*", m.getNamingAuthority());
        assertEquals("a,b", m.getScopeList());

        m = roundTrip(SLPMessage.AttrRqst(8, "en", false, "", "test://h", "DEFAULT", "x,y", ""));
        assertEquals("test://h", m.getURL());
        assertEquals("x,y", m.getTagList());

        // The AcceptID's timestamp 42 and its DA URL must both survive.
        m = roundTrip(SLPMessage.DataRqst(9, "en", new AcceptID(42L, "service:directory-agent://h")));
        assertEquals(42L, m.getAcceptID().getAcceptTimestamp());
        assertEquals("service:directory-agent://h", m.getAcceptID().getDAURL());

        m = roundTrip(SLPMessage.SrvDeReg(10, "en", "DEFAULT", new URLEntry(0, "test://h:1", null), "a"));
        assertEquals("test://h:1", m.getURLEntry().getURL());
        assertEquals("a", m.getTagList());
    }

    @Test
    public void registrationWithAuthBlockAndMeshExtension() throws Exception {
        Vector auth = new Vector();
        // Only the SPI and the three data bytes are checked after parsing, not the first two
        // arguments.
        auth.addElement(new AuthenticationBlock(2, 99L, "spi", new byte[] {1, 2, 3}));
        // true sets the fresh flag checked below, and the URL entry's lifetime 300 must survive as
        // well.
        SLPMessage reg = SLPMessage.SrvReg(11, "en", true, new URLEntry(300, "test://h:2020", null),
                "test", "DEFAULT", "(a=1)", auth);
        // Both extensions are added before roundTrip, so its setLengthAndExtensionOffsets call
        // comes after them and covers them.
        reg.addExtension(SLPExtension.MeshForwardExtension(1, 123456789L, new AcceptID(5L, "service:directory-agent://d")));
        reg.addExtension(SLPExtension.MeshForwardExtension(2, 7L, new AcceptID(6L, "x")));
        SLPMessage m = roundTrip(reg);
        assertTrue(m.isFresh());
        assertEquals(300, m.getURLEntry().getLifeTime());
        assertEquals("(a=1)", m.getAttributeList());
        AuthenticationBlock block = (AuthenticationBlock) m.getAuthenticationBlockVector().elementAt(0);
        assertEquals("spi", block.getSPI());
        assertArrayEquals(new byte[] {1, 2, 3}, block.getStructuredAuthenticationBlock());
        // The extensions come back in the order they were added: the first holds timestamp
        // 123456789 and the DA URL, and the second has forward flag 2.
        assertEquals(2, m.getExtensionVector().size());
        SLPExtension mesh = (SLPExtension) m.getExtensionVector().elementAt(0);
        assertEquals(123456789L, mesh.getVersionTimestamp());
        assertEquals("service:directory-agent://d", ((AcceptID) mesh.getAcceptIDs().elementAt(0)).getDAURL());
        assertEquals(2, ((SLPExtension) m.getExtensionVector().elementAt(1)).getFwdFlag());
    }

    @Test
    public void repliesAndAdvertsSurviveTheWire() throws Exception {
        Vector urls = new Vector();
        urls.addElement(new URLEntry(60, "test://h:1", null));
        SLPMessage m = roundTrip(SLPMessage.SrvRply(3, "en", 0, urls));
        URLEntry entry = (URLEntry) m.getURLEntryVector().elementAt(0);
        assertEquals("test://h:1/(packageAddress=127.0.0.1)", entry.getURL());
        assertEquals(60, entry.getLifeTime());

        assertEquals("service:a,b", roundTrip(SLPMessage.SrvTypeRply(4, "en", 0, "service:a,b")).getServiceTypeList());
        assertEquals(4, roundTrip(SLPMessage.SrvAck(5, "en", 4)).getErrorCode());
        assertEquals("(x=1)", roundTrip(SLPMessage.AttrReply(6, "en", 0, "(x=1)", null)).getAttributeList());
        m = roundTrip(SLPMessage.DAAdvert(7, "en", false, 0, 1000L, "service:directory-agent://d", "DEFAULT", "", "", null));
        assertEquals(1000L, m.getDAStatelessBootTimestamp());
        assertEquals("service:directory-agent://d", m.getURL());
        m = roundTrip(SLPMessage.SAAdvert(8, "en", "service:service-agent://s", "DEFAULT", "(y=2)", null));
        assertEquals("(y=2)", m.getAttributeList());
    }

    @Test
    public void malformedMessagesAreRejected() throws Exception {
        // The SrvAck is finalized first so that its header bytes are in place before byte 0, the
        // version, is overwritten with 1.
        SLPMessage m = SLPMessage.SrvAck(5, "en", 0);
        m.setLengthAndExtensionOffsets();
        m._messageBytes[0] = 1; // version 1
        try {
            m.parseSLPHeader();
            fail();
        } catch (ServiceLocationException e) {
            assertEquals(ServiceLocationException.PARSE_ERROR, e.getErrorCode());
        }
        // new String(new char[2000]) gives 2000 NUL characters, and each is replaced by 'x'. The
        // overflow flag is expected as soon as the message is built, and a round trip of it must
        // fail with error code 22.
        SLPMessage big = SLPMessage.SrvRqst(1, false, "en", "", new String(new char[2000]).replace('\0', 'x'), "", "", "");
        assertTrue(big.getOverflowFlag());
        try {
            roundTrip(big);
            fail();
        } catch (ServiceLocationException e) {
            assertEquals(22, e.getErrorCode());
        }
    }

    /** A connection whose peer has sent first, second and all of first but its last 3 bytes. */
    private static Socket streamOfTwoAndACutMessage(ServerSocket server, SLPMessage first, SLPMessage second) throws Exception {
        // The client connects before accept runs; the server's backlog queues the connection so
        // that accept can take it next.
        Socket client = new Socket(server.getInetAddress(), server.getLocalPort());
        // The peer closes when this block ends, so the client's stream ends right after the cut
        // message. The messages are small, so these writes complete although nothing reads them
        // yet.
        try (Socket peer = server.accept()) {
            OutputStream out = peer.getOutputStream();
            out.write(first._messageBytes, 0, first._length);
            out.write(second._messageBytes, 0, second._length);
            // All but the last 3 bytes of first are sent, so the third read finds the stream
            // ending inside a message.
            out.write(first._messageBytes, 0, first._length - 3);
        }
        return client;
    }

    @Test
    public void tcpReadsStopAtTheMessageAndFailWhenTheStreamEnds() throws Exception {
        SLPMessage first = SLPMessage.SrvTypeRqst(1, "en", false, "", "*", "a");
        SLPMessage second = SLPMessage.SrvTypeRqst(2, "en", false, "", "*", "b");
        first.setLengthAndExtensionOffsets();
        second.setLengthAndExtensionOffsets();
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"))) {
            try (Socket client = streamOfTwoAndACutMessage(server, first, second)) {
                SLPMessage received = SLPMessage.getEmptyMessage();
                // The first read must stop at the end of first: getting scope "a" rather than "b"
                // shows that it took no bytes of second.
                received.receiveSLPMessage(client);
                received.parseSLPHeader();
                received.parseSLPMessageBody();
                assertEquals("a", received.getScopeList());
                // The same object is reused, and XID 2 shows that this read started at second's
                // first byte.
                received.receiveSLPMessage(client);
                received.parseSLPHeader();
                assertEquals(2, received.getXID());
                try {
                    // The cut message cannot be completed because the peer has closed; this must
                    // surface as NETWORK_ERROR rather than as a partial message.
                    received.receiveSLPMessage(client);
                    fail();
                } catch (ServiceLocationException e) {
                    assertEquals(ServiceLocationException.NETWORK_ERROR, e.getErrorCode());
                }
            }
            // A new connection carries the same three messages, because the first stream is used
            // up; VariableSizeSLPMessage must stop and fail at the same points.
            try (Socket client = streamOfTwoAndACutMessage(server, first, second)) {
                VariableSizeSLPMessage.receiveVariableSizeSLPMessage(client);
                VariableSizeSLPMessage.receiveVariableSizeSLPMessage(client);
                try {
                    VariableSizeSLPMessage.receiveVariableSizeSLPMessage(client);
                    fail();
                } catch (ServiceLocationException e) {
                    assertEquals(ServiceLocationException.NETWORK_ERROR, e.getErrorCode());
                }
            }
        }
    }
}
