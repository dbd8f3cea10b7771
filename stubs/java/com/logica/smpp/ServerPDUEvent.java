// Stand-in for the outside SMPP library com.logica.smpp (written from its callers and SMPP 3.4).
package com.logica.smpp;

import com.logica.smpp.pdu.PDU;

/** One PDU received by a session. */
public class ServerPDUEvent {
	private final Session source;
	private final PDU pdu;

	public ServerPDUEvent(Session source, PDU pdu) {
		this.source = source;
		this.pdu = pdu;
	}

	/** The session the PDU came in on. */
	public Session getSource() {
		return source;
	}

	public PDU getPDU() {
		return pdu;
	}
}
