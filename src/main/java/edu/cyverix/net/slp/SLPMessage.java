/*
 * Builds, sends, receives and parses SLP version 2 messages, keeping each one in a single byte
 * buffer sized from the configured MTU. To send, a static factory takes an empty message and its
 * build method writes the 14-byte header through setHeader and then the body fields in order.
 * addExtension may then append extensions, and sendSLPMessage patches the length and extension
 * offsets into the header before writing the bytes. To receive, receiveSLPMessage fills the buffer
 * from a TCP or UDP socket; parseSLPHeader must then run before parseSLPMessageBody, which reads
 * the body with the matching parse method and then the extension chain. The _currentPosition
 * cursor and the _parsing and _modifying flags are shared by all these steps.
 */
package edu.cyverix.net.slp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;

/**
*	SLPMessage provides a way to build, send, receive and parse SLP messages.
*
*	Note: Text strings are encoded as UTF-8.
*/

class SLPMessage {
	//CONSTANTS
	
	///SLPHeader
	protected static final int SLP_HEADER_LENGTH = 14;
	
	
	//Language code values
	public static final String ALL_STRINGS = "*";
	
	//Function ID values
	public static final int	SrvRqst			= 1;
	/**
	 * These function ids go into byte 1 of the header. parseSLPHeader rejects any value outside 1
	 * to 12, and parseSLPMessageBody picks the parse method by this value.
	 */
	public static final int SrvRply			= 2;
	public static final int SrvReg			= 3;
	public static final int SrvDeReg		= 4;	
	public static final int SrvAck			= 5;
	public static final int AttrRqst		= 6;
	public static final int AttrRply		= 7;
	public static final int DAAdvert		= 8;
	public static final int SrvTypeRqst		= 9;
	public static final int SrvTypeRply		= 10;
	public static final int SAAdvert		= 11;
	public static final int DataRqst		= 12;	
		
	///SLPMessage
	protected static int _MTU;
	
	///SLPException
	protected static final ServiceLocationException	PARSE_ERROR		= new ServiceLocationException(ServiceLocationException.PARSE_ERROR);
	/**
	 * Every builder catches exactly error code 22 and turns it into the header overflow flag. The
	 * same instance is thrown each time, so its stack trace is the one captured when the class was
	 * initialised, not the one at the throw site.
	 */
	protected static final ServiceLocationException	BUFFER_OVERFLOW	= new ServiceLocationException(ServiceLocationException.BUFFER_OVERFLOW);
	
	//INSTANCE VARIABLES
	
	///SLPHeader
	
	protected int _version;
	protected int _functionId;
	protected int _length;
	protected int _reserved;
	/**
	 * Mirrors bit 0x8000 of the flags field. setOverflow sets both this field and the buffer bit,
	 * and parseSLPHeader rejects any message whose bit is set.
	 */
	protected boolean _overflow;
	/**
	 * Bit 0x4000 of the flags field.
	 */
	protected boolean _fresh;
	/**
	 * Bit 0x2000 of the flags field.
	 */
	protected boolean _requestMCast;
	/**
	 * Only the low 16 bits go on the wire, so an XID of 0x12345 is sent and read back as 0x2345.
	 */
	protected int _XID;
	protected String _languageTag;
	
	
	///SLPMessage
	
	protected SLPConfig _slpConfig;
	/**
	 * The same buffer holds outgoing bytes while building and incoming bytes while parsing, with
	 * the header always at offset 0.
	 */
	protected byte[] _messageBytes;
	/**
	 * This is the bound checked by writeByte through write4ByteInt and the packet size used for
	 * UDP receive. getEmptyMessage sets it to the MTU.
	 */
	protected int _bufferLength;
	/**
	 * A cursor shared by every writer and reader. After a build it equals the number of bytes
	 * written, which setLengthAndExtensionOffsets stores as the message length.
	 */
	protected int _currentPosition;
	
	/**
	 * True from a successful parseSLPHeader until parseSLPMessageBody finishes. While it is true,
	 * addExtension and the header length rewrite are skipped.
	 */
	protected boolean _parsing;
	/**
	 * Set by cleanMsg and addExtension and cleared once the length has been written, so a repeated
	 * send does not rewrite the header.
	 */
	protected boolean _modifying;
	protected boolean _inUse;
	
	/**
	 * Holds the sender after a receive and the peer after a send. readURLEntryVector reads it to
	 * tag parsed URLs.
	 */
	protected InetAddress _address;
	protected int _port;
	
	protected String _prList;
	protected String _serviceType;
	protected String _serviceTypeList;
	protected String _scopeList;
	protected String _tagList;
	protected String _predicate;
	protected String _SPI;
	protected String _namingAuthority;
	protected int _errorCode;
	/**
	 * A builder stores the caller's vector by reference. Parsing appends to whatever vector is
	 * already here.
	 */
	protected Vector _urlEntryVector;
	protected URLEntry _urlEntry;
	protected String _attributeList;
	protected Vector _authenticationBlockVector;
	/**
	 * Holds the byte offsets of the extensions in the buffer, in chain order, used both when
	 * writing and when parsing.
	 */
	protected IntVector _extensionOffsets;
	protected Vector _extensionVector;
	protected String _URL;
	/**
	 * -1 means no timestamp has been set.
	 */
	protected long _daTimestamp;
	protected Vector _peerDAVector;
	protected AcceptID _acceptId;
	
	/**
	*	Create and return a new empty SLPMessage object with a message
	*	buffer of MTU size.
	*/
	public static SLPMessage getEmptyMessage(){
		// The constructor refreshes the static _MTU from the configuration, so the next line reads
		// the current value.
		SLPMessage newSLPMsg = new SLPMessage();
		newSLPMsg._bufferLength = _MTU;
		// The buffer size caps both outgoing and incoming messages; anything longer fails with
		// code 22.
		newSLPMsg._messageBytes = new byte[ newSLPMsg._bufferLength ];
		
		return newSLPMsg;
	}
	
	int id;
	
	public int getXID() {
		return _XID;
	}

	public int getFunctionId() {
		return _functionId;
	}

	public int getVersion() {
		return _version;
	}

	public String getLanguageTag() {
		return _languageTag;
	}

	public boolean isFresh() {
		return _fresh;
	}

	public boolean isRequestMulticast() {
		return _requestMCast;
	}
	
	public boolean getOverflowFlag() {
		return _overflow;
	}
	
	public String getPRList() {
		return _prList;
	}

	public String getServiceType() {
		return _serviceType;
	}
	
	public String getServiceTypeList() {
		return _serviceTypeList;
	}

	public String getNamingAuthority() {
		return _namingAuthority;
	}

	public String getTagList() {
		return _tagList;
	}
	
	public String getScopeList() {
		return _scopeList;
	}
	
	public String getPredicate() {
		return _predicate;
	}
	
	public String getSPI() {
		return _SPI;
	}
	
	public int getErrorCode() {
		return _errorCode;
	}
	
	public Vector getURLEntryVector() {
		return _urlEntryVector;
	}
	
	public URLEntry getURLEntry() {
		return _urlEntry;
	}
	
	public String getAttributeList() {
		return _attributeList;
	}

	public Vector getAuthenticationBlockVector() {
		return _authenticationBlockVector;
	}

	public long getDAStatelessBootTimestamp() {
		return _daTimestamp;
	}
	
	public String getURL() {
		return _URL;
	}

	public Vector getExtensionVector() {
		return _extensionVector;
	}

	public AcceptID getAcceptID() {
		return _acceptId;
	}
	
	// network methods
	
	public InetAddress getInetAddress() {
		return _address;
	}

