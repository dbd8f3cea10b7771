package ru.selrovan.smpp.proxy;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Category;

/**
 * Accepts client connections on listenPort and starts one ProxyProcessor for each, keeping the
 * live ones in processors.
 */
public class SocketListener extends Thread implements ChildExitListener {

  private static Category logger = Category.getInstance(SocketListener.class);

  Properties config;
  int listenPort;
  String smscHost;
  int smscPort;
  HashSet processors = new HashSet();
  int curid = 0;
  boolean isStopping = false;
  Object shutSemaphore = new Object();
  ServerSocket serverSocket;
  String name;
  ChildExitListener childListener;

  /**
   * Reads <name>.listenPort, <name>.smscPort and <name>.smscHost from config; a missing or
   * non-numeric port rethrows the parse exception, a missing host throws IllegalArgumentException.
   */
  public SocketListener(Properties config, String name, ChildExitListener childListener) throws Exception {
    super(name);
    this.name = name;
    this.childListener = childListener;
    this.config = config;
    try {
      listenPort = Integer.valueOf(config.getProperty(name + ".listenPort")).intValue();
    } catch (Exception ex) {
      logger.error("Invalid listenPort");
      throw ex;
    }
    try {
      smscPort = Integer.valueOf(config.getProperty(name + ".smscPort")).intValue();
    } catch (Exception ex) {
      logger.error("Invalid smscPort");
      throw ex;
    }
    smscHost = config.getProperty(name + ".smscHost");
    if (smscHost == null)
      throw new IllegalArgumentException("smscHost not specified");
  }


  /**
   * Closing the server socket makes accept() throw, which sends run() into its cleanup; the caller
   * then waits for the notify at its end. A listener with no server socket open (not yet listening,
   * or already closed) is not waited for, and one not yet listening never starts to.
   */
  public void shutdown() {
    synchronized (shutSemaphore) {
      isStopping = true;
      if (serverSocket != null) {
	try {
	  serverSocket.close();
	} catch (IOException ex) {
	  logger.error("Can't close server socket",ex);
	}
	try {
	  shutSemaphore.wait();
	} catch (InterruptedException ex) {
	  logger.error("",ex);
	}
      }
    }
  }

  /**
   * Called from processor threads, so the registry is guarded by its own lock.
   */
  public void childExiting(Object child) {
    synchronized (processors) {
      ProxyProcessor processor = (ProxyProcessor) child;
      logger.debug("Removing proxy #"+processor.id+" from registry");
      processors.remove(processor);
    }
  }

  public void run() {
    try {
      synchronized (shutSemaphore) {
	if (isStopping)
	  return;
	serverSocket = new ServerSocket(listenPort);
      }
    } catch (IOException ex) {
      logger.error("Could not initialize server socket",ex);
      return;
    }

    Socket sock = null;
    try {

      logger.info("starting to listen on port "+listenPort);
      // Each processor gets the next curid, so ids are unique per listener, starting at 0.
      while ((sock = serverSocket.accept()) != null) {
	ProxyProcessor processor = new ProxyProcessor(this,sock, config, smscHost, smscPort, name, curid++);
	synchronized (processors) {
	  processors.add(processor);
	}
	processor.start();
      }
    } catch (IOException ex) {
      // accept() failing after shutdown() closed the socket is the normal exit and is not logged.
      if (!isStopping)
	logger.error("Execption occured while acceptiing socket",ex);
    }

    synchronized (shutSemaphore) {
      // The parent is told only when the listener stopped on its own, not when shutdown() asked
      // for it.
      if (!isStopping)
	childListener.childExiting(this);
      isStopping = true;
      if (serverSocket != null) {
	try {
	  serverSocket.close();
	} catch (IOException ex) {
	  logger.error("Could not close server socket",ex);
	}
	serverSocket = null;
      }
    }

    logger.info("Listener closed");

    // processor.shutdown() blocks until that processor's run() ends, and a run that ends on its
    // own calls childExiting, which takes the registry lock; so the proxies still registered are
    // taken out under the lock and shut down outside it.
    HashSet running;
    synchronized (processors) {
      running = new HashSet(processors);
      processors.clear();
    }
    for(Iterator it = running.iterator(); it.hasNext();) {
      ProxyProcessor processor = (ProxyProcessor) it.next();
      processor.shutdown();
    }

    logger.info("Client terminated");

    // Wakes the thread blocked in shutdown() only after all proxies are stopped.
    synchronized (shutSemaphore) {
      shutSemaphore.notify();
    }
  }
}
