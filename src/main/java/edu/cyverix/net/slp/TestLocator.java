/*
 * Takes one service type from the command line, sets the SLP port default, and prints the port,
 * the configured DA addresses, the service type and the scope. It then starts a lookup and prints
 * each result together with the seconds elapsed since the lookup returned. A wrong argument count
 * prints usage and exits, and any exception is printed as a stack trace.
 */
package edu.cyverix.net.slp;

import edu.cyverix.net.slp.util.ServiceLocator;

import java.util.Enumeration;

/**
 * Command line tool that looks up the services of a given type and prints them.
 */
public class TestLocator {


  public static void main(String[] args) {
    long stime, etime;
    float total;

    
    // Exactly one argument is required, and the exit status is zero even when it is missing.
    if (args.length != 1){
      System.out.println("\nUsage: TestLocator serviceType\n");
      System.exit(0);
    }
    
    try {
      String serviceType = args[0];

      {
        String port = "4747";
        // Stored before the configuration is read below, which happens on the next getSLPConfig
        // call.
        SLPConfig.setDefault("net.slp.port", port);

        StringBuffer out = new StringBuffer();
        out.append("\n");
        out.append("SLP Port Number: "+port).append("\n");

        // list the DA addresses
        StringVector da = SLPConfig.getSLPConfig().getDAAddresses();
        if(da.getNumberOfElements() != 0){
          out.append("DA Addresses: ").append("\n");
          for (int i = 0, len = da.getNumberOfElements(); i < len; i++){
            out.append("("+(i+1)+") = "+da.getElementAt(i)).append("\n");
          }
          out.append("\n");
        } else {
          out.append("No DA addresses found."+"\n");
        }

        out.append("Service Type:  "+serviceType).append("\n");
        out.append("Scope:         "+SLPConfig.getSLPConfig().getScopeString()).append("\n");
        out.append("\n");

        System.out.println(out.toString());
      }


      // The lookup starts here, and the timer starts only after this call returns, so the elapsed
      // times shown do not include time spent inside it.
      Enumeration enmr =  ServiceLocator.getListOfServices(serviceType);

      // capture the time right after the search was started
      stime = System.currentTimeMillis();
      if (enmr.hasMoreElements()){
        while(enmr.hasMoreElements()){
          Object o = enmr.nextElement();
          if(o != null){
            StringBuffer b = new StringBuffer();
            etime = System.currentTimeMillis();
            // Converts milliseconds to seconds as a float: 2350 ms gives 2.35.
            total = (float)(etime - stime)/1000;

            b.append("\n--- NEW SERVICE FOUND in ");
            b.append(total).append(" seconds (aprox) ----------\n");
            b.append(o);
            b.append("---------------------------------------------------------\n");
            System.out.println(b.toString());
          } else {
            System.out.println("nextElement returned null.");
          }
        }
      } else {
        System.out.println( "\n\nNo services were found.");
      }
      // Ends the JVM after the results are printed, even if non-daemon threads are still running.
      System.exit(0);
    }catch (Exception ex){
      ex.printStackTrace();
    }
  }
}
