// Stand-in for the outside SMPP library com.logica.smpp (written from its callers and SMPP 3.4).
package com.logica.smpp.pdu;

import com.logica.smpp.Data;

public class SubmitSM extends MessageRequest {
	public SubmitSM() {
		super(Data.SUBMIT_SM, false);
	}
}