	public int getPortNumber() {
		return _port;
	}
	
	//CLASS METHODS
	
	//Main building blocks
	protected synchronized void setHeader(int functionId, boolean fresh, boolean requestMCast, int xid, String languageTag) throws ServiceLocationException {
		// cleanMsg runs first so that lists, flags and extensions from an earlier use of this
		// message do not leak into the new one. It also zeroes _reserved before the flag bits
		// below are ORed in.
		cleanMsg();
		
		_functionId = functionId;
		_fresh = fresh;
		_requestMCast = requestMCast;
		_XID = xid;
		_languageTag = languageTag;
		
		//Write header
		_currentPosition = 0;
		
		//Version
		_messageBytes[_currentPosition++] = (byte)(_version & 0xff);
		
		//FunctionId
		_messageBytes[_currentPosition++] = (byte)(_functionId & 0xff);
		
		//Length (3-byte integer, set later)
		_messageBytes[_currentPosition++] = 0;
		// The three length bytes (2 to 4) stay zero until setLengthAndExtensionOffsets writes the
		// final length just before sending.
		_messageBytes[_currentPosition++] = 0;
		_messageBytes[_currentPosition++] = 0;
		
		//Flags (2-byte integer)
		if (_fresh)
        {
			// For example, fresh together with multicast gives 0x6000, written as the bytes 0x60
			// and 0x00.
			_reserved |= 0x4000;
        }
		if (_requestMCast)
        {
               _reserved |= 0x2000;
        }
		// The flags occupy bytes 5 and 6. Byte 5's 0x80 bit is the overflow bit that setOverflow
		// may set later.
		_messageBytes[_currentPosition++] = (byte)((_reserved >>> 8) & 0xff);
		_messageBytes[_currentPosition++] = (byte)(_reserved & 0xff);
		
		//Next Extension Offset (3-byte integer)
		_messageBytes[_currentPosition++] = 0;
		// Bytes 7 to 9 hold the first extension offset. Zero means no extensions;
		// setLengthAndExtensionOffsets fills in a real value.
		_messageBytes[_currentPosition++] = 0;
		_messageBytes[_currentPosition++] = 0;
		
		// XID
		_messageBytes[_currentPosition++] = (byte)((_XID >>> 8) & 0xff);
		// The XID goes in big-endian order, so 0x1234 is written as 0x12 followed by 0x34.
		_messageBytes[_currentPosition++] = (byte)(_XID & 0xff);
		
		//Language Tag
		writeUTF(_languageTag);
	}
	
	/**
	*	Resets the header and message fields to their initial state.
	*/
	protected void cleanMsg () 
	{
		//SLPHeader
		_XID = 0;
		// Every field is returned to its empty state so that one SLPMessage can be reused for a
		// new build or receive.
		_languageTag = null;
		_acceptId = null;
		_version = SLPConfig.VERSION;
		_functionId = 0;
		_reserved = 0;
		_length = 0;
		_overflow = false;
		_fresh = false;
		_requestMCast = false;
		if (_extensionOffsets != null)
			_extensionOffsets.removeAll();
		// The vectors are emptied in place rather than replaced. A vector a builder took from a
		// caller is therefore emptied for that caller too.
		if (_authenticationBlockVector != null)
			_authenticationBlockVector.removeAllElements();
		// -1 marks "no DA timestamp", matching initDefaults.
		_daTimestamp = -1;
		_errorCode = 0;
		if (_extensionVector != null)
			_extensionVector.removeAllElements();
		_predicate = null;
		_prList = null;
		_scopeList = null;
		_serviceType = null;
		_serviceTypeList = null;
		_tagList = null;
		_namingAuthority = null;
		_SPI = null;
		_URL = null;
		_urlEntry = null;
		if (_urlEntryVector!=null)
			_urlEntryVector.removeAllElements();
		// The peer address is cleared, so readURLEntryVector relies on a receive method setting it
		// again before parsing.
		_address = null;
		_port = 0;
		// Marking the message as modifying makes the next send write its length into the header.
		_modifying = true;
		_parsing = false;
	}
	
	/**
	 * The cursor moves past the 2-byte length prefix and the encoded bytes. If the string does not
	 * fit, it stays where it was.
	 */
	protected void writeUTF(String str) throws ServiceLocationException {
		_currentPosition = 
			writeUTFStringToArray(str, _messageBytes, _currentPosition);
	}
	
    /** 
    * Writes a UTF string to a specified array
    * 
    * @param str string to write
    * @param array array to write the string to
    * @param arrayPosition position to begin writing
    * @return the array position following the written string
    * @exception ServiceLocationException Buffer Overflow if the insufficient room remains 
    *			to write the complete string
    */
	public static int writeUTFStringToArray(String str, byte[] array, int arrayPosition) throws ServiceLocationException {
		// A null string throws NullPointerException here, not ServiceLocationException, so the
		// factories' catch blocks do not catch it.
		int strlen = str.length();
		
		int utflen = 0;
		char[] charr = new char[strlen];

		int ipos = arrayPosition;

		str.getChars(0, strlen, charr, 0);

		// The first pass only counts bytes: 1 for 0x0001 to 0x007F, 3 above 0x07FF, and 2
		// otherwise, which includes char 0. For example, "Aé€" needs 1 + 2 + 3 = 6 bytes.
		for (int i = 0; i < strlen; i++) {
			int c = charr[i];
			if ((c >= 0x0001) && (c <= 0x007F)) {
					utflen++;
			} else if (c > 0x07FF) {
					utflen += 3;
			} else {
					utflen += 2;
			}
		}

		// The encoded length must fit the 16-bit prefix, and the prefix plus the bytes must fit in
		// the array. Nothing is written on failure. For example, with a 1400-byte array and a
		// start position of 1390 there is room for 8 bytes after the prefix, so a 9-byte string
		// throws.
		if ((utflen > 0xFFFF) || (utflen > (array.length-arrayPosition-2)))
			throw BUFFER_OVERFLOW;

		// The byte count is written as a big-endian 2-byte prefix before the encoded characters.
		array[ipos++] = (byte)((utflen >>> 8) & 0xff);
		array[ipos++] = (byte)(utflen & 0xff);

		for (int i = 0; i < strlen; i++) {
			int c = charr[i];
			if ((c >= 0x0001) && (c <= 0x007F)) {
					array[ipos++] = (byte)c;
			} else if (c > 0x07FF) {
					// The three-byte form splits the char into 4, 6 and 6 bits. For example, '€'
					// (0x20AC) becomes 0xE2 0x82 0xAC.
					array[ipos++] = (byte)(0xE0 | ((c >> 12) & 0x0F));
					array[ipos++] = (byte)(0x80 | ((c >>  6) & 0x3F));
					array[ipos++] = (byte)(0x80 | ((c >>  0) & 0x3F));
			} else {
					// The two-byte form splits the char into 5 and 6 bits. For example, 'é' (0xE9)
					// becomes 0xC3 0xA9, and char 0 becomes 0xC0 0x80.
					array[ipos++] = (byte)(0xC0 | ((c >>  6) & 0x1F));
					array[ipos++] = (byte)(0x80 | ((c >>  0) & 0x3F));
			}
		}
		return ipos;
	}

	//Various write functions
	protected void writeByte(int b) throws ServiceLocationException {
		// Unlike writeUTF, these writers check against _bufferLength, which equals the array
		// length for buffers made by getEmptyMessage.
		if (_currentPosition < _bufferLength)
			_messageBytes[_currentPosition++] = (byte)(b & 0xff);
		else
			throw BUFFER_OVERFLOW;
			
	}

