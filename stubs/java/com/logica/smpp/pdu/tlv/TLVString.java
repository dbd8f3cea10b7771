// Stand-in for the outside SMPP library com.logica.smpp (written from its callers and SMPP 3.4).
package com.logica.smpp.pdu.tlv;

import java.nio.charset.StandardCharsets;

/** A C-Octet String value: the text in ISO-8859-1 followed by a NUL. */
public class TLVString extends TLV {
	public TLVString(short tag, String value) throws TLVException {
		super(tag, checked(value == null ? null : (value + '\0').getBytes(StandardCharsets.ISO_8859_1)));
	}
}
