package edu.cyverix.net.slp;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Vector;

class VariableSizeSLPMessage extends SLPMessage
{
	// factory method signatures
	/**********************************************************************
	 *	Gets an empty SLPMessage whose buffer holds the given number of
	 *	bytes (the sign of the size is ignored)
	 *
	 *	@return 		An SLPMessage object
	 *
	 **********************************************************************/
	public static SLPMessage getEmptyMessage(int size) {
		SLPMessage msg = new VariableSizeSLPMessage();
		msg._bufferLength = (size < 0)? -size : size ;
		msg._messageBytes = new byte[msg._bufferLength];
		return msg;
	}

	/**********************************************************************
	 *	Gets an empty SLPMessage whose buffer is the size of the MTU
	 *
	 *	@return 		An SLPMessage object
	 *
	 **********************************************************************/
	public static SLPMessage getEmptyMessage(){
		SLPMessage msg = new VariableSizeSLPMessage();
		msg._bufferLength = _MTU;
		msg._messageBytes = new byte[msg._bufferLength];
		
		return msg;
	}


	// SLP message receiving
	/**********************************************************************
	  *	Receives an SLP message from a socket.  If the message does not
	  *	fit into the message buffer, the buffer is enlarged to the
	  *	message length given in the header.
	  *
	  *	@param sock 	SLP socket that is being read.
	  *
	  *************************************************************/
	public synchronized void receiveSLPMessage(Socket sock) throws ServiceLocationException {
		
		cleanMsg();
		int bytesRead;
		int bytesTotal;
		try	{
			_address = sock.getInetAddress();
			_port = sock.getPort();
			InputStream ins = sock.getInputStream();
			bytesRead = ins.read(_messageBytes, 0, 5);
			bytesTotal = bytesRead;
			while ((bytesRead != -1) && (bytesTotal < 5)) {
				bytesRead = ins.read(_messageBytes, bytesTotal, 5-bytesTotal);
				if (bytesRead > 0)
					bytesTotal += bytesRead;
			}
			// the stream ended before the whole header arrived
			if (bytesTotal < 5)
				throw new ServiceLocationException(ServiceLocationException.NETWORK_ERROR);
			// 24-bit message length from bytes 2..4 of the header
			int messageLength = ((0xFF & _messageBytes[2]) << 16) |
								((0xFF & _messageBytes[3]) << 8) |
								((0xFF & _messageBytes[4]));
			if (messageLength > _messageBytes.length) {
				// keep the header bytes already read
				byte[] grown = new byte[messageLength];
				System.arraycopy(_messageBytes, 0, grown, 0, Math.max(bytesTotal, 0));
				_messageBytes = grown;
			}

			while ((bytesRead != -1) && (bytesTotal < messageLength)) {
				bytesRead = ins.read(_messageBytes, bytesTotal, messageLength - bytesTotal);
				if (bytesRead > 0)
					bytesTotal += bytesRead;
			}
			// the stream ended before the whole message arrived
			if (bytesTotal < messageLength)
				throw new ServiceLocationException(ServiceLocationException.NETWORK_ERROR);
		}
		catch (IOException ioe) {
			// network error
			throw new ServiceLocationException(ServiceLocationException.NETWORK_ERROR);
		}
	}

