/*
 * Relays the upstream-to-client direction for one ProxyProcessor on its own thread, running a
 * Proxy over the upstream input and the client output. On an I/O error that shutdown did not
 * cause, it calls the exit listener so the processor closes the client side too. It then closes
 * both streams and the upstream socket, sets isStopping and wakes any shutdown() caller. shutdown
 * closes the upstream socket to end the read and waits for that notify, unless run has already
 * finished.
 */
package ru.selrovan.smpp.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Category;

public class SMSCReceiver extends Thread {

  private static Category logger = Category.getInstance(SMSCReceiver.class);

  Socket sock;
  Socket smscSock;
  ChildExitListener exitListener;
  int id;

  boolean isStopping = false;
  Object shutSemaphore = new Object();

  public SMSCReceiver(ChildExitListener exitListener, Socket sock, Socket smscSock, String name, int id) {
    super("<-"+name+"#"+id);
    this.sock = sock;
    this.smscSock = smscSock;
    this.exitListener = exitListener;
    this.id = id;
  }

  public void shutdown() {
    logger.info("Shutdown receiver");
    synchronized (shutSemaphore) {
      if (!isStopping) {
	isStopping = true;
	if (smscSock != null) {
	  try {
	    smscSock.close();
	  } catch (IOException ex) {
	    logger.error("Could not close smsc socket",ex);
	  }
	}
	try {
	  // Releases the lock until run notifies at its end.
	  shutSemaphore.wait();
	} catch (InterruptedException ex) {
	  logger.error("",ex);
	}
      }
    }
    logger.info("Done receiver");
  }

  public void run() {
    InputStream is = null;
    OutputStream os = null;
    try {
      is = smscSock.getInputStream();
      os = sock.getOutputStream();
      Proxy proxy = new Proxy(is, os);
      proxy.run();
    } catch (IOException ex) {
      // The lock keeps this check from interleaving with shutdown() setting isStopping, so a
      // requested stop is never reported as a failure.
      synchronized (shutSemaphore) {
	if (!isStopping) {
	  logger.error("I/O error processing sme <- smsc",ex);
	  exitListener.childExiting(this);
	}
      }
    } finally {
      if (is != null) {
	try {
	  is.close();
	  is = null;
	} catch (IOException ex) {
	  logger.error("Could not close stream",ex);
	}
      }
      if (os != null) {
	try {
	  os.close();
	  os = null;
	} catch (IOException ex) {
	  logger.error("Could not close stream",ex);
	}
      }
	if (smscSock != null) {
	try {
	  smscSock.close();
	  os = null;
	} catch (IOException ex) {
	  logger.error("Could not close smsc socket",ex);
	}
      }
    }
    logger.info("Terminated receiver");
    // Setting the flag here makes any later shutdown() return at once instead of waiting for a
    // notify that has already happened.
    synchronized (shutSemaphore) {
      isStopping = true;
      shutSemaphore.notifyAll();
    }
  }
}
