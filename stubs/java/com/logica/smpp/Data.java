// Stand-in for the outside SMPP library com.logica.smpp (written from its callers and SMPP 3.4).
package com.logica.smpp;

/** SMPP 3.4 constants, plus the WTS extension's command ids. */
public class Data {
	public static final int SM_MSG_LEN = 254;

	public static final int ESME_ROK = 0x00;
	public static final int ESME_RINVCMDID = 0x03;
	public static final int ESME_RINVBNDSTS = 0x04;
	public static final int ESME_RALYBND = 0x05;
	public static final int ESME_RINVPASWD = 0x0E;
	public static final int ESME_RINVSYSID = 0x0F;

	public static final int GENERIC_NACK = 0x80000000;
	public static final int BIND_RECEIVER = 0x01;
	public static final int BIND_RECEIVER_RESP = 0x80000001;
	public static final int BIND_TRANSMITTER = 0x02;
	public static final int BIND_TRANSMITTER_RESP = 0x80000002;
	public static final int SUBMIT_SM = 0x04;
	public static final int SUBMIT_SM_RESP = 0x80000004;
	public static final int DELIVER_SM = 0x05;
	public static final int DELIVER_SM_RESP = 0x80000005;
	public static final int UNBIND = 0x06;
	public static final int UNBIND_RESP = 0x80000006;
	public static final int BIND_TRANSCEIVER = 0x09;
	public static final int BIND_TRANSCEIVER_RESP = 0x80000009;
	public static final int ENQUIRE_LINK = 0x15;
	public static final int ENQUIRE_LINK_RESP = 0x80000015;
	public static final int DATA_SM = 0x103;
	public static final int DATA_SM_RESP = 0x80000103;
	public static final int WTS_REQUEST = 0x00010201;
	public static final int WTS_ACK = 0x80010201;
}
