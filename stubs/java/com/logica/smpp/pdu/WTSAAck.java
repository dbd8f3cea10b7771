// Stand-in for the outside SMPP library com.logica.smpp (written from its callers and SMPP 3.4).
package com.logica.smpp.pdu;

/** WTS SR_AACK (operation 0x80000001): error_code int32. */
public class WTSAAck extends WTSRequest {
	private int errorCode;

	public WTSAAck() {
		super(0x80000001);
	}

	public WTSAAck(WTSRequest received) {
		super(0x80000001);
		java.nio.ByteBuffer in = copy(received);
		errorCode = in.remaining() >= 4 ? in.getInt() : 0;
	}

	/** The signed error code widened. */
	public long getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	void writeOperationBody(Out out) {
		out.int4(errorCode);
	}
}