	/**********************************************************************
	  *	Receive a variable sized SLP message off of a socket
	  *
	  *	@param sock		SLP socket that is being read.
	  *
	  *	@return SLPMessage		The created SLPMessage object
	  *
	  *************************************************************/
	public static SLPMessage receiveVariableSizeSLPMessage(Socket sock) throws ServiceLocationException {
		int messageLength;
		SLPMessage msg = null;
		
		try	{
			InputStream ins = sock.getInputStream();
			byte[] buf = new byte[5];
			int bytesRead = ins.read(buf, 0, buf.length);
			int bytesTotal = bytesRead;
			while ((bytesRead != -1) && (bytesTotal < buf.length)) {
				bytesRead = ins.read(buf, bytesTotal, buf.length - bytesTotal);
				if (bytesRead > 0)
					bytesTotal += bytesRead;
			}
			messageLength = ((0xFF & buf[2]) << 16) |
							((0xFF & buf[3]) << 8) |
							((0xFF & buf[4]));
			// messages of 14 bytes or less are rejected
			if (messageLength > SLP_HEADER_LENGTH) {
				msg = getEmptyMessage(messageLength);
				msg._address = sock.getInetAddress();
				msg._port = sock.getPort();
				System.arraycopy(buf, 0, msg._messageBytes, 0, buf.length);
			}
			else
				throw PARSE_ERROR;
			while ((bytesRead != -1) && (bytesTotal < messageLength)) {
				bytesRead = ins.read(msg._messageBytes, bytesTotal, messageLength - bytesTotal);
				if (bytesRead > 0)
					bytesTotal += bytesRead;
			}
			// the stream ended before the whole message arrived
			if (bytesTotal < messageLength)
				throw new ServiceLocationException(ServiceLocationException.NETWORK_ERROR);
		}
		catch (IOException ioe) {
			// network error
			throw new ServiceLocationException(ServiceLocationException.NETWORK_ERROR);
		}

		return msg;
	}

	//	SERVICE : AGENT DISCOVERY

	/**********************************************************************
	  *	Builds a DA Advertisement, doubling the buffer until it fits.
	  *
	  *	@return 		The message, or null if it could not be built
	  *
	  *************************************************************/
	public static SLPMessage DAAdvert(int xid, String language, boolean fresh,
								int ec, long bootTime, String url, String scopes,
								String attributes, String spi, Vector authBlocks) {

		SLPMessage msg = getEmptyMessage();
		try	{
			msg.buildDAAdvert(xid, language, fresh, ec, bootTime, url, scopes, attributes, spi, authBlocks);

			while (msg.getOverflowFlag())	{
				msg._messageBytes = new byte[2 * msg._messageBytes.length];
				msg.buildDAAdvert(xid, language, fresh,
								  ec, bootTime, url,
								  scopes, attributes, spi, authBlocks);
			}
		}
		catch (ServiceLocationException sle) {
			msg = null;
		}

		return msg;
	}


	/**********************************************************************
	  *	Builds an SA Advertisement, doubling the buffer until it fits.
	  *
	  *	@return 		The message, or null if it could not be built
	  *
	  *************************************************************/
	public static SLPMessage SAAdvert(int xid, String url, String scopes,
								String attributes, String language,
								Vector authBlocks) {
		SLPMessage msg = getEmptyMessage();
		
		try	{
			msg.buildSAAdvert(xid, url, scopes,
								attributes, language, authBlocks);

			while (msg.getOverflowFlag())	{
				msg._messageBytes = new byte[2 * msg._messageBytes.length];
				msg.buildSAAdvert(xid, url, scopes,
									attributes, language, authBlocks);
			}
		}
		catch (ServiceLocationException sle) {
			msg = null;
		}

		return msg;
	}


	// SERVICE : SERVICE DISCOVERY

	/**********************************************************************
	  *	Builds a SrvRqst, doubling the buffer until it fits.
	  *
	  *	@return 		The message, or null if it could not be built
	  *
	  *************************************************************/
	public static SLPMessage SrvRqst(int xid, boolean multicast, String previousResponders,
		String url, String scopes, String tags, String spi, String language) {
		
		SLPMessage msg = getEmptyMessage();

		try	{
			msg.buildSrvRqst(xid, multicast, previousResponders,
							 url, scopes, tags, spi, language);
			while (msg.getOverflowFlag())	{
				msg._messageBytes = new byte[2 * msg._messageBytes.length];
				msg.buildSrvRqst(xid, multicast, previousResponders,
								 url, scopes, tags, spi, language);
			}
		}
		catch (ServiceLocationException sle) {
			msg = null;
		}

		return msg;
	}


