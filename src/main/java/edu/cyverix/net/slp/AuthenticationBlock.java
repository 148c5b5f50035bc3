/*
 * Encodes and decodes one authentication block of a DAAdvert: a 16-bit block structure descriptor,
 * a 16-bit total block length, a 32-bit timestamp, the SPI string and a trailing run of raw
 * structured authentication bytes. writeTo fills in the length field last, once the
 * variable-length parts have been written, and readFrom uses that declared length to work out how
 * many trailing raw bytes belong to the block. Both return the index just past the block, so the
 * caller can keep writing or parsing from there.
 */
package edu.cyverix.net.slp;

/**
 * AuthenticationBlock contains a DA Advert message body's authentication block.
 */

class AuthenticationBlock {
    
    /**
     * This method returns the block structure descriptor included in an
     * AuthenticationBlock message body.
     */
    public int getBlockStructureDescriptor() {
	return _blockStructureDescriptor;
    }
    
    /**
     * This method returns the timestamp included in an InitializationAuthenticationBlock
     * message body.
     */
    public long getTimestamp() {
	return _timestamp;
    }
    
    /**
     * This method returns the Security Parameter Index included in an
     * AuthenticationBlock message body.
     */
    public String getSPI() {
	return _SPI;
    }
    
    /**
     * This method returns the serialized authentication block included in an DAAdvert
     * message body.
     */
    public byte[] getStructuredAuthenticationBlock() {
	return _structuredAuthenticationBlock;
    }
    
    /**
     * This method writes the AuthenticationBlock to an DAAdvert message body at the
     * specified offset.
     */
    public int writeTo(byte[] array, int offset) throws ServiceLocationException {
	int index=offset; // Index into array
	// AUTHENTICATION_BLOCK_HEADER_LENGTH is the fixed fields, 2+2+4 bytes, plus the 2-byte SPI
	// length that readFrom reads, giving 10.
	if((array.length-offset) < AuthenticationBlock.AUTHENTICATION_BLOCK_HEADER_LENGTH )
	    throw new ServiceLocationException(ServiceLocationException.BUFFER_OVERFLOW);
	
	array[index++] = (byte) ((_blockStructureDescriptor >>> 8) & 0xFF);
	array[index++] = (byte) (_blockStructureDescriptor & 0xFF);
	// Placeholder for authentication_block_length, filled in once the
	// value is known
	array[index++] = 0;
	array[index++] = 0;
	
	// Only the low 32 bits of the long timestamp are written; any higher bits are dropped.
	array[index++] = (byte) ((_timestamp >>> 24) & 0xFF);
	array[index++] = (byte) ((_timestamp >>> 16) & 0xFF);
	array[index++] = (byte) ((_timestamp >>> 8) & 0xFF);
	array[index++] = (byte) (_timestamp & 0xFF);
	index = FixedSLPMessage.writeUTFStringToArray(_SPI,array,index);
	
	if (( array.length-index ) < _structuredAuthenticationBlock.length )
	    throw new ServiceLocationException(ServiceLocationException.BUFFER_OVERFLOW);
	    
	System.arraycopy(_structuredAuthenticationBlock,0,array,index,_structuredAuthenticationBlock.length);
	index += _structuredAuthenticationBlock.length;
	// Fill authentication_block_length now that we know value
	_authenticationBlockLength	= index - offset;
	array[ offset+2 ] = (byte) ((_authenticationBlockLength >>> 8) & 0xFF);
	array[ offset+3 ] = (byte) (_authenticationBlockLength & 0xFF);
	
	return index;
    }
    
    /**
     * This method reads the AuthenticationBlock information from the
     * specified DAAdvert message at the specified offset.
     */
    public int readFrom(byte[] array, int offset) throws ServiceLocationException {
	
	if ( array == null )
	    throw new NullPointerException();
	
	int index=offset; // Index into array
	// Guard against ArrayIndexOutOfBounds exception for reads before end of
	// array
	if ( offset < 0  || ( (array.length-index) < AuthenticationBlock.AUTHENTICATION_BLOCK_HEADER_LENGTH ) )
	    throw new ServiceLocationException(ServiceLocationException.PARSE_ERROR);
	    
	int integer;
	integer	= (array[index++]&0xFF);
	// Unlike AcceptID.readFrom, fields are stored as they are read, so an exception thrown further
	// on leaves this object partly updated.
	_blockStructureDescriptor	= ( ( integer << 8 ) |
					    (array[index++]&0xFF ) );
	
	integer	= (array[index++]&0xFF);
	_authenticationBlockLength	= ( (integer << 8 ) |
					    (array[index++]&0xFF ) );
	
	_timestamp	=
	    ((long) (array[index++]&0xFF ) << 24 ) |
	    ((array[index++]&0xFF ) << 16 ) |
	    ((array[index++]&0xFF ) << 8 ) |
	    (array[index++]&0xFF );
		
	integer	= (array[index++]&0xFF);
	int sPILength	= ( ( integer << 8 ) |
			    (array[index++]&0xFF ) );
	
	// The SPI must fit in the array and inside the declared block length, and that length must
	// cover at least the 10 header bytes plus the SPI.
	if ( ( (array.length-index) < sPILength) ||
	     ( _authenticationBlockLength < (AUTHENTICATION_BLOCK_HEADER_LENGTH+sPILength) ) )
	    throw new ServiceLocationException(ServiceLocationException.PARSE_ERROR);
	    
	_SPI		= FixedSLPMessage.readUTFStringFromArray(array, index, sPILength);
	index += sPILength;
	
	/* Calculate length of structured authentication block from
	 * AuthenticationBlockLength value considering in index offset
	 */
	integer	= _authenticationBlockLength - ( index-offset );
	if ( integer > ( array.length-index ) )
	    throw new ServiceLocationException(ServiceLocationException.PARSE_ERROR);
	// When the remainder is zero, nothing is copied and the block is empty.
	_structuredAuthenticationBlock	= new byte[integer];
	if ( integer > 0 ) {
	    System.arraycopy(array,index,_structuredAuthenticationBlock,0,integer);
	    index += integer;
	}
	
	return index;
    }
    
    public AuthenticationBlock(int blockStructureDescriptor,long timestamp,String spi,byte [] structuredAuthenticationBlock ) {
	_blockStructureDescriptor	= blockStructureDescriptor;
	_timestamp			= timestamp;
	// A null argument is replaced by an empty string, so null is never stored as the SPI.
	_SPI				= (spi != null) ? spi : new String("");
	_structuredAuthenticationBlock	= structuredAuthenticationBlock;
    }
    
    private int _blockStructureDescriptor;		// 16 bits
    private int _authenticationBlockLength;		// 16 bits
    private long _timestamp;			// 32 bits
    private String _SPI;				// Variable length
    private byte[] _structuredAuthenticationBlock;	// Variable length

    private static final int AUTHENTICATION_BLOCK_HEADER_LENGTH = 10;
}
