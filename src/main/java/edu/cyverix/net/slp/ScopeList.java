/*
 * An immutable list of SLP scopes parsed from a comma-separated string. Scopes keep their spelling
 * but compare ignoring case (RFC 2608 section 6.4.1); intersect and subtract return new lists.
 */
package edu.cyverix.net.slp;

import java.util.Vector;

public class ScopeList {

    /** The scopes, as Strings, in the order given. */
    private final Vector _scopes = new Vector();

    /**
     * Parses a list such as "DEFAULT,lab". An empty string gives an empty list; an empty scope or
     * one with a reserved character, ';', '*' or '+' throws PARSE_ERROR.
     */
    public ScopeList(String scopeList) throws ServiceLocationException {
        if (scopeList.trim().length() == 0)
            return;
        String[] scopes = scopeList.split(",", -1);
        for (int i = 0; i < scopes.length; i++) {
            String scope = scopes[i].trim();
            if (scope.length() == 0)
                throw new ServiceLocationException(ServiceLocationException.PARSE_ERROR);
            for (int j = 0; j < scope.length(); j++) {
                char c = scope.charAt(j);
                if (SLPAttributeParser.isReserved(c) || c == ';' || c == '*' || c == '+')
                    throw new ServiceLocationException(ServiceLocationException.PARSE_ERROR);
            }
            if (!contains(scope))
                _scopes.addElement(scope);
        }
    }

    private ScopeList() {
    }

    private boolean contains(String scope) {
        for (int i = 0; i < _scopes.size(); i++)
            if (((String) _scopes.elementAt(i)).equalsIgnoreCase(scope))
                return true;
        return false;
    }

    /** True when at least one scope is in both lists. */
    public boolean shareScopes(ScopeList other) {
        for (int i = 0; i < _scopes.size(); i++)
            if (other.contains((String) _scopes.elementAt(i)))
                return true;
        return false;
    }

    /** The scopes of this list that are also in other. */
    public ScopeList intersect(ScopeList other) {
        return select(other, true);
    }

    /** The scopes of this list that are not in other. */
    public ScopeList subtract(ScopeList other) {
        return select(other, false);
    }

    private ScopeList select(ScopeList other, boolean inOther) {
        ScopeList result = new ScopeList();
        for (int i = 0; i < _scopes.size(); i++) {
            String scope = (String) _scopes.elementAt(i);
            if (other.contains(scope) == inOther)
                result._scopes.addElement(scope);
        }
        return result;
    }

    /** A new Vector with the scopes as Strings. */
    public Vector getScopeVector() {
        return new Vector(_scopes);
    }

    /** The comma-separated list, "" when empty. */
    public String toString() {
        return String.join(",", _scopes);
    }
}
