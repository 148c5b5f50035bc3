/*
 * One extension of an SLP message (RFC 2608 section 9.1): a 2-byte extension id and the 3-byte
 * offset of the next extension, followed by the extension's data. The one extension this library
 * builds and reads is the mesh-forwarding extension of RFC 3528 (id 0x0006): a 1-byte Fwd-Flag,
 * an 8-byte version timestamp, a 1-byte count of Accept IDs and the Accept ID entries. Any other
 * id is kept with its header alone.
 */
package edu.cyverix.net.slp;

import java.util.Vector;

class SLPExtension {

    public static final int MESH_FORWARD_EXTENSION_ID = 0x0006;

    private static final int HEADER_LENGTH = 5;

    private int _extensionId;
    private int _nextExtensionOffset;
    private int _fwdFlag;
    private long _versionTimestamp;
    private Vector _acceptIDs = new Vector();

    private SLPExtension(int extensionId) {
        _extensionId = extensionId;
    }

    /**
     * The mesh-forwarding extension that an SA puts on a SrvReg or SrvDeReg sent to a
     * mesh-enhanced DA.
     */
    public static SLPExtension MeshForwardExtension(int fwdFlag, long versionTimestamp, AcceptID acceptID) {
        SLPExtension extension = new SLPExtension(MESH_FORWARD_EXTENSION_ID);
        extension._fwdFlag = fwdFlag;
        extension._versionTimestamp = versionTimestamp;
        extension._acceptIDs.addElement(acceptID);
        return extension;
    }

    /**
     * Reads the extension that starts at offset; a truncated one throws PARSE_ERROR.
     */
    public static SLPExtension readFrom(byte[] array, int offset) throws ServiceLocationException {
        if (offset < 0 || array.length - offset < HEADER_LENGTH)
            throw new ServiceLocationException(ServiceLocationException.PARSE_ERROR);
        int index = offset;
        SLPExtension extension = new SLPExtension(((array[index++] & 0xFF) << 8) | (array[index++] & 0xFF));
        extension._nextExtensionOffset = ((array[index++] & 0xFF) << 16)
                | ((array[index++] & 0xFF) << 8) | (array[index++] & 0xFF);
        if (extension._extensionId == MESH_FORWARD_EXTENSION_ID) {
            if (array.length - index < 10)
                throw new ServiceLocationException(ServiceLocationException.PARSE_ERROR);
            extension._fwdFlag = array[index++] & 0xFF;
            for (int i = 0; i < 8; i++)
                extension._versionTimestamp = (extension._versionTimestamp << 8) | (array[index++] & 0xFF);
            int count = array[index++] & 0xFF;
            for (int i = 0; i < count; i++) {
                AcceptID acceptID = new AcceptID(0L, "");
                try {
                    index = acceptID.readFrom(array, index);
                } catch (ServiceLocationException e) {
                    throw new ServiceLocationException(ServiceLocationException.PARSE_ERROR);
                }
                extension._acceptIDs.addElement(acceptID);
            }
        }
        return extension;
    }

    /**
     * Writes the extension with a next-extension offset of 0, which the message fills in when it
     * is sent; returns the offset after it. Overflow throws code 22.
     */
    public int writeTo(byte[] array, int offset) throws ServiceLocationException {
        int length = HEADER_LENGTH;
        if (_extensionId == MESH_FORWARD_EXTENSION_ID)
            length += 10;
        if (array.length - offset < length)
            throw new ServiceLocationException(ServiceLocationException.BUFFER_OVERFLOW);
        int index = offset;
        array[index++] = (byte) ((_extensionId >>> 8) & 0xFF);
        array[index++] = (byte) (_extensionId & 0xFF);
        array[index++] = 0;
        array[index++] = 0;
        array[index++] = 0;
        if (_extensionId == MESH_FORWARD_EXTENSION_ID) {
            array[index++] = (byte) (_fwdFlag & 0xFF);
            for (int shift = 56; shift >= 0; shift -= 8)
                array[index++] = (byte) ((_versionTimestamp >>> shift) & 0xFF);
            array[index++] = (byte) (_acceptIDs.size() & 0xFF);
            for (int i = 0; i < _acceptIDs.size(); i++)
                index = ((AcceptID) _acceptIDs.elementAt(i)).writeTo(array, index);
        }
        return index;
    }

    public int getExtensionId() {
        return _extensionId;
    }

    /** The offset of the next extension as read, 0 for the last one. */
    public int getNextExtensionOffset() {
        return _nextExtensionOffset;
    }

    public int getFwdFlag() {
        return _fwdFlag;
    }

    public long getVersionTimestamp() {
        return _versionTimestamp;
    }

    /** The Accept IDs, as AcceptID objects. */
    public Vector getAcceptIDs() {
        return _acceptIDs;
    }
}
