/*
 * SMPPException with a fixed message; sendMessage throws it after shutdown in the tests.
 */
package ru.selrovan.smpp;

public class SMPPNotConnectedException extends SMPPException {
	public SMPPNotConnectedException() {
		super("Connector is not connected");
	}
}
