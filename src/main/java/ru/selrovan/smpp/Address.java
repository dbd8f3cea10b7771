package ru.selrovan.smpp;

/**
 * An address with its TON and NPI, written as a string in one of three forms: "+79001234567"
 * (ton 1, npi 1), ".5.0.INFO" (ton 5, npi 0) or plain "1234" (ton 0, npi 1).
 */
public class Address {
	private byte ton = 0;
	private byte npi = 1;
	private String address;

	/**
	 * A null address keeps ton 0 and npi 1. A "." form needs four parts with numeric ton and npi,
	 * or the string stays whole as a plain address; ".5.0.INFO" gives ton 5, npi 0 and "INFO".
	 */
	public Address(String address) {
		this.address = address;
		if (address == null)
			return;
		if (address.startsWith("+")) {
			ton = 1;
			this.address = address.substring(1);
		} else if (address.startsWith(".")) {
			String[] parts = address.split("\\.", 4);
			if (parts.length == 4) {
				try {
					byte t = Byte.parseByte(parts[1]);
					byte n = Byte.parseByte(parts[2]);
					// Set only after both numbers parse, so a half-numeric form leaves ton and npi
					// at their defaults.
					ton = t;
					npi = n;
					this.address = parts[3];
				} catch (NumberFormatException e) {
					// not numeric: a plain address
				}
			}
		}
	}

	public Address(byte ton, byte npi, String address) {
		this.ton = ton;
		this.npi = npi;
		this.address = address;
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

	/**
	 * Reverses the string constructor; ton 5, npi 0, "INFO" gives ".5.0.INFO".
	 */
	public String getAddressString() {
		if (ton == 1 && npi == 1)
			return "+" + address;
		if (ton == 0 && npi == 1)
			return address;
		return "." + ton + "." + npi + "." + address;
	}
}
