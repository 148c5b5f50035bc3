/*
 * Receives SLP messages in an endless loop on its own thread. Each message is wrapped in the
 * handler supplied by the message listener and run on a pool of 10 to 20 threads. The socket is
 * requested from the listener on every pass, and after a SocketException the next pass asks it for
 * a new one.
 */
package edu.cyverix.net.slp;

import java.io.InterruptedIOException;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * this class is a listener for UDP messages.
 * Creating an object starts a thread that receives messages on the
 * socket supplied by the SLPMessageListener and runs the handler
 * the listener returns for each message in a thread pool.
 */
class UDPListener{


  // thread pool which runs the message handlers
  private ThreadPool _threadPool;
  private SLPMessageListener _msgListener;


  /**
   * The listener keeps listening for the whole life of the program.
   *
   * @throws ServiceLocationException
   */
  public UDPListener(SLPMessageListener msgListener) throws ServiceLocationException{
    _threadPool = new ThreadPool(10, 20);
    _msgListener = msgListener;
    Runnable r = new Runnable(){
      public final void run(){
        listenForUDPMessages();
      }
    };
    // The receive loop never returns, so it runs on its own thread and the constructor returns at
    // once.
    new Thread(r).start();
  }


  public void listenForUDPMessages(){
    SLPMessage msg;
    DatagramSocket ds;
    boolean recreateSocket = false;
    for(;;){
      // Obtained on each pass because the previous message has already been handed to a handler.
      msg = FixedSLPMessage.getEmptyMessage();
      try{
        ds = _msgListener.getDatagramSocket(recreateSocket);
        // Cleared only after a socket is obtained, so if getting the socket fails, later passes
        // keep asking for a new one.
        recreateSocket = false;

        msg.receiveSLPMessage(ds);

        _threadPool.execute(_msgListener.getSLPMessageHandler(msg));
      }catch(SocketException ex){
        recreateSocket = true;
        ex.printStackTrace();
      }catch(ServiceLocationException ex){
        ex.printStackTrace();
      }catch(InterruptedIOException ex){
        // socket timeout -- continue trying to receive msgs
      }
    } // end for
  }

}