	protected void write2ByteInt(int i) throws ServiceLocationException {
		// Both bytes must fit. With a 1400-byte buffer, position 1398 passes (1399 < 1400) and
		// fills 1398 and 1399, while position 1399 throws.
		if ((_currentPosition+1) < _bufferLength) {
			_messageBytes[_currentPosition++] = (byte)((i >>> 8) & 0xff);
			_messageBytes[_currentPosition++] = (byte)(i & 0xff);
		}
		else
			throw BUFFER_OVERFLOW;
			
	}

	protected void write3ByteInt(int i) throws ServiceLocationException {
		// All three bytes must fit, so the last free index must be at least position + 2.
		if ((_currentPosition+2) < _bufferLength) {
			_messageBytes[_currentPosition++] = (byte)((i >>> 16) & 0xff);
			_messageBytes[_currentPosition++] = (byte)((i >>> 8) & 0xff);
			_messageBytes[_currentPosition++] = (byte)(i & 0xff);
		}
		else
			throw BUFFER_OVERFLOW;
			
	}

	protected void write4ByteInt(long l) throws ServiceLocationException {
		// Only the low 32 bits of the long are written, in big-endian order.
		if ((_currentPosition+3) < _bufferLength) {
			_messageBytes[_currentPosition++] = (byte)((l >>> 24) & 0xff);
			_messageBytes[_currentPosition++] = (byte)((l >>> 16) & 0xff);
			_messageBytes[_currentPosition++] = (byte)((l >>> 8) & 0xff);
			_messageBytes[_currentPosition++] = (byte)(l & 0xff);
		}
		else
			throw BUFFER_OVERFLOW;
			
	}

	protected void writeAcceptId(AcceptID acceptId) throws ServiceLocationException {
		// The cursor moves to whatever position AcceptID.writeTo returns.
		_currentPosition = acceptId.writeTo(_messageBytes, _currentPosition);
	}
	
	protected void writeURLEntryVector(Vector urlEntryVector) throws ServiceLocationException {
		int noUrlEntries = 0; 
		
		// A null vector is written as a count of zero with no entries.
		if (urlEntryVector != null)
			noUrlEntries = urlEntryVector.size();

		// The entry count goes first as a 2-byte field; each URLEntry then writes itself and
		// returns the position after it.
		write2ByteInt(noUrlEntries);
		for (int i=0; i<noUrlEntries; i++)
			// note that _currentPosition is updated by urlEntry.writeTo()
			_currentPosition = ((URLEntry)urlEntryVector.elementAt(i)).writeTo(_messageBytes, _currentPosition);
	}
	
	protected void writeAuthenticationBlockVector(Vector authenticationBlockVector) throws ServiceLocationException {
		int noBlocks = 0;
		// A null vector is written as a zero count.
		if (authenticationBlockVector != null)
			noBlocks = authenticationBlockVector.size();
		writeByte(noBlocks);
		for (int i=0; i<noBlocks; i++)
        {
			// note that _currentPosition is updated by authBlock.writeTo()
			_currentPosition = ((AuthenticationBlock)authenticationBlockVector.elementAt(i)).writeTo(_messageBytes, _currentPosition);
		}
	}
	
	protected void setOverflow() {
		_overflow = true;
		// Byte 5 is the high byte of the flags, so 0x80 there is flag 0x8000, the bit
		// parseSLPHeader checks to reject overflowed messages.
		_messageBytes[5] |= 0x80;
	}
		
	/////////////////////////////////////////////////////////////////////////////
	//Various read functions
	protected void readAuthenticationBlockVector() throws ServiceLocationException {
		// At least one byte must remain for the block count, otherwise parse error code 2 is
		// thrown.
		if ((_messageBytes.length - _currentPosition) < 1)
			throw new ServiceLocationException(ServiceLocationException.PARSE_ERROR);
            
		int count = _messageBytes[_currentPosition++] & 0xff;
		if (count > 0) {
			// An existing vector is reused and the parsed blocks are appended to it. cleanMsg
			// empties it before each receive.
			if (_authenticationBlockVector == null)
				_authenticationBlockVector = new Vector(count);
			for (int i=0; i < count; i++) {
				AuthenticationBlock authBlock = new AuthenticationBlock(0, 0L, null, null);
				_currentPosition = authBlock.readFrom(_messageBytes, _currentPosition);
				_authenticationBlockVector.addElement(authBlock);
			}
		}
	}
	
	protected void readURLEntryVector() throws ServiceLocationException {
		// The 2-byte entry count must be present before anything is read.
		if ((_messageBytes.length - _currentPosition) < 2)
			throw new ServiceLocationException(ServiceLocationException.PARSE_ERROR);
			
		int count = ((_messageBytes[_currentPosition++] & 0xff) << 8) 	| 
					 (_messageBytes[_currentPosition++] & 0xff);
		if (count > 0) {
			if (_urlEntryVector == null)
				_urlEntryVector = new Vector(count);
			for (int i=0; i < count; i++) {
				// Each entry parses itself from the buffer and returns the position after it. The
				// sender's address in _address must already be set, as the receive methods do.
				URLEntry urlEntry = new URLEntry(0, null, null);
				
				_currentPosition = urlEntry.readFrom(_messageBytes, _currentPosition);
				
				/*
				* Append the sender's address to the URL: as attribute DAIPAddress
				* if the URL already carries packageAddress, otherwise as
				* attribute packageAddress
				*/
				if (urlEntry.getURL().indexOf("packageAddress") != -1)	
					urlEntry.appendAttrToUrl(
						new StringBuffer("(DAIPAddress=").append(_address.getHostAddress()).append(')').toString());
				else
					urlEntry.appendAttrToUrl(
						new StringBuffer("(packageAddress=").append(_address.getHostAddress()).append(')').toString());
				
				_urlEntryVector.addElement(urlEntry);
			}
		}
	}

	/**
	 * Any previous entry is replaced by the one parsed at the cursor.
	 */
	protected void readURLEntry() throws ServiceLocationException {
		_urlEntry = new URLEntry(0, null, null);
		_currentPosition = _urlEntry.readFrom(_messageBytes, _currentPosition);
	}

	protected String readUTF() throws ServiceLocationException {
		// The 2-byte length prefix must be present before it is read.
		if ((_messageBytes.length - _currentPosition) < 2)
			throw new ServiceLocationException(ServiceLocationException.PARSE_ERROR);

		int lenString = ((_messageBytes[_currentPosition++] & 0xff) << 8) | 
										(_messageBytes[_currentPosition++] & 0xff);

		String utfString;
		// A length of 0xffff stands for ALL_STRINGS and has no payload bytes, so the cursor stays
		// just after the prefix.
		if (lenString == 0xffff) {
			utfString = ALL_STRINGS;
		} else {
			// The cursor advances by the byte count from the prefix, not by the number of decoded
			// characters.
			utfString = readUTFStringFromArray(_messageBytes, _currentPosition, lenString);
			//need also to update current position
			_currentPosition += lenString;
		}
		return utfString;
	}

	protected synchronized void addExtension(SLPExtension extension) {
		// Extensions are only written while building and before any overflow, so once one fails to
		// fit, every later extension is dropped.
		if (!_overflow && !_parsing) {
			// The offset where this extension starts is recorded so that
			// setLengthAndExtensionOffsets can chain to it.
			int extensionOffset = _currentPosition;
			
			if (_extensionOffsets == null)
				_extensionOffsets = new IntVector(1);
			if (_extensionVector == null)
				_extensionVector = new Vector(1);
			
			try {
				_currentPosition = extension.writeTo(_messageBytes, _currentPosition);
			}
			catch (ServiceLocationException slpe) {
				// An extension that does not fit marks the whole message as overflowed.
				setOverflow();
			}
			_extensionVector.addElement(extension);
			_extensionOffsets.addElement(extensionOffset);
			// Setting this flag makes the next send rewrite the length, which now includes the new
			// extension.
			_modifying = true;
		}
	}

