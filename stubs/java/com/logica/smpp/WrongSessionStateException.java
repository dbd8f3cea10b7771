// Stand-in for the outside SMPP library com.logica.smpp (written from its callers and SMPP 3.4).
package com.logica.smpp;

public class WrongSessionStateException extends Exception {
	public WrongSessionStateException(String message) {
		super(message);
	}
}
