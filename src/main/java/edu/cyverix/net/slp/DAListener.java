/*
 * Declares the three callbacks an object implements to hear about a directory agent being found,
 * announcing shutdown or rebooting, each given the DA's address.
 */
package edu.cyverix.net.slp;

import java.net.InetAddress;

public interface DAListener {
    /*
      This method is called when a new DA is found on the local network (from either active or
      passive discovery)
    */
    void newDAFound(InetAddress da); 
    
    /*
      This method is called when a DA announces that it is going down
    */
    void DAGoingDown(InetAddress da); 
    
    /*
      This method is called when a DA has rebooted
    */
    void DAReboot(InetAddress dar);
}
