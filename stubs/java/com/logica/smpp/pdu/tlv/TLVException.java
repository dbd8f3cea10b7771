// Stand-in for the outside SMPP library com.logica.smpp (written from its callers and SMPP 3.4).
package com.logica.smpp.pdu.tlv;

public class TLVException extends Exception {
	public TLVException(String message) {
		super(message);
	}
}
