// Stand-in for the outside SMPP library com.logica.smpp (written from its callers and SMPP 3.4).
package com.logica.smpp.pdu.tlv;

/** An optional parameter: tag and value; the PDU writes tag, length and value big-endian. */
public abstract class TLV {
	private final short tag;
	private final byte[] value;

	protected TLV(short tag, byte[] value) {
		this.tag = tag;
		this.value = value;
	}

	/** Checks that a value fits the 16-bit length field. */
	static byte[] checked(byte[] value) throws TLVException {
		if (value == null)
			throw new TLVException("TLV value not set");
		if (value.length > 0xFFFF)
			throw new TLVException("TLV value longer than 65535 octets: " + value.length);
		return value;
	}

	public short getTag() {
		return tag;
	}

	public byte[] getValue() {
		return value;
	}
}
