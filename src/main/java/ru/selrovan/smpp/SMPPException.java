/*
 * Checked exception for connector failures, optionally wrapping an underlying cause.
 */
package ru.selrovan.smpp;

public class SMPPException extends Exception {
	public SMPPException(String message) {
		super(message);
	}

	public SMPPException(String message, Throwable cause) {
		super(message, cause);
	}
}