	protected synchronized void setLengthAndExtensionOffsets() {
		// Parsed messages are skipped so their received header is not overwritten, and a message
		// that has not changed since it was last sent is left alone.
		if (!_parsing && _modifying) {
			// The length is the number of bytes written so far, header included.
			_length = _currentPosition;
			
			// Write length
			_messageBytes[2] = (byte)((_length >>> 16) & 0xff);
			_messageBytes[3] = (byte)((_length >>> 8) & 0xff);
			_messageBytes[4] = (byte)(_length & 0xff);
			
			// Write extension offsets, starting with the header's next extension offset field
			if (_extensionOffsets != null) {
				int count = _extensionOffsets.getNumberOfElements();
				// Position 7 is the header's next-extension-offset field.
				int position = 7;
				
				for (int i=0; i < count; i++) {
					int extensionOffset = _extensionOffsets.getElementAt(i);
					
					_messageBytes[position++] = 
						(byte)((extensionOffset >>> 16) & 0xff);
					_messageBytes[position++] = 
						(byte)((extensionOffset >>> 8) & 0xff);
					_messageBytes[position] = 
						(byte)((extensionOffset) & 0xff);
					
					// next offset field of this extension follows its 2-byte id
					position = extensionOffset + 2;
				}
			}
			
			_modifying = false;
		}
	}
	
	/**
	 * Only fills the buffer and records the peer. The caller then runs parseSLPHeader and
	 * parseSLPMessageBody in that order.
	 */
	public synchronized void receiveSLPMessage(Socket socket) throws ServiceLocationException {
		//Clean local buffer
        	cleanMsg();
		
		try {
			int bytesRead;
			int bytesToBeRead;
			_address = socket.getInetAddress();
			_port = socket.getPort();
			
			InputStream in = socket.getInputStream();
			
			//Determine the length of the message
			bytesToBeRead = 5;
			// The first 5 bytes cover the version, the function id and the 3-byte length, which is
			// enough to learn the full size.
			bytesRead = in.read(_messageBytes, 0, 5); 
			
			int totalBytesRead = bytesRead; 
			
			// The loop stops at end of stream (-1); a read that returns 0 just tries again.
			while ((bytesRead != -1) && (totalBytesRead < bytesToBeRead)) {
				bytesRead = in.read(_messageBytes, totalBytesRead, bytesToBeRead-totalBytesRead);
				if (bytesRead > 0)
					totalBytesRead += bytesRead;
			}
			// A stream that ends before the whole header is a network error.
			if (totalBytesRead < bytesToBeRead)
				throw new ServiceLocationException(ServiceLocationException.NETWORK_ERROR);

			// The length is a big-endian 24-bit value; for example, the bytes 0x00 0x01 0x2C give
			// 300.
			int length = ((_messageBytes[2] & 0xff) << 16) | 
										((_messageBytes[3] & 0xff) << 8) | 
										(_messageBytes[4] & 0xff);
			
			// A message bigger than the buffer is refused with code 22 before any body bytes are
			// read.
			if (length > _messageBytes.length)
				throw BUFFER_OVERFLOW;
			
			bytesToBeRead = length;
			while ((bytesRead != -1) && (totalBytesRead < bytesToBeRead)) {
				// Each read stops at the declared length, so the bytes of a following message stay
				// in the stream; the loop ends once length bytes have arrived or the stream ends.
				bytesRead = in.read(_messageBytes, totalBytesRead, bytesToBeRead-totalBytesRead);
				if (bytesRead > 0)
					totalBytesRead += bytesRead;
			}
			// A stream that ends before the declared length is a network error.
			if (totalBytesRead < bytesToBeRead)
				throw new ServiceLocationException(ServiceLocationException.NETWORK_ERROR);
			
		} 
		catch (IOException ex){
			// Any I/O failure is reported as error code 19.
			throw new ServiceLocationException(ServiceLocationException.NETWORK_ERROR);
		}
	}
	
	/**
	 * Blocks until one datagram arrives in the buffer. DatagramSocket discards any part of a
	 * packet beyond _bufferLength.
	 */
	public synchronized void receiveSLPMessage(DatagramSocket socket) 
		throws ServiceLocationException, SocketException, InterruptedIOException
	{
		//Clean local buffer
        cleanMsg();
		
		//Construct a packet with the minimum required length
		DatagramPacket packet = new DatagramPacket(_messageBytes, _bufferLength);
			
		try {
			// Socket timeouts arrive as InterruptedIOException and are rethrown unchanged so that
			// callers can handle them apart from error 19.
			socket.receive(packet);
			_address = packet.getAddress();
			_port = packet.getPort();
		} catch (SocketException e) {
			throw e;
		} catch (InterruptedIOException e) {
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw new ServiceLocationException(ServiceLocationException.NETWORK_ERROR);			
		}
	}


	public synchronized void sendSLPMessage(Socket socket) throws ServiceLocationException {
		// The length and extension offsets must be in the header before the bytes leave.
		setLengthAndExtensionOffsets();
		
		try {
			_address = socket.getInetAddress();
			_port = socket.getPort();
			
			OutputStream out = socket.getOutputStream();
			// Exactly _length bytes are written, either the built length or the one taken from a
			// parsed header.
			out.write(_messageBytes, 0, _length);
		} catch (IOException e) {
			throw new ServiceLocationException(ServiceLocationException.NETWORK_ERROR);
		}
	}
	
	public synchronized void sendSLPMessage(DatagramSocket socket, InetAddress address, int port) 
		throws ServiceLocationException 
   {
		// The length must be finalised first, because the packet below is sized from _length.
		setLengthAndExtensionOffsets();
		
		_address = address;
		_port = port;
		
		DatagramPacket packet = new DatagramPacket(_messageBytes, _length, address, port);
		
		try {
			socket.send(packet);
		} catch (IOException e) {
			throw new ServiceLocationException(ServiceLocationException.NETWORK_ERROR);
		}
	}

	public synchronized void parseSLPMessageBody() throws ServiceLocationException 
   {
		// Does nothing unless parseSLPHeader has succeeded, since only that method sets _parsing.
		if (_parsing) {
			switch (_functionId) {
				case SrvRqst:			
					parseSrvRqst();
					break;
				case SrvRply:
					parseSrvRply();
					break;
				case SrvReg:
					parseSrvReg();
					break;
				case SrvDeReg:
					parseSrvDeReg();
					break;
				case SrvAck:
					parseSrvAck();
					break;
				case AttrRqst:
					parseAttrRqst();
					break;
				case AttrRply:
					parseAttrRply();
					break;
				case DAAdvert:
					parseDAAdvert();
					break;
				case SrvTypeRqst:
					parseSrvTypeRqst();
					break;
				case SrvTypeRply:
					parseSrvTypeRply();
					break;
				case SAAdvert:
					parseSAAdvert();
					break;
				case DataRqst:
					parseDataRqst();
					break;
				default:
					throw new ServiceLocationException(ServiceLocationException.PARSE_ERROR);
			}
			// Extensions are parsed only after the body, starting from the offset recorded from
			// the header.
			parseExtensions();
			
			//just in case
			_currentPosition = _length;
			
			// With _modifying cleared, a parsed message can be sent again and keeps its received
			// length and offsets.
			_parsing = false;
			_modifying = false;
		}
	}
	