	/**********************************************************************
	  *	Builds a SrvRply, doubling the buffer until it fits.
	  *
	  *	@param xid		transaction identifier
	  *	@param errCode	0 == success
	  *	@param urlEntries	Vector of URLEntry objects that contain srv url
	  *
	  *	@return 		The message, or null if it could not be built
	  *
	  *************************************************************/
	public static SLPMessage SrvRply(int xid, String language,
										 int errCode, Vector urlEntries) {
		
		SLPMessage msg = getEmptyMessage();

		try	{
			msg.buildSrvRply(xid, language, errCode, urlEntries);

			while (msg.getOverflowFlag())	{
				msg._messageBytes = new byte[2 * msg._messageBytes.length];
				msg.buildSrvRply(xid, language, errCode, urlEntries);
			}
		}
		catch (ServiceLocationException sle) {

			msg = null;
		}

		return msg;
	}


	/**********************************************************************
	  *	Builds a SrvReg, doubling the buffer until it fits.
	  *
	  *	@param xid		transaction identifier
	  *	@param sType	SLP service type
	  *
	  *	@return 		The message, or null if it could not be built
	  *
	  *************************************************************/
	public static SLPMessage SrvReg(int xid, String language, boolean fresh,
		URLEntry urlEntry, String sType, String scopes, String attr,
		Vector authBlocks) {
		
		SLPMessage msg = getEmptyMessage();

		try {
			msg.buildSrvReg(xid, language, fresh, urlEntry,
							sType, scopes, attr, authBlocks);
			while (msg.getOverflowFlag())	{
				msg._messageBytes = new byte[2 * msg._messageBytes.length];
				msg.buildSrvReg(xid, language, fresh, urlEntry,
								sType, scopes, attr, authBlocks);
			}
		}
		catch (ServiceLocationException sle) {

			msg = null;
		}

		return msg;
	}


	/**********************************************************************
	  *	Builds a SrvDeReg, doubling the buffer until it fits.
	  *
	  *	@param xid		transaction identifier
	  *
	  *	@return 		The message, or null if it could not be built
	  *
	  *************************************************************/
	public static SLPMessage SrvDeReg(int xid, String language, String scopes, 
							URLEntry urlEntry, String tagList) {

		SLPMessage msg = getEmptyMessage();
		
		try {
			msg.buildSrvDeReg(xid, language, scopes, urlEntry, tagList);

			while (msg.getOverflowFlag()) {
				msg._messageBytes = new byte[2 * msg._messageBytes.length];
				msg.buildSrvDeReg(xid, language, scopes, urlEntry, tagList);
			}
		}
		catch (ServiceLocationException sle) {

			msg = null;
		}

		return msg;
	}


	/**********************************************************************
	  *	Builds a SrvAck, doubling the buffer until it fits.
	  *
	  *	@param xid		transaction identifier
	  *
	  *	@return 		The message, or null if it could not be built
	  *
	  *************************************************************/
	public static SLPMessage SrvAck(int xid, String language, int errCode) {
		
		SLPMessage msg = getEmptyMessage();

		try {
			msg.buildSrvAck(xid, language, errCode);

			while (msg.getOverflowFlag()) {
				msg._messageBytes = new byte[2 * msg._messageBytes.length];
				msg.buildSrvAck(xid, language, errCode);
			}
		}
		catch (ServiceLocationException sle) {

			msg = null;
		}

		return msg;
	}


	/**********************************************************************
	  *	Builds a data request, doubling the buffer until it fits.
	  *
	  *	@param xid		transaction identifier
	  *
	  *	@return 		The message, or null if it could not be built
	  *
	  *************************************************************/
	public static SLPMessage DataRqst(int xid, String language, AcceptID acceptId) {

		SLPMessage msg = getEmptyMessage();

		try {
			msg.buildDataRqst(xid, language, acceptId);

			while (msg.getOverflowFlag()) {
				msg._messageBytes = new byte[2 * msg._messageBytes.length];
				msg.buildDataRqst(xid, language, acceptId);
			}
		}
		catch (ServiceLocationException sle) {

			msg = null;
		}

		return msg;
	}



