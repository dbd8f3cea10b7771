// Stand-in for the outside SMPP library com.logica.smpp (written from its callers and SMPP 3.4).
package com.logica.smpp.pdu;

/** submit_sm_resp, deliver_sm_resp and data_sm_resp: a message_id. */
public abstract class MessageResponse extends Response {
	private String messageId = "";

	protected MessageResponse(int commandId) {
		super(commandId);
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = nonNull(messageId);
	}

	void writeBody(Out out) {
		out.cstr(messageId);
	}

	void readBody(java.nio.ByteBuffer in) {
		// the body may be left out of an error response
		messageId = in.hasRemaining() ? cstr(in) : "";
	}
}
