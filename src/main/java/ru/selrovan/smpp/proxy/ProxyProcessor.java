/*
 * Relays one accepted client connection to an upstream host. run() opens the upstream socket,
 * starts an SMSCReceiver for the upstream-to-client direction, and runs a Proxy over the client
 * input and upstream output on this thread. When that direction ends, both streams are closed and
 * the receiver is shut down before this thread finishes. shutdown() and the end of run() meet on
 * shutSemaphore: shutdown closes the client socket to break the relay and waits for run's
 * notifyAll, while a run that ends by itself reports to the exit listener instead.
 */
package ru.selrovan.smpp.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Properties;

import org.apache.log4j.Category;

public class ProxyProcessor extends Thread implements ChildExitListener {

  private static Category logger = Category.getInstance(ProxyProcessor.class);

  Socket sock;
  Socket smscSocket;
  Properties config;
  String smscHost;
  int smscPort;
  SMSCReceiver receiver;
  int id;
  ChildExitListener exitListener;
  String name;
  boolean isStopping;
  Object shutSemaphore = new Object();

  public ProxyProcessor(ChildExitListener exitListener, Socket sock, Properties config, String smscHost, int smscPort, String name, int id) {
    super("->"+name+"#"+id);
    this.name = name;
    this.sock = sock;
    this.config = config;
    this.smscHost = smscHost;
    this.smscPort = smscPort;
    this.id = id;
    this.exitListener = exitListener;
  }


  public void shutdown() {
    logger.info("Shutdown proxy");
    synchronized (shutSemaphore) {
      if (!isStopping) {
	isStopping = true;
	if (sock != null) {
	  try {
	    sock.close();
	  } catch (IOException ex) {
	    logger.error("Can close processing socket",ex);
	  }
	}
	try {
	  // wait releases the lock so run can enter its final block; if run had already finished,
	  // isStopping was already true and this branch is skipped, so no one waits for a notify that
	  // was already sent.
	  shutSemaphore.wait();
	} catch (InterruptedException ex) {
	  logger.error("",ex);
	}
      }
    }
    logger.info("Done proxy");
  }

  /**
   * Called by the receiver when its direction fails; closing the client socket ends the read in
   * run, so both directions stop together.
   */
  public void childExiting(Object child) {
    synchronized (shutSemaphore) {
      if (sock != null) {
	try {
	  sock.close();
	} catch (IOException ex) {
	  logger.error("Can close processing socket",ex);
	}
      }
    }
  }

  public void run() {
    logger.info("Connection received from " +
                sock.getRemoteSocketAddress() +
                " trying to connect to " +
                smscHost + ":" + smscPort);
    try {
      smscSocket = new Socket(smscHost,smscPort);

    } catch (IOException ex) {
      logger.error("Failed to onnect to smsc",ex);
    }
    // smscSocket stays null when the connect failed, and then only the client socket is closed.
    if (smscSocket != null) {
      receiver = new SMSCReceiver(this,sock,smscSocket,name,id);
      receiver.start();
      InputStream is = null;
      OutputStream os = null;
      try {
	is = sock.getInputStream();
	os = smscSocket.getOutputStream();
	Proxy proxy = new Proxy(is, os);
	proxy.run();
      } catch (IOException ex) {
	// shutdown() closes the client socket, so the error this causes is expected and not logged.
	if (!isStopping)
	  logger.error("I/O error while proxying sme -> smsc",ex);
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
      }
      // Blocks until the receiver's run has finished.
      receiver.shutdown();
    } else if (sock != null) {
      try {
	sock.close();
      } catch (IOException ex) {
	logger.error("Can close processing socket",ex);
      }
      sock = null;
    }

    logger.info("Terminated proxy");

    synchronized (shutSemaphore) {
      // Only a run that ended on its own tells the listener, which then drops this processor from
      // its registry; a shutdown caller needs no callback.
      if (!isStopping)
	exitListener.childExiting(this);
      isStopping = true;
      shutSemaphore.notifyAll();
    }
  }
}