	public synchronized void parseSLPHeader() throws ServiceLocationException {
		// This checks the buffer's capacity, not how many bytes were actually received.
		if (_messageBytes.length < SLP_HEADER_LENGTH)
			throw new ServiceLocationException(ServiceLocationException.PARSE_ERROR);
		
		int index = 0;
		
		//ExtensionOffset Sorted Set
		IntVector extensionOffsets = null;	
		
		//Version
		int version = _messageBytes[index++] & 0xff;
		// Only version 2 is accepted; anything else gives parse error code 2.
		if (version != SLPConfig.VERSION)
			throw new ServiceLocationException(ServiceLocationException.PARSE_ERROR);
		
		//FunctionId
		int functionId = _messageBytes[index++] & 0xff;
		// This matches the range of function ids handled by parseSLPMessageBody.
		if ((functionId < SrvRqst) || (functionId > DataRqst))
			throw new ServiceLocationException(ServiceLocationException.PARSE_ERROR);

		//Length
		int length = ((_messageBytes[index++] & 0xff) << 16) | 
					 ((_messageBytes[index++] & 0xff) << 8) | 
					  (_messageBytes[index++] & 0xff);

		//Flags (2-byte integer)
		int reserved = ((_messageBytes[index++] & 0xff) << 8) | 
						(_messageBytes[index++] & 0xff);

		boolean overflow = false;
		// Bit 0x8000 is the overflow flag that setOverflow sets on the sending side.
		if ((reserved & 0x8000) == 0x8000)
			overflow = true;
		
		//Overflowed or truncated packets are rejected
		if (overflow || (length > _messageBytes.length))
        {
            // A message that is too long for the buffer is reported the same way as an overflowed
            // one.
            throw BUFFER_OVERFLOW;
        }
			
		
		boolean fresh = false;
		if ((reserved & 0x4000) == 0x4000)
			fresh = true;

		boolean requestMCast = false;
		if ((reserved & 0x2000) == 0x2000)
			requestMCast = true;

		//Next Extension Offset (Optional)
		int extensionOffset = ((_messageBytes[index++] & 0xff) << 16) | 
												((_messageBytes[index++] & 0xff) << 8) | 
												(_messageBytes[index++] & 0xff);
		
		// Zero means no extensions; any other value starts the chain that parseExtensions follows.
		if (extensionOffset != 0) {
			if (extensionOffset > 0) {
				extensionOffsets = new IntVector(1);
				extensionOffsets.addElement(extensionOffset);
			} else {
				throw new ServiceLocationException(ServiceLocationException.PARSE_ERROR);
			}
		}
		
		//XID
		int xid = ((_messageBytes[index++] & 0xff) << 8) | (_messageBytes[index++] & 0xff);
		
		//Language Tag
		int n = ((_messageBytes[index++] & 0xff) << 8) | (_messageBytes[index++] & 0xff);
		// The 2-byte length comes first; readUTFStringFromArray checks that it fits in the buffer
		// before decoding.
		String languageTag = readUTFStringFromArray(_messageBytes, index, n);
		
		index += n;
		
		//Assign package variables according to the parse result
		_version = version;
		// Fields are only assigned after every check has passed, so a rejected header leaves the
		// message as the receive left it.
		_functionId = functionId;
		_length = length;
		_reserved = reserved;
		_overflow = overflow;
		_fresh = fresh;
		_requestMCast = requestMCast;
		_extensionOffsets = extensionOffsets;
		_XID = xid;
		_languageTag = languageTag;

		// The cursor now points at the first body byte for the parse method that follows.
		_currentPosition = index;
		
		//Set parsing flag
		_parsing = true;
	}

	/**
	*	Decodes a UTF-8 string of the given length from the buffer
	*	starting at the given position.
	*/
	public static String readUTFStringFromArray(byte[] msgBuffer, int currentPos, int lenString) throws ServiceLocationException
	{
		// A null buffer, a negative value, or a length reaching past the buffer end gives parse
		// error code 2.
		if ( msgBuffer == null || lenString < 0 || currentPos < 0 
				|| lenString > (msgBuffer.length-currentPos) )
			throw new ServiceLocationException(ServiceLocationException.PARSE_ERROR);
		
		String writtenString = "";
		
		try {
			// This String constructor replaces malformed UTF-8 sequences instead of throwing, so
			// bad text does not make parsing fail.
			writtenString = new String(msgBuffer, currentPos, lenString, "UTF-8");
		}
		catch (UnsupportedEncodingException uee)
		{
			//This is caused by UTF-8 being not supported by Java Platform
			throw new ServiceLocationException(ServiceLocationException.PARSE_ERROR);
		}
		
		return writtenString;
	}
	
	protected void parseExtensions() throws ServiceLocationException 
	{	
		if ( (_extensionOffsets != null)
			&& (_extensionOffsets.getNumberOfElements() > 0) )
		{
			// The first offset must point inside the buffer and past offset 0.
			int firstOffset = _extensionOffsets.getElementAt(0);
			if (firstOffset <= 0 || firstOffset >= _messageBytes.length)
				throw new ServiceLocationException(ServiceLocationException.PARSE_ERROR);
			SLPExtension slpExtension = SLPExtension.readFrom(_messageBytes, firstOffset);
			if (slpExtension != null) { //first element of extension vector exists
				
				_extensionVector = new Vector(1);
				_extensionVector.addElement(slpExtension);

				// Each extension reports where the next one starts; zero or a negative value ends
				// the chain.
				int extensonOffSet = slpExtension.getNextExtensionOffset(); //determine if there is more than one extension
				while (extensonOffSet > 0) // while there are more extensions
				{
					// Rejecting an offset already seen stops a cycle such as 40 → 60 → 40 from
					// looping forever, and also catches out-of-range offsets.
					if (!isUnvisitedExtensionOffset(extensonOffSet))
						throw new ServiceLocationException(ServiceLocationException.PARSE_ERROR);
					slpExtension = SLPExtension.readFrom(_messageBytes, extensonOffSet);
					if (slpExtension != null) 
					{
						_extensionOffsets.addElement(extensonOffSet); //add to intVector
						_extensionVector.addElement(slpExtension); //add to extensionVector
						extensonOffSet = slpExtension.getNextExtensionOffset(); //next extension
					}
					else
					{
						extensonOffSet = 0; //end loop condition - slpExtension == null
					}
				}
			}
			else //first element of extension vector did not exist
			{
				// If nothing can be read at the first offset, the offset list is cleared so it
				// does not claim extensions that are not there.
				_extensionOffsets.removeAll();
			}
		}
	}

	private boolean isUnvisitedExtensionOffset(int offset) {
		if (offset <= 0 || offset >= _messageBytes.length)
			return false;
		// A linear scan over the offsets recorded so far.
		for (int i = 0; i < _extensionOffsets.getNumberOfElements(); i++) {
			if (_extensionOffsets.getElementAt(i) == offset)
				return false;
		}
		return true;
	}

	/**
	 * A null result only comes from exceptions thrown outside the builder's try block, such as a
	 * language tag that does not fit in setHeader. A body that does not fit returns a message with
	 * the overflow flag set instead.
	 */
	public static SLPMessage AttrReply(
											int xid, 
											String languageTag, 
											int errorCode, 
											String attributeList, 
											Vector authenticationBlockVector) 
	{
		SLPMessage msgToReturn = null;
		try
		{
			msgToReturn = SLPMessage.getEmptyMessage();
			msgToReturn.buildAttrReply(xid, languageTag, errorCode, attributeList, authenticationBlockVector);
		}
		catch( ServiceLocationException sle ) 
		{ msgToReturn = null; } //msg construction failed, returning null
		
		return msgToReturn;
	}


