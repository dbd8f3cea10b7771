// Stand-in for the outside SMPP library com.logica.smpp (written from its callers and SMPP 3.4).
package com.logica.smpp.pdu;

/** The address_range of a bind (at most 40 characters). */
public class AddressRange {
	private byte ton;
	private byte npi;
	private String addressRange = "";

	/** The empty range. */
	AddressRange() {
	}

	public AddressRange(byte ton, byte npi, String addressRange) throws WrongLengthOfStringException {
		this.ton = ton;
		this.npi = npi;
		this.addressRange = PDU.checkLength(addressRange, 41, "address_range");
	}

	public byte getTon() {
		return ton;
	}

	public byte getNpi() {
		return npi;
	}

	public String getAddressRange() {
		return addressRange;
	}
}
