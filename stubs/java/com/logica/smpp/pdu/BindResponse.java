// Stand-in for the outside SMPP library com.logica.smpp (written from its callers and SMPP 3.4).
package com.logica.smpp.pdu;

/** bind_receiver_resp / bind_transmitter_resp / bind_transceiver_resp: the SMSC's system_id. */
public class BindResponse extends Response {
	private String systemId = "";

	public BindResponse(int commandId) {
		super(commandId);
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = nonNull(systemId);
	}

	void writeBody(Out out) {
		out.cstr(systemId);
	}

	void readBody(java.nio.ByteBuffer in) {
		// the body may be left out of an error response
		systemId = in.hasRemaining() ? cstr(in) : "";
	}
}
