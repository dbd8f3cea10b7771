package ru.selrovan.smpp.proxy;

/**
 * Told by a child thread (listener, processor, receiver) that it ends on its own.
 */
public interface ChildExitListener {
  /**
   * The child is the exiting thread object; SMPPProxy casts it to SocketListener.
   */
  void childExiting(Object child);
}
