package ru.selrovan.smpp;

/* Thrown by shutdownInternal when there is nothing to shut down. */
public class NotConnectedException extends Exception {
	/**
	 * Checked but not an SMPPException, so SMPPException handlers do not catch it.
	 */
	public NotConnectedException(String message) {
		super(message);
	}
}