	protected final void buildAttrReply(
						int xid, 
						String languageTag, 
						int errorCode, 
						String attributeList, 
						Vector authenticationBlockVector) 
		throws ServiceLocationException 
   {
		synchronized (this) {
			// setHeader runs outside the try block, so its exceptions reach the factory.
			setHeader(AttrRply, false, false, xid, languageTag);
			try
            {
				_errorCode = errorCode;
				_attributeList = attributeList;
				// The vector is kept by reference, so a later cleanMsg on this message empties the
				// caller's vector.
				_authenticationBlockVector = authenticationBlockVector;
		
				write2ByteInt(errorCode); 
				writeUTF(attributeList); 
				writeAuthenticationBlockVector(authenticationBlockVector);
			} catch (ServiceLocationException slpe) {
				// Only code 22 changes state here, marking the partly written message as
				// overflowed; other codes are caught with no further action.
				if (slpe.getErrorCode() == ServiceLocationException.BUFFER_OVERFLOW) {
					setOverflow();
				}
			}	
		}
	}
	
	private final void parseAttrRply() throws ServiceLocationException {
		// Two bytes are needed for the error code.
		if (_messageBytes.length-_currentPosition < 2)
			throw new ServiceLocationException(ServiceLocationException.PARSE_ERROR);
			
		//Error Code
		_errorCode = ((_messageBytes[_currentPosition++] & 0xff) << 8) | 
									(_messageBytes[_currentPosition++] & 0xff);

		//Attribute List
		_attributeList = readUTF();
		
		//Authentication Block(s)
		readAuthenticationBlockVector();
	}

	public static SLPMessage AttrRqst(	
							int xid,
							String languageTag,
							boolean requestMCast,
							String prList,
							String URL,
							String scopeList,
							String tagList,
							String SPI)
	{
		SLPMessage msgToReturn = null;
		try
		{
			msgToReturn = SLPMessage.getEmptyMessage();
			msgToReturn.buildAttrRqst(xid, languageTag, requestMCast, prList, URL, scopeList, tagList, SPI);
		}
		catch( ServiceLocationException sle ) 
		{ msgToReturn = null; } //msg construction failed, returning null
		
		return msgToReturn;	
	}


	protected final void buildAttrRqst(
					int xid,
					String languageTag,
					boolean requestMCast,
				 	String prList,
				 	String URL,
				 	String scopeList,
				 	String tagList,
				 	String SPI)
		throws ServiceLocationException
   {
		synchronized (this) {
			setHeader(AttrRqst, false, requestMCast, xid, languageTag);
			try {
				_prList = prList;
				_URL = URL;
				_scopeList = scopeList;
				_tagList = tagList;
				_SPI = SPI;
		
				writeUTF(prList);
				writeUTF(URL);
				writeUTF(scopeList);
				writeUTF(tagList);
				writeUTF(SPI);
			} catch (ServiceLocationException slpe) {
				if (slpe.getErrorCode() == ServiceLocationException.BUFFER_OVERFLOW) {
					setOverflow();
				}
			}
		}
	}
	
	/**
	 * The fields are read in the same order that buildAttrRqst writes them.
	 */
	private final void parseAttrRqst() throws ServiceLocationException
    {
		//PR List
		_prList = readUTF();
		
		//URL
		_URL = readUTF();

		//Scope List
		_scopeList = readUTF();

		//Tag List
		_tagList = readUTF();
		
		//SPI
		_SPI = readUTF();
	}

    public static SLPMessage DAAdvert(int xid, String languageTag, 
    						boolean overflow, int errorCode, 
    						long bootTimestamp, String URL, String scopeList, 
    						String attributeList, String SPI, 
    						Vector authenticationBlockVector)
    {	
		// An empty message is created first; the build fills it, or the catch below turns it into
		// null.
		SLPMessage msgToReturn = SLPMessage.getEmptyMessage();
		try
		{
			msgToReturn.buildDAAdvert(xid, languageTag, overflow, errorCode, 
										bootTimestamp, URL, scopeList,
										attributeList, SPI, authenticationBlockVector);
		}
		catch( ServiceLocationException sle ) 
		{ msgToReturn = null; } //msg construction failed, returning null
		
		return msgToReturn;
    }
   
	protected final void buildDAAdvert(int xid, String languageTag, 
									boolean requestMCast, int errorCode, 
									long bootTimestamp, String URL, String scopeList, 
									String attributeList, String SPI, 
									Vector authenticationBlockVector) 
		throws ServiceLocationException
   {
		synchronized (this) 
		{
			setHeader(DAAdvert, false, requestMCast, xid, languageTag);
			try
			{
				_errorCode = errorCode;
				_daTimestamp = bootTimestamp;
				_URL = URL;
				_scopeList = scopeList;
				_attributeList = attributeList;
				_SPI = SPI;
				_authenticationBlockVector = authenticationBlockVector;
				
				write2ByteInt(errorCode);
				// Only the low 32 bits of the timestamp go on the wire.
				write4ByteInt(bootTimestamp);
				writeUTF(URL);
				writeUTF(scopeList);
				writeUTF(attributeList);
				writeUTF(SPI);
				writeAuthenticationBlockVector(authenticationBlockVector);
			} catch (ServiceLocationException slpe) {
				if (slpe.getErrorCode() == ServiceLocationException.BUFFER_OVERFLOW) {
					setOverflow();
				}
			}
		}
   }
    
	/**
	*	This method is called to parses DA advertisement messages. 
	*/
	private final void parseDAAdvert() throws ServiceLocationException
	{
		// check to make sure there is enough data
		if (_messageBytes.length-_currentPosition < 6)
			throw new ServiceLocationException(ServiceLocationException.PARSE_ERROR);
			
		//Error Code
		_errorCode = ((_messageBytes[_currentPosition++] & 0xff) << 8) | 
									(_messageBytes[_currentPosition++] & 0xff);
		
		//Boot Stamp
		_daTimestamp = ((_messageBytes[_currentPosition++] & 0xff) << 24 ) |
									((_messageBytes[_currentPosition++] & 0xff) << 16) |
									((_messageBytes[_currentPosition++] & 0xff) << 8) |
									(_messageBytes[_currentPosition++] & 0xff);

		//URL
		_URL = readUTF();
		
		//Scope List
		_scopeList = readUTF();

		//Attr List
		_attributeList = readUTF();
		
		//SPI
		_SPI = readUTF();
		
		//Authencation Block Vector
		readAuthenticationBlockVector();
	}
	
    /**
    *	Build a DataRqst Message
    */
    public static SLPMessage DataRqst( 
        							int xid, 
        							String languageTag,
        							AcceptID acceptId)
    {		
		SLPMessage msgToReturn = SLPMessage.getEmptyMessage();
		try
		{
			msgToReturn.buildDataRqst(xid, languageTag, acceptId);
		}
		catch( ServiceLocationException sle ) 
		{ msgToReturn = null; } //msg construction failed, returning null
		
		return msgToReturn;
	}


	/**
	 * Writes the header and then the AcceptID body, under the same overflow handling as the other
	 * builders.
	 */
	protected final void buildDataRqst(int xid, String languageTag, AcceptID acceptId) throws ServiceLocationException {
		synchronized (this) 
        {
			setHeader(DataRqst, false, false, xid, languageTag);
			try
            	{
				_acceptId = acceptId;		
				writeAcceptId(_acceptId);
			} catch (ServiceLocationException slpe) {
				if (slpe.getErrorCode() == ServiceLocationException.BUFFER_OVERFLOW) {
					setOverflow();
				}
			}
		}
	}
	
