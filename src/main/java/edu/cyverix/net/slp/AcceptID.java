/*
 * Serializes and parses the accept ID pair carried in a DAAdvert body: an 8-byte big-endian accept
 * timestamp followed by the DA URL, whose string handling is delegated to FixedSLPMessage helpers.
 * writeTo and readFrom each take a buffer and a start offset and return the index just past the
 * bytes they handled, so several calls can be chained over one message array.
 */
package edu.cyverix.net.slp;

class AcceptID {
    
    /**
     * This method returns the accept timestamp included in an DAAdvert message
     * body
     **/
    public long getAcceptTimestamp() {
	return _acceptTimestamp;
    }
    
    /**
     * This method returns the DA URL included in an DAAdvert message body
     */
    public String getDAURL() {
	return _daURL;
    }
    
    /**
     * This method writes the AcceptID to an SLPMessageBody at the specified
     * offset.
     */
    public int writeTo(byte[] array, int offset) throws ServiceLocationException {
	int index=offset;
	// ACCEPTID_HEADER_LENGTH counts only the fixed part, the 8 timestamp bytes plus the 2 bytes
	// that readFrom reads as the URL length; the URL text is not included in this check.
	if ((array.length-offset) < AcceptID.ACCEPTID_HEADER_LENGTH )
	    throw new ServiceLocationException(ServiceLocationException.BUFFER_OVERFLOW);
	
	// Most significant byte first, so a timestamp of 0x0102030405060708 is written as bytes 01
	// through 08 in that order.
	array[index++]=(byte) ((_acceptTimestamp >>> 56) & 0xFF);
	array[index++]=(byte) ((_acceptTimestamp >>> 48) & 0xFF);
	array[index++]=(byte) ((_acceptTimestamp >>> 40) & 0xFF);
	array[index++]=(byte) ((_acceptTimestamp >>> 32) & 0xFF);
	array[index++]=(byte) ((_acceptTimestamp >>> 24) & 0xFF);
	array[index++]=(byte) ((_acceptTimestamp >>> 16) & 0xFF);
	array[index++]=(byte) ((_acceptTimestamp >>> 8) & 0xFF);
	array[index++]=(byte) (_acceptTimestamp & 0xFF);
	
	index = FixedSLPMessage.writeUTFStringToArray(_daURL, array, index);
	return index;
    }
    
    /**
     * This method reads the AcceptID information from the specified SLPMessage
     * at the specified offset.
     */
    public int readFrom(byte[] array, int offset) throws ServiceLocationException {
	int index	= offset;
	if ( offset < 0 || ( array.length-offset ) < AcceptID.ACCEPTID_HEADER_LENGTH )
	    throw new ServiceLocationException(ServiceLocationException.BUFFER_OVERFLOW);
		
	long lAcceptTimestamp;
	lAcceptTimestamp	= ((array[index++]&0xFFL) << 56 ) |
	    ((array[index++]&0xFFL) << 48 ) |
	    ((array[index++]&0xFFL) << 40 ) |
	    ((array[index++]&0xFFL) << 32 ) |
	    ((array[index++]&0xFFL) << 24 ) |
	    ((array[index++]&0xFF ) << 16 ) |
	    ((array[index++]&0xFF ) << 8 ) |
	    (array[index++]&0xFF );
	
	// Two big-endian bytes give the URL length in bytes, for example 0x00 0x14 yields 20, and the
	// next check rejects a length that runs past the array end.
	int daURLLength	= (((array[index++]&0xFF) << 8 ) | (array[index++]&0xFF ) );
	if (( array.length-index ) < daURLLength )
	    throw new ServiceLocationException(ServiceLocationException.BUFFER_OVERFLOW);
	String sDAURL	= FixedSLPMessage.readUTFStringFromArray(array, index, daURLLength);
	
	int newIndex	= index + daURLLength;
	
	// When we get here there should be no exception, so it is safe to modify the
	// global structure
	_acceptTimestamp	= lAcceptTimestamp;
	_daURL			= sDAURL;
	return newIndex;
    }

    public AcceptID(long lAcceptTimestamp, String sDAURL) {
	_acceptTimestamp	= lAcceptTimestamp;
	_daURL			= sDAURL;
    }
    
    private long _acceptTimestamp;		// 64 bits
    private String _daURL;		// Variable length
    
    private static final int ACCEPTID_HEADER_LENGTH = 10;
}
