/*
 * SMPPException subtype carrying only a message, catchable apart from its parent.
 */
package ru.selrovan.smpp;

public class AlreadyConnectedException extends SMPPException {
	public AlreadyConnectedException(String message) {
		super(message);
	}
}
