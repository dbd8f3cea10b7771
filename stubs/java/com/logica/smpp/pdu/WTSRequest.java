// Stand-in for the outside SMPP library com.logica.smpp (written from its callers and SMPP 3.4).
package com.logica.smpp.pdu;

import com.logica.smpp.Data;

/**
 * A WTS request (command_id 0x00010201): operation_code int32, request_reference int32, then
 * the body of the operation. A received one keeps that body as it came; WTSCommand and WTSAAck
 * read it.
 */
public class WTSRequest extends Request {
	private int operationCode;
	private int requestReference;
	private byte[] operationBody = new byte[0];

	public WTSRequest() {
		this(0);
	}

	protected WTSRequest(int operationCode) {
		super(Data.WTS_REQUEST);
		this.operationCode = operationCode;
	}

	/** Copies the sequence number, status and reference of a received request; returns the body to read. */
	java.nio.ByteBuffer copy(WTSRequest received) {
		setSequenceNumber(received.getSequenceNumber());
		setCommandStatus(received.getCommandStatus());
		requestReference = received.requestReference;
		return java.nio.ByteBuffer.wrap(received.operationBody);
	}

	/** The signed operation code widened: 0x80000001 gives -2147483647. */
	public long getOperationCode() {
		return operationCode;
	}

	public int getRequestReference() {
		return requestReference;
	}

	public void setRequestReference(int requestReference) {
		this.requestReference = requestReference;
	}

	/** A WTSAck with this request's sequence number and reference. */
	public Response getResponse() {
		WTSAck ack = (WTSAck) super.getResponse();
		return ack.setReqestReference(requestReference);
	}

	void writeOperationBody(Out out) {
		out.bytes(operationBody);
	}

	final void writeBody(Out out) {
		out.int4(operationCode);
		out.int4(requestReference);
		writeOperationBody(out);
	}

	final void readBody(java.nio.ByteBuffer in) {
		operationCode = in.getInt();
		requestReference = in.getInt();
		operationBody = rest(in);
	}
}
