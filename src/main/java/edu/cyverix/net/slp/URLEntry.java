/*
 * Holds one service URL with its lifetime and optional authentication blocks, and converts it to
 * and from the byte layout used inside SLP messages. writeTo and readFrom each take an array and a
 * start offset and return the offset just past the entry, so callers can chain fields. readFrom
 * overwrites the fields in place and builds the block list only when the count byte is nonzero.
 * appendAttrToUrl extends the stored URL text.
 */
package edu.cyverix.net.slp;

import java.util.Vector;

class URLEntry{
  
  /**
   * Set only by readFrom and written back unchanged, so it is zero for entries built by the
   * constructor.
   */
  private int _reserved;
  private int _lifetime;// the lifetime in seconds of the service.
  private String _URL;
  /**
   * May be null, in which case writeTo writes a block count of zero.
   */
  private Vector _authenticationBlocks;

  public String getURL(){
    return _URL;
  }
  
  public int getLifeTime(){
    return _lifetime;
  }
  
  public Vector getAuthenticationBlocks(){
    return _authenticationBlocks;
  }

  public URLEntry(int lifeTime, String URL, Vector authBlocks){
    _lifetime = lifeTime;
    _URL = URL;
    _authenticationBlocks = authBlocks;
  }


  /**
   * Writes into the caller's array without bounds checks, so the array must have room for the
   * whole entry from offset on.
   */
  public int writeTo(byte[] array, int offset) throws ServiceLocationException{
    // The URLEntry in an SLP message has the following structure:
    //   <code>- 1 byte - The reserved byte.</code>
    //   <code>- 2 bytes - The unsigned 16-bit lifetime in seconds of the service</code>
    //   <code>- X bytes - The length as 2 bytes followed by the String with the URL</code>
    //   <code>- 1 byte - The number of authentication blocks for the URL</code>
    //   <code> - X bytes - The list of Authentication blocks.
    //     Absent when the number of blocks is 0.</code>

    int auxOffset = offset;
    int size;

    array[auxOffset++] = (byte)(_reserved & 0xFF);

    // The lifetime is written big-endian in two bytes: 300 (0x012C) becomes 0x01 followed by 0x2C.
    // Bits above 16 are dropped.
    array[auxOffset++] = (byte)((_lifetime >>> 8) & 0xFF );
    array[auxOffset++] = (byte)(_lifetime & 0xFF);


    // The helper's returned offset becomes the next write position, so the count byte lands right
    // after the URL text.
    auxOffset = FixedSLPMessage.writeUTFStringToArray(_URL, array, auxOffset);

    // Write the number of authentication blocks
    size = 0;
    if (_authenticationBlocks != null) size = _authenticationBlocks.size();
    // The count is kept as one byte, so only the low 8 bits of the list size are written.
    array[auxOffset++] = (byte)(size & 0xFF);

    // If there are authentication blocks, write them down
    for (int i = 0; i < size; i++){
      AuthenticationBlock authBlock = (AuthenticationBlock)_authenticationBlocks.elementAt(i);
      auxOffset = authBlock.writeTo(array, auxOffset);
    }
    return auxOffset;
  }

  /**
   * After calling the method to read the message, the offset marks the position where
   * the field ends.
   */
  public int readFrom(byte[] array, int offset) throws ServiceLocationException{

    // The URLEntry in an SLP message has the following structure:
    //   <code>- 1 byte - The reserved byte.</code>
    //   <code>- 2 bytes - The unsigned 16-bit lifetime in seconds of the service</code>
    //   <code>- X bytes - The length as 2 bytes followed by the String with the URL</code>
    //   <code>- 1 byte - The number of authentication blocks for the URL</code>
    //   <code> - X bytes - The list of Authentication blocks.
    //     Absent when the number of blocks is 0.</code>
    int auxOffset = offset;

    // check if the byte array is null
    if (array == null) throw new NullPointerException();

    // check offset; the fixed part (reserved, lifetime, URL length) takes 5 bytes
    if ((offset < 0) || ((array.length - auxOffset) < 5))
      throw new ServiceLocationException(ServiceLocationException.PARSE_ERROR);

    // Reads the five fixed bytes checked above, in order: reserved, lifetime high and low, then
    // URL length high and low.
    _reserved = array[auxOffset++] & 0xFF;

    _lifetime = (array[auxOffset++] & 0xFF) << 8;
    _lifetime |= (array[auxOffset++] & 0xFF);

    // Two-byte big-endian length: the bytes 0x00 0x1A give 26.
    int length = ((array[auxOffset++] & 0xFF)<<8) | (array[auxOffset++] & 0xFF);

    // Every byte of the URL must be present, and a short array raises the same error code as the
    // fixed-size check above.
    if ( (array.length - auxOffset) < length){
      throw new ServiceLocationException(ServiceLocationException.PARSE_ERROR);
    }
    
    // read the UTF-8 string representing the URL
    _URL = FixedSLPMessage.readUTFStringFromArray(array, auxOffset, length);
    // The length counts encoded bytes, so the offset moves past the raw bytes and not past the
    // decoded characters.
    auxOffset += length;
        
    // At least the block count byte must follow the URL.
    if ((array.length - auxOffset) < 1){
      throw new ServiceLocationException(ServiceLocationException.PARSE_ERROR);
    }

    // read the authentication block counter. If there are authentication blocks
    // then read them. Otherwise, just leave.
    int auxCounter = (array[auxOffset++] & 0xFF);

    // With a count of zero, the block list is left as it was before this call.
    if (auxCounter > 0){
      _authenticationBlocks = new Vector(auxCounter);
      for (int i = 0; i < auxCounter; i++){
        AuthenticationBlock authBlock = new AuthenticationBlock(0, 0, null, null);
        // Each block is read starting where the previous one ended, and an exception from any
        // block aborts the whole read.
        auxOffset = authBlock.readFrom(array, auxOffset);
        _authenticationBlocks.addElement(authBlock);
      }
    }    
    return auxOffset;
  }


  public void appendAttrToUrl(String urlAttribute){
    //if it ends with )
    if(_URL.charAt(_URL.length()-1) == ')'){
      //add ,
      _URL = _URL.concat(",");
    }else{
      //add /
      _URL = _URL.concat("/");
    }
    //add attribute
    _URL = _URL + urlAttribute;
  }


  public java.lang.String toString(){
    return _URL;
  }
}