	private final void parseDataRqst() throws ServiceLocationException
    {
		// This placeholder is overwritten by readFrom, which also returns the cursor position
		// after the AcceptID.
		_acceptId = new AcceptID(0L, "");
		_currentPosition = _acceptId.readFrom(_messageBytes, _currentPosition);
	}

    public static SLPMessage SAAdvert(
						int xid, 
						String languageTag,
						String URL, 
						String scopeList, 
						String attributeList, 
						Vector authenticationBlockVector)
    {
    	SLPMessage msgToReturn = SLPMessage.getEmptyMessage();
    	try
    	{
    		msgToReturn.buildSAAdvert(xid, languageTag, URL, scopeList,
    									 attributeList, authenticationBlockVector);
    	}
    	catch( ServiceLocationException sle ) 
    	{ msgToReturn = null; } //msg construction failed, returning null
    	
    	return msgToReturn;
	}


	protected final void buildSAAdvert(int xid, String languageTag,
						 	String URL, String scopeList, String attributeList,
						 	Vector authenticationBlockVector) 
	    throws ServiceLocationException
	{
		synchronized (this) 
		{
			setHeader(SAAdvert, false, false, xid, languageTag);
			try 
			{
				_URL = URL;
				_scopeList = scopeList;
				_attributeList = attributeList;
				_authenticationBlockVector = authenticationBlockVector;
				
				// The three strings are written in order before the authentication blocks,
				// matching parseSAAdvert.
				writeUTF(URL);
				writeUTF(scopeList);
				writeUTF(attributeList);
				writeAuthenticationBlockVector(authenticationBlockVector);
			} catch (ServiceLocationException slpe) {
				if (slpe.getErrorCode() == ServiceLocationException.BUFFER_OVERFLOW) {
					setOverflow();
				}
			}
		}
	}
	
	/**
	*	Called to parse a SAAdvert message
	*/
	private final void parseSAAdvert() throws ServiceLocationException {
		//URL
		_URL = readUTF();
		
		//Scope List
		_scopeList = readUTF();

		//Attribute List
		_attributeList = readUTF();
		
		//Authentication Block Vector
		readAuthenticationBlockVector();	
	}
	
    public static SLPMessage SrvAck(
						int xid, String languageTag, int errorCode)
    {
		SLPMessage msgToReturn = SLPMessage.getEmptyMessage();
		try
		{
			msgToReturn.buildSrvAck(xid, languageTag, errorCode);
		}
		catch( ServiceLocationException sle ) 
		{ msgToReturn = null; } //msg construction failed, returning null
		
		return msgToReturn;
    }


	protected final void buildSrvAck(
							int xid, String languageTag, int errorCode) 
		throws ServiceLocationException 
	{
		synchronized (this) {
			setHeader(SrvAck, false, false, xid, languageTag);
			try {
				_errorCode = errorCode;
				
				// The body is only the 2-byte error code.
				write2ByteInt(errorCode);
			} catch (ServiceLocationException slpe) {
				if (slpe.getErrorCode() == ServiceLocationException.BUFFER_OVERFLOW) {
					setOverflow();
				}
			}	
		}
	}
	
	/**
	*	Parses the error code of a SrvAck message
	*/
	private final void parseSrvAck() throws ServiceLocationException {
		// check to make sure there is enough data
		if (_messageBytes.length-_currentPosition < 2)
			throw new ServiceLocationException(ServiceLocationException.PARSE_ERROR);

		// The error code is read as a big-endian 16-bit value.
		_errorCode = ((_messageBytes[_currentPosition++] & 0xff) << 8) | 
									(_messageBytes[_currentPosition++] & 0xff);
	}

    public static SLPMessage SrvDeReg(													
							int xid, String languageTag,
							String scopeList,
							URLEntry urlEntry,
							String tagList)
    {
		SLPMessage msgToReturn = SLPMessage.getEmptyMessage();
		try
		{
			msgToReturn.buildSrvDeReg(xid, languageTag, scopeList, urlEntry, tagList);
		}
		catch( ServiceLocationException sle ) 
		{ msgToReturn = null; } //msg construction failed, returning null
		
		return msgToReturn;
    }


	protected final void buildSrvDeReg(
							int xid, String languageTag,
						 	String scopeList,
							URLEntry urlEntry,
							String tagList) 
		throws ServiceLocationException
	{
		synchronized (this) {
			setHeader(SrvDeReg, false, false, xid, languageTag);
			try 
			{
				_scopeList = scopeList;
				_urlEntry = urlEntry;
				_tagList = tagList;
				
				writeUTF(scopeList);
				// The URL entry writes itself and returns the position after it; a null entry
				// throws NullPointerException.
				_currentPosition = urlEntry.writeTo(_messageBytes, _currentPosition);
				writeUTF(tagList);
			} catch (ServiceLocationException slpe) {
				if (slpe.getErrorCode() == ServiceLocationException.BUFFER_OVERFLOW) {
					setOverflow();
				}
			}
		}
	}
	
	/**
	 * Reads the scope list, the URL entry and the tag list in the order buildSrvDeReg writes them.
	 */
	private final void parseSrvDeReg() throws ServiceLocationException {
		//Scope List
		_scopeList = readUTF();

		//URL Entry
		readURLEntry();
		
		//Tag List
		_tagList = readUTF();
	}
    
    public static SLPMessage SrvReg(												
					int xid, String languageTag,
					boolean overflow, URLEntry urlEntry, 
					String serviceType, String scopeList, String attributeList,
					Vector authenticationBlockVector)
    {
		SLPMessage msgToReturn = SLPMessage.getEmptyMessage();
		try
		{
			msgToReturn.buildSrvReg(xid, languageTag, overflow, urlEntry,
						 			serviceType, scopeList, attributeList, authenticationBlockVector);
		}
		catch( ServiceLocationException sle ) 
		{ msgToReturn = null; } //msg construction failed, returning null
		
		return msgToReturn;
    }


	protected final void buildSrvReg(							
						int xid, String languageTag,
						boolean fresh, URLEntry urlEntry, 
						String serviceType, String scopeList, String attributeList,
						Vector authenticationBlockVector) 
	    throws ServiceLocationException
	{
		synchronized (this) {
			setHeader(SrvReg, fresh, false, xid, languageTag);
			try {
				_urlEntry = urlEntry;
				_serviceType = serviceType;
				_scopeList = scopeList;
				_attributeList = attributeList;
				_authenticationBlockVector = authenticationBlockVector;
			
				// The URL entry comes before the strings, as parseSrvReg expects.
				_currentPosition = urlEntry.writeTo(_messageBytes, _currentPosition);
				writeUTF(serviceType);
				writeUTF(scopeList);
				writeUTF(attributeList);
				writeAuthenticationBlockVector(authenticationBlockVector);
			} catch (ServiceLocationException slpe) {
				if (slpe.getErrorCode() == ServiceLocationException.BUFFER_OVERFLOW) {
					setOverflow();
				}
			}
		}
	}
	
	private final void parseSrvReg() throws ServiceLocationException {
		//UrlEntry
		readURLEntry();

		//Service Type
		_serviceType = readUTF();

		//Scope List
		_scopeList = readUTF();

		//Attribute List
		_attributeList = readUTF();
		
		//Authentication Block Vector
		readAuthenticationBlockVector();
	}
		
    public static SLPMessage SrvRply(												
						int xid, String languageTag,
						int errorCode, Vector urlEntryVector)
    {
		SLPMessage msgToReturn = SLPMessage.getEmptyMessage();
		try
		{
			msgToReturn.buildSrvRply(xid, languageTag, errorCode, urlEntryVector);
		}
		catch( ServiceLocationException sle ) 
		{ msgToReturn = null; } //msg construction failed, returning null
		
		return msgToReturn;
    }


