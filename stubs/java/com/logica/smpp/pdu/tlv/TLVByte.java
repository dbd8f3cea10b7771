// Stand-in for the outside SMPP library com.logica.smpp (written from its callers and SMPP 3.4).
package com.logica.smpp.pdu.tlv;

public class TLVByte extends TLV {
	public TLVByte(short tag, byte value) {
		super(tag, new byte[] { value });
	}
}
