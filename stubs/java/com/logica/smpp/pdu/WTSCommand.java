// Stand-in for the outside SMPP library com.logica.smpp (written from its callers and SMPP 3.4).
package com.logica.smpp.pdu;

/** WTS SR_COMMAND (operation 1): user_id and service_name C-strings. */
public class WTSCommand extends WTSRequest {
	private String userId = "";
	private String serviceName = "";

	public WTSCommand() {
		super(1);
	}

	public WTSCommand(WTSRequest received) {
		super(1);
		java.nio.ByteBuffer in = copy(received);
		userId = cstr(in);
		serviceName = cstr(in);
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = nonNull(userId);
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = nonNull(serviceName);
	}

	void writeOperationBody(Out out) {
		out.cstr(userId);
		out.cstr(serviceName);
	}
}
