// Stand-in for the outside SMPP library com.logica.smpp (written from its callers and SMPP 3.4).
package com.logica.smpp.pdu;

public class IntegerOutOfRangeException extends Exception {
	public IntegerOutOfRangeException(String message) {
		super(message);
	}
}
