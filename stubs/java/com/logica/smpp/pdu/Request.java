// Stand-in for the outside SMPP library com.logica.smpp (written from its callers and SMPP 3.4).
package com.logica.smpp.pdu;

public abstract class Request extends PDU {
	protected Request(int commandId) {
		super(commandId);
	}

	/** The matching response (command id | 0x80000000), same sequence number, status 0. */
	public Response getResponse() {
		Response response = (Response) create(getCommandId() | 0x80000000);
		response.setSequenceNumber(getSequenceNumber());
		return response;
	}
}