	// ATTRIBUTE

	/**********************************************************************
	  *	Builds an AttrRqst, doubling the buffer until it fits.
	  *
	  *	@param xid		transaction identifier
	  *	@param scopes	List of scope strings that service the request
	  *	@param tags		SLP Attribute Tag List
	  *	@param spi		Security indicator
	  *
	  *	@return 		The message, or null if it could not be built
	  *
	  *************************************************************/
	public static SLPMessage AttrRqst(int xid, String previousResponders, boolean multicast, String url,
								String scopes, String tags, String spi, String language) {

		SLPMessage msg = getEmptyMessage();

		try	{
			msg.buildAttrRqst(xid, previousResponders, multicast, url, 
								scopes, tags, spi, language);
			while (msg.getOverflowFlag())	{
				msg._messageBytes = new byte[2 * msg._messageBytes.length];
				msg.buildAttrRqst(xid, previousResponders, multicast,
								  url, scopes, tags, spi, language);
			}
		}
		catch (ServiceLocationException sle) {

			msg = null;
		}

		return msg;
	}

	/**********************************************************************
	  *	Builds an AttrRply, doubling the buffer until it fits.
	  *
	  *	@param xid		transaction identifier
	  *
	  *	@return 		The message, or null if it could not be built
	  *
	  *************************************************************/
	public static SLPMessage AttrReply(int xid, String language, int errCode,
								String attributeList, Vector authBlocks) {
		SLPMessage msg = getEmptyMessage();

		try	{
			msg.buildAttrReply(xid, language, errCode, attributeList, authBlocks);
			while (msg.getOverflowFlag())	{
				msg._messageBytes = new byte[2 * msg._messageBytes.length];
				msg.buildAttrReply(xid, language, errCode, attributeList,
					authBlocks);
			}
		}
		catch (ServiceLocationException sle) {

			msg = null;
		}

		return msg;
	}


	// SERVICE TYPE

	/**********************************************************************
	  *	Builds a SrvTypeRqst, doubling the buffer until it fits.
	  *
	  *	@param xid		transaction identifier
	  *	@param scopes	List of scope strings that service the request
	  *	@param spi		Security indicator
	  *
	  *	@return 		The message, or null if it could not be built
	  *
	  *************************************************************/
	public static SLPMessage SrvTypeRqst(int xid, String previousResponders, boolean multicast,
								String namingAuthority, String scopes, String spi) {
		
		SLPMessage msg = getEmptyMessage();

		try	{
			msg.buildSrvTypeRqst(xid, previousResponders, multicast, namingAuthority,
								scopes, spi);
			while (msg.getOverflowFlag())	{
				msg._messageBytes = new byte[2 * msg._messageBytes.length];
				msg.buildSrvTypeRqst(xid, previousResponders, multicast, namingAuthority,
								scopes, spi);
			}
		}
		catch (ServiceLocationException sle) {

			msg = null;
		}

		return msg;
	}


	/**********************************************************************
	  *	Builds a SrvTypeRply, doubling the buffer until it fits.
	  *
	  *	@param xid		transaction identifier
	  *
	  *	@return 		The message, or null if it could not be built
	  *
	  *************************************************************/
	public static SLPMessage SrvTypeRply(int xid, String language,
									int errCode, String serviceTypes) {
		
		SLPMessage msg = getEmptyMessage();

		try {
			msg.buildSrvTypeRply(xid, language, errCode, serviceTypes);

			while (msg.getOverflowFlag()) {
				msg._messageBytes = new byte[2 * msg._messageBytes.length];
				msg.buildSrvTypeRply(xid, language, errCode, serviceTypes);
			}
		}
		catch (ServiceLocationException sle) {

			msg = null;
		}

		return msg;
	}

	// Instances are created through the factory methods
	protected VariableSizeSLPMessage() {}
}
