// Stand-in for the outside SMPP library com.logica.smpp (written from its callers and SMPP 3.4).
package com.logica.smpp.pdu;

/** bind_receiver / bind_transmitter / bind_transceiver. */
public abstract class BindRequest extends Request {
	private String systemId = "";
	private String password = "";
	private String systemType = "";
	private byte interfaceVersion = 0x34;
	private AddressRange addressRange = new AddressRange();

	protected BindRequest(int commandId) {
		super(commandId);
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) throws WrongLengthOfStringException {
		this.systemId = checkLength(systemId, 16, "system_id");
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) throws WrongLengthOfStringException {
		this.password = checkLength(password, 9, "password");
	}

	public String getSystemType() {
		return systemType;
	}

	public void setSystemType(String systemType) throws WrongLengthOfStringException {
		this.systemType = checkLength(systemType, 13, "system_type");
	}

	public byte getInterfaceVersion() {
		return interfaceVersion;
	}

	public void setInterfaceVersion(byte interfaceVersion) {
		this.interfaceVersion = interfaceVersion;
	}

	public AddressRange getAddressRange() {
		return addressRange;
	}

	public void setAddressRange(AddressRange addressRange) {
		this.addressRange = addressRange;
	}

	void writeBody(Out out) {
		out.cstr(systemId);
		out.cstr(password);
		out.cstr(systemType);
		out.int1(interfaceVersion);
		out.int1(addressRange.getTon());
		out.int1(addressRange.getNpi());
		out.cstr(addressRange.getAddressRange());
	}

	void readBody(java.nio.ByteBuffer in) {
		systemId = cstr(in);
		password = cstr(in);
		systemType = cstr(in);
		interfaceVersion = in.get();
		byte ton = in.get();
		byte npi = in.get();
		try {
			addressRange = new AddressRange(ton, npi, cstr(in));
		} catch (WrongLengthOfStringException e) {
			// An address_range read from the wire that is too long ends up here as an unchecked
			// IllegalArgumentException, whereas the library's body parsing reports it as a checked
			// PDU exception.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
