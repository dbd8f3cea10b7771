// Stand-in for the outside SMPP library com.logica.smpp (written from its callers and SMPP 3.4).
package com.logica.smpp.pdu;

import com.logica.smpp.Data;

/** WTS SR_ACK (command_id 0x80010201): request_reference int32. */
public class WTSAck extends Response {
	private int requestReference;

	public WTSAck() {
		super(Data.WTS_ACK);
	}

	public int getRequestReference() {
		return requestReference;
	}

	/** (sic) Sets the reference and returns this ack. */
	public WTSAck setReqestReference(int requestReference) {
		this.requestReference = requestReference;
		return this;
	}

	void writeBody(Out out) {
		out.int4(requestReference);
	}

	void readBody(java.nio.ByteBuffer in) {
		requestReference = in.getInt();
	}
}
