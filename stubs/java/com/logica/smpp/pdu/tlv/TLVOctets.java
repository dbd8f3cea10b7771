// Stand-in for the outside SMPP library com.logica.smpp (written from its callers and SMPP 3.4).
package com.logica.smpp.pdu.tlv;

import com.logica.smpp.util.ByteBuffer;

public class TLVOctets extends TLV {
	public TLVOctets(short tag, ByteBuffer value) throws TLVException {
		super(tag, checked(value == null ? null : value.getBuffer().clone()));
	}
}
