package ru.selrovan.smpp.proxy;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Category;

/**
 * The proxy program: one SocketListener per name given, all shut down when the program exits.
 * Usage: SMPPProxy <config.properties> <name>...
 */
public class SMPPProxy implements ChildExitListener {

  private static Category logger = Category.getInstance(SMPPProxy.class);

  private final List<SocketListener> listeners = new ArrayList<SocketListener>();

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("usage: SMPPProxy <config.properties> <name>...");
      System.exit(1);
    }
    Properties config = new Properties();
    InputStream in = new FileInputStream(args[0]);
    try {
      config.load(in);
    } finally {
      in.close();
    }

    final SMPPProxy proxy = new SMPPProxy();
    for (int i = 1; i < args.length; i++) {
      SocketListener listener = new SocketListener(config, args[i], proxy);
      // Synchronized because childExiting and shutdown change the list from other threads.
      synchronized (proxy.listeners) {
        proxy.listeners.add(listener);
      }
    }
    // Registered before any listener starts, so every started listener is stopped on exit.
    Runtime.getRuntime().addShutdownHook(new Thread("shutdown") {
      public void run() {
        proxy.shutdown();
      }
    });
    // Iterates over a copy because a listener that fails at once removes itself through
    // childExiting.
    for (SocketListener listener : new ArrayList<SocketListener>(proxy.listeners)) {
      listener.start();
    }
  }

  /**
   * A listener that stops on its own (its server socket failed) is forgotten.
   */
  public void childExiting(Object child) {
    // Any other child type fails here with ClassCastException.
    logger.error("Listener " + ((SocketListener) child).getName() + " exited");
    synchronized (listeners) {
      listeners.remove(child);
    }
  }

  /**
   * A listener whose run() has already ended has nothing left to stop, so only live listeners are
   * shut down.
   */
  void shutdown() {
    List<SocketListener> running;
    synchronized (listeners) {
      running = new ArrayList<SocketListener>(listeners);
      // The list is cleared under the lock so a second shutdown finds nothing. Listeners are
      // stopped outside the lock so their exit callbacks can take it.
      listeners.clear();
    }
    for (SocketListener listener : running) {
      if (listener.isAlive()) {
        logger.info("Shutting down listener " + listener.getName());
        listener.shutdown();
      }
    }
  }
}
