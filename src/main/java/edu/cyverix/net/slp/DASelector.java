/*
 * Hands out, one per call, the DAs from an enumeration that cover scopes still needed, removing
 * each chosen DA's shared scopes from the remaining list that getUncoveredScopes reports.
 */
package edu.cyverix.net.slp;

/**
 * DASelector determines the DA to contact based on the scopes we want to search or register.
 */

class DASelector {
    /**
     * This method returns the next DA that should be tried to collect information
     */
    synchronized public DAInfo getNextDA() {
	DAInfo daInfo=null;
	boolean foundDA=false;
	
	while (foundDA==false && _daInfoEnumeration.hasMoreElements()) {
	    daInfo=(DAInfo)_daInfoEnumeration.nextElement();

	    SLPLogger.log("DA info:  "+daInfo.getDAAddress().getHostAddress()+", scopes: "+daInfo.getScopeList().toString());	    
	    ScopeList daScopeList = daInfo.getScopeList();
	    // Example: with a, b, c remaining, a DA with b, x is returned and leaves a, c; a later DA
	    // with only b is skipped.
	    ScopeList shareScopes=_scopeList.intersect(daScopeList);
	    if (shareScopes.toString().equals(DASelector.EMPTY_STRING)) {
		foundDA=false;
	    } else {
		_scopeList=_scopeList.subtract(shareScopes);
		foundDA=true;
	    }
	}
	// Needed because daInfo still holds the last DA examined even when it shared no scope.
	if (foundDA==false) daInfo=null;
	
	return daInfo;
    }
    
    
    /**
     * This method returns the uncovered scopes left after making enumerating all
     * the available DAs.
     */
    synchronized public ScopeList getUncoveredScopes() {
	return _scopeList;
    }
    
    
    public DASelector(ServiceLocationEnumeration daEnumeration,ScopeList scopeList) {
	_daInfoEnumeration=daEnumeration;
	_scopeList=scopeList;
    }
    
    private ServiceLocationEnumeration _daInfoEnumeration; // Set of available DAs
    private ScopeList _scopeList; // Scopes to make searching or registering
    
    private static final String EMPTY_STRING = "";
}
