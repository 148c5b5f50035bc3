/*
 * Builds a comma-separated list of responder host addresses, keeping a Vector of the addresses to
 * skip repeats and a flag that is set on each new addition. toString returns the list and clears
 * the flag, so isThereNewPR tells whether any address was added since the last toString.
 */
package edu.cyverix.net.slp;

import java.net.InetAddress;
import java.util.Vector;

/**
 * There is no (automatic) updating of the PRList at periodic intervals. The
 * same object is used until the potential responders have been "contacted".
 * Then, the PRList is updated accordingly.
 * Because the methods are "synchronized", a PRList object must be
 * sent to one thread/unicast destination a time.
 *
 *  isThereNewPR returns true when new items has been added since the last
 * call to toString method  
 */
class PRList {

  private StringBuffer _prList;
    private boolean _first;
    private /* InetAddress */ Vector _previousResponders;
    private boolean _newPR;
 

  public synchronized boolean addResponder(InetAddress addr) {
      boolean addedPreviousResponder = false;
      // An address already present is ignored and false is returned. Otherwise a comma goes before
      // every address except the first, so adding A, then B, then A again gives "A,B".
      if (_previousResponders.contains(addr)==false) {
	  _previousResponders.addElement(addr);
	  if (!_first)
	      _prList.append(',');
	  else
	      _first = false;
	  _prList.append(addr.getHostAddress());
	  addedPreviousResponder = true;
	  _newPR = true;
      }
      return addedPreviousResponder;
  }
    

    public synchronized boolean isThereNewPR() {
	return _newPR;
    }

    
  public synchronized String toString() {
      // Clearing the flag is a side effect, so calling toString just to log the list also resets
      // isThereNewPR.
      _newPR = false;
      return _prList.toString();
  }
  

    public PRList() {
         _prList = new StringBuffer();
	 _first = true;
	 _previousResponders = new /* InetAddress */ Vector();
      _newPR = false;
    }

}
