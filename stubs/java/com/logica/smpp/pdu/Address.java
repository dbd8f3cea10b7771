// Stand-in for the outside SMPP library com.logica.smpp (written from its callers and SMPP 3.4).
package com.logica.smpp.pdu;

/** An SME address: type of number, numbering plan indicator and the digits. */
public class Address {
	private final byte ton;
	private final byte npi;
	private final String address;

	public Address(byte ton, byte npi, String address) {
		this.ton = ton;
		this.npi = npi;
		this.address = address == null ? "" : address;
	}

	public byte getTon() {
		return ton;
	}

	public byte getNpi() {
		return npi;
	}

	public String getAddress() {
		return address;
	}

	public String toString() {
		return ton + "." + npi + "." + address;
	}
}
