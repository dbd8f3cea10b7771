// Stand-in for the outside SMPP library com.logica.smpp (written from its callers and SMPP 3.4).
package com.logica.smpp.pdu;

public class ValueNotSetException extends Exception {
	public ValueNotSetException(String message) {
		super(message);
	}
}