	protected final void buildSrvRply(
							int xid, String languageTag,
						 	int errorCode, Vector urlEntryVector) 
		throws ServiceLocationException
	{
		synchronized (this) {
			setHeader(SrvRply, false, false, xid, languageTag);
			try {
				_errorCode = errorCode;
				_urlEntryVector = urlEntryVector;
				
				write2ByteInt(errorCode);
				// The error code comes first, then the count and the entries.
				writeURLEntryVector(urlEntryVector);
			} catch (ServiceLocationException slpe) {
				if (slpe.getErrorCode() == ServiceLocationException.BUFFER_OVERFLOW) {
					setOverflow();
				}
			}
		}
	}
	
	/**
	 * After the error code, readURLEntryVector tags each URL with the sender's address.
	 */
	private final void parseSrvRply() throws ServiceLocationException {
		// check to make sure there is enough data
		if (_messageBytes.length-_currentPosition < 2)
			throw new ServiceLocationException(ServiceLocationException.PARSE_ERROR);

		//Error Code
		_errorCode = ((_messageBytes[_currentPosition++] & 0xff) << 8) | 
						(_messageBytes[_currentPosition++] & 0xff);
		
		//URL Entry Vector
		readURLEntryVector();
	}

    public static SLPMessage SrvRqst(												
						int xid, boolean overflow,
						String languageTag, String prList, String serviceType,
						String scopeList, String predicate, String SPI)
    {
		SLPMessage msgToReturn = SLPMessage.getEmptyMessage();
		try
		{
			msgToReturn.buildSrvRqst(xid, overflow, languageTag, prList, serviceType,
										 scopeList, predicate, SPI);
		}
		catch( ServiceLocationException sle ) 
		{ msgToReturn = null; } //msg construction failed, returning null
		
		return msgToReturn;
    }


	protected final void buildSrvRqst(							
						int xid, boolean requestMCast,
						String languageTag, String prList, String serviceType,
						String scopeList, String predicate, String SPI)		
	    throws ServiceLocationException
	{
		synchronized (this) {
			// The requestMCast argument sets flag 0x2000 in the header.
			setHeader(SrvRqst, false, requestMCast, xid, languageTag);
			try 
			{
				_prList = prList;
				_serviceType = serviceType;
				_scopeList = scopeList;
				_predicate = predicate;
				_SPI = SPI;
			
				writeUTF(prList);
				writeUTF(serviceType);
				writeUTF(scopeList);
				writeUTF(predicate);
				writeUTF(SPI);
			} catch (ServiceLocationException slpe) {
				if (slpe.getErrorCode() == ServiceLocationException.BUFFER_OVERFLOW) {
					setOverflow();
				}
			}
		}
	}
	
	/**
	 * Reads the five strings in the order buildSrvRqst writes them.
	 */
	private final void parseSrvRqst() throws ServiceLocationException {
		//PR List
		_prList = readUTF();
		
		//Service Type
		_serviceType = readUTF();

		//Scope List
		_scopeList = readUTF();

		//Predicate
		_predicate = readUTF();
		
		//SPI
		_SPI = readUTF();
	}

    public static SLPMessage SrvTypeRply(	
							int xid, String languageTag,
							int errorCode, String serviceTypeList)
   	{
		SLPMessage msgToReturn = SLPMessage.getEmptyMessage();
		try
		{
			msgToReturn.buildSrvTypeRply(xid, languageTag, errorCode, serviceTypeList);
		}
		catch( ServiceLocationException sle ) 
		{ msgToReturn = null; } //msg construction failed, returning null
		
		return msgToReturn;
    }


	protected final void buildSrvTypeRply(
						int xid, String languageTag,
						int errorCode, String serviceTypeList) 
		throws ServiceLocationException
	{
		synchronized (this) {
			setHeader(SrvTypeRply, false, false, xid, languageTag);
			try 
			{
				_errorCode = errorCode;
				_serviceTypeList = serviceTypeList;
				
				write2ByteInt(errorCode);
				// The service type list follows the 2-byte error code.
				writeUTF(serviceTypeList);
			} catch (ServiceLocationException slpe) {
				if (slpe.getErrorCode() == ServiceLocationException.BUFFER_OVERFLOW) {
					setOverflow();
				}
			}	
		}
	}
	
	/**
	 * Two bytes are needed for the error code before the list.
	 */
	private final void parseSrvTypeRply() throws ServiceLocationException {
		// check to make sure there is enough data
		if (_messageBytes.length-_currentPosition < 2)
			throw new ServiceLocationException(ServiceLocationException.PARSE_ERROR);
		
		//Error Code
		_errorCode = ((_messageBytes[_currentPosition++] & 0xff) << 8) | 
									(_messageBytes[_currentPosition++] & 0xff);
		
		//Service Type List
		_serviceTypeList = readUTF();
	}

    public static SLPMessage SrvTypeRqst(							
						int xid, String languageTag, boolean requestMCast,
						String prList, String namingAuthority, String scopeList)
    {
		SLPMessage msgToReturn = SLPMessage.getEmptyMessage();
		try
		{
			msgToReturn.buildSrvTypeRqst(xid, languageTag, requestMCast, prList,
											 namingAuthority, scopeList);
		}
		catch( ServiceLocationException sle ) 
		{ msgToReturn = null; } //msg construction failed, returning null
		
		return msgToReturn;
    }


	protected final void buildSrvTypeRqst(
						int xid, String languageTag, boolean requestMCast,
						String prList, String namingAuthority, String scopeList)		
		throws ServiceLocationException
	{
		synchronized (this) {
			setHeader(SrvTypeRqst, false, requestMCast, xid, languageTag);
			try 
			{
				_prList = prList;
				_namingAuthority = namingAuthority;
				_scopeList = scopeList;
			
				// The three strings are written in order, as parseSrvTypeRqst reads them.
				writeUTF(prList);
				writeUTF(namingAuthority);
				writeUTF(scopeList);
			} catch (ServiceLocationException slpe) {
				if (slpe.getErrorCode() == ServiceLocationException.BUFFER_OVERFLOW) {
					setOverflow();
				}
			}
		}
	}
	
	private final void parseSrvTypeRqst() throws ServiceLocationException {
		//PR List
		_prList = readUTF();
		
		//Name Authority
		_namingAuthority = readUTF();

		//Scope List
		_scopeList = readUTF();
	}
	
	/**
	*	Initializes the fields to their default values.
	*/
	private final void initDefaults()
    	{
		// These defaults hold until the first cleanMsg, which then sets _errorCode to 0.
		_version = SLPConfig.VERSION;
		
		_parsing = false;
		_modifying = true;
		_inUse = false;
		
		// -1 means no error code yet, which is different from the 0 that cleanMsg sets.
		_errorCode = -1;
		_daTimestamp = -1;
		
		id = 0;
    	}
	
	/**
	 * Construction also refreshes the static _MTU, so every new message reads the current
	 * configuration.
	 */
	protected SLPMessage() 
	{
		initDefaults();
    	
    	try 
        {
    		_slpConfig = SLPConfig.getSLPConfig();
    		// _MTU is static, so this value is shared by every SLPMessage; if the configuration
    		// cannot be read, the catch sets it to 1400.
    		_MTU = _slpConfig.getMTU();
    	}
		catch( ServiceLocationException slpe ) 
		{ _MTU = SLPConfig.DEFAULT_MTU; }
    
    	// The cursor starts at the header start.
    	_currentPosition = 0;
    }

}
