/*
 * Holds what is known about one directory agent: its address, URL, stateless boot timestamp,
 * scopes, attributes, SPI and authentication blocks, plus a measured response time. The
 * constructor parses the scope string into a ScopeList and the attribute string into a Vector,
 * from which the mesh-enhanced flag is derived. Equality depends only on the DA address.
 */
package edu.cyverix.net.slp;

import java.net.InetAddress;
import java.util.Vector;

/**
  DAInfo is a class that contains DA information 
*/

class DAInfo {
    
    public long getResponseTime() {
	return _responseTime;
    }
    
    public void setResponseTime(long responseTime) {
	// Zero or negative values are stored as Long.MAX_VALUE, the same value a new DAInfo starts
	// with, so setResponseTime(0) puts the time back to its initial value.
	if (responseTime > 0) _responseTime = responseTime;
	else _responseTime = Long.MAX_VALUE;
    }
    
    /**
     * Indicates if the DA is mesh-enhanced
     */
    public boolean isMeshEnhanced() {
	return _isMeshEnhanced;
    }
    
    /**
     * Return the DA's IP address
     */
    public InetAddress getDAAddress() {
	return _daAddress;
    }
    
    /**
     * Returns true if the DA shares scopes with the given list
     */
    public boolean shareScopes(ScopeList scopeList) {
	return _scopeList.shareScopes(scopeList);
    }
    
    /**
     * Returns the scope list of the DA
     */
    public ScopeList getScopeList() {
	return _scopeList;
    }
    
    /**
     * This method returns the DA stateless boot timestamp.
     */
    public synchronized long getBootStatelessTimestamp() {
	return _bootStatelessTimestamp;
    }
    
    /**
     * This method sets the DA stateless boot timestamp.
     */
    public synchronized void setBootStatelessTimestamp(long bootStatelessTimestamp) {
	// The timestamp only rises, except that 0 is always accepted: with 500 stored, 300 is ignored,
	// 0 replaces it, and after that 300 would be accepted.
	if (bootStatelessTimestamp == 0 || bootStatelessTimestamp > _bootStatelessTimestamp) _bootStatelessTimestamp = bootStatelessTimestamp;
    }
    
    public String toString() {
	return _daAddress.getHostAddress();
    }
    
    /**
     * Returns true if the DA address is the same
     */
    public boolean equals(Object object) {
	// A DAInfo matches on address alone, and a bare InetAddress argument is compared with the
	// address directly.
	boolean result = false;
	if (object instanceof DAInfo) {
	    if ( _daAddress.equals(((DAInfo)object)._daAddress)) result = true;
	}
	else if ( object instanceof InetAddress)
	    if (_daAddress.equals(object)) result = true;
	
	return result;
    }
    
    public DAInfo(InetAddress daAddress,String daURL,long daBootStatelessTimestamp,String daScopeList,String daAttributes,String daSPI,Vector daAuthBlockVector) throws ServiceLocationException {
	_URL = daURL;
	_daAddress = daAddress;
	_bootStatelessTimestamp = daBootStatelessTimestamp;
	_attributes = daAttributes;
	_attributesVector = new SLPAttributeParser(_attributes).getServiceLocationAttributes();
	_scopeListString = daScopeList;
	_scopeList = new ScopeList(_scopeListString);
	// The flag depends on ServiceLocationAttribute equality matching a tag-only attribute named
	// mesh-enhanced in the parsed list.
	_isMeshEnhanced = _attributesVector.contains(new ServiceLocationAttribute("mesh-enhanced",null));
	_SPI = daSPI;
	_authenticationBlockVector = daAuthBlockVector;
	_responseTime = Long.MAX_VALUE;
    }
    
    private String _URL;
    private InetAddress _daAddress;
    private long _bootStatelessTimestamp;
    // The original string is kept
    private String _scopeListString;
    // But we require similar codification to sort it out
    private ScopeList _scopeList;
    private String _attributes;
    // We may require to use it, not the string from external source
    private Vector _attributesVector;
    private String _SPI;
    private Vector _authenticationBlockVector;
    // On parsing one of its attributes we knwo if it is a mesh-enhanced DA
    private boolean _isMeshEnhanced;
    // Response Time discovered
    private long _responseTime;
}
