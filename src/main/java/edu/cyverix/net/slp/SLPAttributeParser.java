/*
 * Turns an SLP attribute-list string into a Vector of ServiceLocationAttribute objects by scanning
 * a character array with a cursor. The fields attrchars and _count are shared by all parse
 * methods: each method reads from _count, moves it past what it consumed, and leaves it on the
 * first character that the caller must check next. Attributes are separated by commas. A
 * parenthesised "(tag=v1,v2)" gets a Vector of values, and a bare tag gets null. Each value
 * becomes a byte array, Integer, Boolean or String.
 */
package edu.cyverix.net.slp;

import java.util.Vector;

/**
 *  <p>	The Attribute parser is primary a SLP interface specification compliant parser.
 *		It is capable of creating a Vector of Attributes from a string according to the SLP specification.
 */

public class SLPAttributeParser {
/** The string presentation of the attribute list currently in use. */
	private String _attributeList;
/** The vector of attributes currently in use. */
	private Vector _attributes;
/** The currently position within the array attrchars */
	private int _count;
/** The currently processed attribute list as a character array. */
	private char[] attrchars;
	
// Internal methods
/**
 *  <p>	Skips over any spaces in the character array that is being processed.
 */
	private final void cleanSpaces(){
		// Only the plain space character is skipped, not tabs. The loop stops at the first other
		// character or at the end.
		while (_count < attrchars.length) {
			if (attrchars[_count] == ' ')
			_count++;
			else break;
		}
	}
/**
 *  <p>	Parse a string representing the service location attributes and return a vector of
 *		attributes.
 *  <p>	When a ServiceLocationException is thrown and caught, the SLPAttributeParser clears
 *		its state before rethrowing it.
 *	@param alist a string representation of the attributes as defined by the SLP interfacing specification
 *	@throws ServiceLocationException if the string does not parse properly throw an invalid format exception
 *	@return the Vector of ServiceLocationAttributes.
 */
	synchronized public Vector getServiceLocationAttributes(String alist) throws ServiceLocationException {
		_attributeList = alist;
		_attributes = new Vector();
		// The cursor and array are replaced on each call, so a later call discards any earlier
		// parse.
		attrchars = alist.toCharArray();
		_count = 0;
		cleanSpaces();
		try{
			parseAttributeList();
		}catch(ServiceLocationException e){
			// State is cleared so that the no-argument getter returns null after a failure, not a
			// partly filled list.
			_attributeList = null;
			_attributes = null;
			attrchars = null;
			_count = 0;
			throw e;
		}
		return _attributes;
	}
/**
 *  <p>	Return a vector of ServiceLocationAttributes that was previously created by the parser.
 *	@return a previously created vector of ServiceLocationAttributes
 */
	synchronized public Vector getServiceLocationAttributes() {
		// This is null until a parse succeeds, and null again after a failed parse.
		return _attributes;
	}
/**
 *  <p>	Parse the string representing the attributelist that is being processed.
 *	@throws ServiceLocationException if the string does not parse properly throw an invalid format exception
 */
	private final void parseAttributeList() throws ServiceLocationException {
		parseAttribute();
		// After each attribute the cursor must sit on a comma or at the end. For example, "(x=1)y"
		// stops at 'y' and fails with code 2.
		while (_count < attrchars.length) {
			if (attrchars[_count] != ',')
				throw new ServiceLocationException(ServiceLocationException.PARSE_ERROR);
			_count++;
			// Spaces must be skipped here so that '(' is seen in ", (x=1)". Tags are trimmed
			// anyway, but this check is not.
			cleanSpaces();
			parseAttribute();
		}
	}
/**
 *  <p>	Parse a (partial) portion of the character array string representing the attribute that is
 *		being processed, add a ServiceLocationAttribute to the attributes vector. 
 *	@throws ServiceLocationException if the string does not parse properly throw an invalid format exception
 */
	private final void parseAttribute() throws ServiceLocationException {
		Object attrval = null;
		// At the end of input nothing is added and no error is raised. So "" gives an empty
		// Vector, and "a," gives just the attribute a.
		if (_count < attrchars.length) {
			if (attrchars[_count] == '(') {
				_count++;	// Skip the (
				String attrtag = parseAttrTag();
				// Input such as "(x" runs out before '=' and is rejected.
				if (_count >= attrchars.length || attrchars[_count] != '=') //should be a =
					throw new ServiceLocationException(ServiceLocationException.PARSE_ERROR);
				_count++;
				Vector vect = new Vector();
				// The value list stops at the first character that is neither part of a value nor
				// a comma, and that character must be ')'.
				parseAttrValList(vect);
				if (_count >= attrchars.length)
					throw new ServiceLocationException(ServiceLocationException.PARSE_ERROR);
				if (attrchars[_count] == ')') { //should be a )
					_count++;
					_attributes.addElement(new ServiceLocationAttribute(attrtag,vect));
				} else throw new ServiceLocationException(ServiceLocationException.PARSE_ERROR);
			} else {
				// A bare tag stops at the first unsafe character. In "a=1" the '=' is left for
				// parseAttributeList, which rejects it.
				String attrtag = parseAttrTag();
				_attributes.addElement(new ServiceLocationAttribute(attrtag,null));
			}
		}
	}
/**
 *  <p>	Parse a (partial) portion of the character array string representing the attribute tag
 *		that is being processed. 
 *	@return the string representation of the Attribute tag.
 */
	private final String parseAttrTag() {
		StringBuffer attrtag = new StringBuffer();
		while (_count < attrchars.length) {
			// A backslash followed by a reserved character adds that character literally, so "\,"
			// adds ','. isEscapeVal guarantees that _count + 1 is in range.
			if (isEscapeVal() && isReserved(attrchars[_count + 1])) {
				_count++;
				attrtag.append(attrchars[_count++]);
			} else if (isSafeTag(attrchars[_count])) {
				attrtag.append(attrchars[_count++]);
			} else break;
		}
		// Trimming lets "( x =1)" give the tag "x", since spaces are safe tag characters.
		return attrtag.toString().trim();
	}
/**
 *  <p>	Parse a (partial) portion of the character array string representing the values of the
 *		attribute that is being processed, add a values to the vector. 
 *	@param attrvect pass in a Vector that will contain the values of the attribute
 */
	private final void parseAttrValList(Vector attrvect) {
		// At least one element is always added. "(x=)" adds the empty String "", because
		// Integer("") fails and "" is neither true nor false.
		attrvect.addElement(parseAttrVal());
		while ((_count < attrchars.length) && (attrchars[_count] == ',')) {
			_count++;
			attrvect.addElement(parseAttrVal());
		}
	}
/**
 *  <p>	Parse a (partial) portion of the character array string representing the value of the
 *		attribute that is being processed, as an opaque value, an Integer, a Boolean or a String.
 *	@return the object represented by the processed attribute value.
 */
	private final Object parseAttrVal() {
		Object result = null;
		if (_count < attrchars.length) {
			if (isEscapeVal() && (attrchars[_count + 1] == '\u00ff')) {
				_count += 2;
				result = parseOpaque();
			} else {
				String tkn = parseToken();
				try {
					// The token is not trimmed, so "42" becomes Integer 42 but " 42" stays a
					// String. A token too large for an int also stays a String.
					result = new Integer(tkn);
				} catch (NumberFormatException npe) {
					if (tkn.equalsIgnoreCase("true")) {
						result = Boolean.TRUE;
					} else if (tkn.equalsIgnoreCase("false")) {
						result = Boolean.FALSE;
					} else {
						result = tkn;
					}
				}
			}
		}
		return result;
	}
/**
 *  <p>	Parse a sequence of escaped characters as an opaque value, taking the character
 *		after each escape as one byte.
 *	@return the bytes of the opaque value
 */
	private final byte[] parseOpaque() {
		int begin_ix = _count;
		// Consumes every consecutive backslash pair; each pair yields one byte.
		while (isEscapeVal()) {
			_count += 2;
		}
		// The difference is always even because the cursor moves in steps of two.
		byte[] resultarray = new byte[(_count - begin_ix) / 2];
		int rix = 0;
		for (int ix = begin_ix; ix < _count; ix += 2) {
			System.out.print(" " + attrchars[ix + 1] + " ");
			resultarray[rix++] = (byte)(attrchars[ix + 1] & 0x0FF);
		}
		return resultarray;
	}
/**
 *  <p>	Parse a (partial) string representing a token.
 *	@return the token that was processed
 */
	private final String parseToken() {
		StringBuffer tkn = new StringBuffer();
		while (_count < attrchars.length) {
			// An escaped reserved character is taken literally. An unescaped reserved character,
			// including a backslash before a non-reserved character, ends the token.
			if (isEscapeVal() && isReserved(attrchars[_count + 1])) {
				tkn.append(attrchars[_count + 1]);
				_count += 2;
				continue;
			}
			if (isReserved(attrchars[_count])) break;
			tkn.append(attrchars[_count]);
			_count++;
		}
		return tkn.toString();
	}
  
/**
 *  <p>	Check if the character that is being processed is a safe character for an attribute tag.
 *	@return if the character is a safe character for an attribute tag
 */
public static boolean isSafeTag(char ch) {
	boolean result = false;
	// Tag characters exclude '*' as well as reserved and bad-tag characters.
	if (!isReserved(ch) && !isBadTag(ch) && (ch != '*')) {
						result = true;
	}
	return result;
}
/**
 *  <p>	Check if the character that is being processed is a reserved character for a attribute.
 *	@return if the character is a reserved character for an attribute
 */
public static boolean isReserved(char ch) {
	// Character.isISOControl also covers the ranges 0–31 and 127–159.
	if ((ch == '(') || (ch == ')') || (ch == ',') || (ch == '\\') ||
		(ch == '!') || (ch == '<') || (ch == '=') || (ch == '>') || (ch == '~') ||
		(Character.isISOControl(ch))) return true;
	return false;
}
/**
 *  <p>	Check if the character string is an escape value, ie \.
 *	@return if the character is an escape value
 */
	private final boolean isEscapeVal() {
		// At least two characters must remain, so callers may read attrchars[_count + 1].
		if (((attrchars.length - _count) >= 2) && (attrchars[_count] == '\\'))
		return true;
	   else return false;
	}
/**
 *  <p>	Check if the character that is being processed is a safe character for an attribute value.
 *	@return if the character is a safe character for an attribute value.
 */
	private final boolean isSafeVal(char ch) {
		return !isReserved(ch);
	}
/**
 *  <p>	Check if the character that is being processed is a bad attribute character.
 *	@return if the character is a bad character for an attribute tag
 */
	private final static boolean isBadTag(char ch) {
		// Carriage return, line feed and tab are already ISO controls. Among these, only '_' adds
		// a new restriction.
		if ((ch == '\r') || (ch == '\n') || (ch == '\t') || (ch == '_') )
			return true;
		 else return false;
	}
/**
 *  <p>	Construct a new SLPAttributeParser.
 */
	public SLPAttributeParser(String alist) throws ServiceLocationException {
		// Sets up the same state as the parsing method, but does not clear it on failure; the
		// exception simply leaves the constructor.
		_attributeList = alist;
		_attributes = new Vector();
		attrchars = alist.toCharArray();
		_count = 0;
		cleanSpaces();
		parseAttributeList();
	}
/**
 *  <p>	Construct a new SLPAttributeParser.
 */
	public SLPAttributeParser() {
	}
}
