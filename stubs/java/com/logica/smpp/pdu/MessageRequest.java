// Stand-in for the outside SMPP library com.logica.smpp (written from its callers and SMPP 3.4).
package com.logica.smpp.pdu;

import com.logica.smpp.Data;
import com.logica.smpp.util.ByteBuffer;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * The fields of submit_sm, deliver_sm and data_sm. The first two share one layout; data_sm
 * (dataLayout) has no protocol_id, priority_flag, schedule_delivery_time, validity_period,
 * replace_if_present_flag, sm_default_msg_id or short_message, and its addresses may be 64
 * characters instead of 20. Setting one of those fields on a data_sm is refused.
 */
public abstract class MessageRequest extends Request {
	private final boolean dataLayout;
	private String serviceType = "";
	private Address sourceAddr = new Address((byte) 0, (byte) 0, "");
	private Address destAddr = new Address((byte) 0, (byte) 0, "");
	private byte esmClass, protocolId, priorityFlag, registeredDelivery, replaceIfPresentFlag, dataCoding, smDefaultMsgId;
	private String scheduleDeliveryTime = "";
	private String validityPeriod = "";
	private byte[] shortMessage = new byte[0];

	protected MessageRequest(int commandId, boolean dataLayout) {
		super(commandId);
		this.dataLayout = dataLayout;
	}

	public String getServiceType() {
		return serviceType;
	}

	/** At most 5 characters; null counts as "". */
	public void setServiceType(String serviceType) {
		// A service_type that is too long throws an unchecked IllegalArgumentException in this
		// stub, whereas the library's setter declares the checked WrongLengthOfStringException.
		if (nonNull(serviceType).length() > 5)
			throw new IllegalArgumentException("service_type longer than 5 characters: " + serviceType);
		this.serviceType = nonNull(serviceType);
	}

	public Address getSourceAddr() {
		return sourceAddr;
	}

	public void setSourceAddr(byte ton, byte npi, String address) throws WrongLengthOfStringException {
		sourceAddr = new Address(ton, npi, checkLength(address, addressMax(), "source_addr"));
	}

	public Address getDestAddr() {
		return destAddr;
	}

	public void setDestAddr(byte ton, byte npi, String address) throws WrongLengthOfStringException {
		destAddr = new Address(ton, npi, checkLength(address, addressMax(), "destination_addr"));
	}

	private int addressMax() {
		return dataLayout ? 65 : 21;
	}

	public byte getEsmClass() {
		return esmClass;
	}

	public void setEsmClass(byte esmClass) {
		this.esmClass = esmClass;
	}

	public byte getRegisteredDelivery() {
		return registeredDelivery;
	}

	public void setRegisteredDelivery(byte registeredDelivery) {
		this.registeredDelivery = registeredDelivery;
	}

	public byte getDataCoding() {
		return dataCoding;
	}

	public void setDataCoding(byte dataCoding) {
		this.dataCoding = dataCoding;
	}

	// Fields of the submit_sm / deliver_sm layout only

	private void notInDataSM() {
		// In this stub, calling a submit_sm-only setter on a data_sm fails at run time with
		// UnsupportedOperationException; in the library, the DataSM class has no such setters, so
		// the call would not compile.
		if (dataLayout)
			throw new UnsupportedOperationException("data_sm has no such field");
	}

	public byte getProtocolId() {
		return protocolId;
	}

	public void setProtocolId(byte protocolId) {
		notInDataSM();
		this.protocolId = protocolId;
	}

	public void setScheduleDeliveryTime(String time) throws WrongDateFormatException {
		notInDataSM();
		scheduleDeliveryTime = checkTime(time);
	}

	public void setValidityPeriod(String time) throws WrongDateFormatException {
		notInDataSM();
		validityPeriod = checkTime(time);
	}

	public void setReplaceIfPresentFlag(byte flag) {
		notInDataSM();
		replaceIfPresentFlag = flag;
	}

	/** The short_message octets; an empty array when none. */
	public byte[] getShortMessage() {
		return shortMessage;
	}

	/** At most Data.SM_MSG_LEN octets; longer bodies go in message_payload. */
	public void setShortMessage(byte[] message) {
		notInDataSM();
		if (message != null && message.length > Data.SM_MSG_LEN)
			throw new IllegalArgumentException("short_message longer than " + Data.SM_MSG_LEN + " octets: " + message.length);
		shortMessage = message == null ? new byte[0] : message.clone();
	}

	/** Stores the octets unchanged; the encoding is "GSM7", "BINARY" or a Java charset name. */
	public void setShortMessageData(ByteBuffer data, String encoding) throws UnsupportedEncodingException {
		boolean known;
		try {
			known = "GSM7".equals(encoding) || "BINARY".equals(encoding) || Charset.isSupported(encoding);
		} catch (IllegalArgumentException e) { // null or an illegal charset name
			known = false;
		}
		if (!known)
			throw new UnsupportedEncodingException(encoding);
		setShortMessage(data.getBuffer());
	}

	/**
	 * Empty, or 16 characters: YYMMDDhhmmsstnn followed by '+' or '-' (absolute time, nn quarter
	 * hours from UTC, at most 48), or YYMMDDhhmmss000R (relative time).
	 */
	static String checkTime(String time) throws WrongDateFormatException {
		if (time == null || time.isEmpty())
			return "";
		boolean ok = time.length() == 16;
		for (int i = 0; ok && i < 15; i++)
			ok = time.charAt(i) >= '0' && time.charAt(i) <= '9';
		if (ok) {
			char p = time.charAt(15);
			int mo = num(time, 2), d = num(time, 4), h = num(time, 6), mi = num(time, 8), s = num(time, 10);
			if (p == 'R')
				ok = time.endsWith("000R") && h < 24 && mi < 60 && s < 60;
			else
				ok = (p == '+' || p == '-') && num(time, 13) <= 48 && mo >= 1 && mo <= 12 && d >= 1 && d <= 31
				        && h < 24 && mi < 60 && s < 60;
		}
		if (!ok)
			throw new WrongDateFormatException("not an SMPP time: \"" + time + '"');
		return time;
	}

	private static int num(String s, int at) {
		return Integer.parseInt(s.substring(at, at + 2));
	}

	// Optional parameters, kept in the PDU's map

	public void setMessagePayload(ByteBuffer payload) {
		setOptional(0x0424, payload.getBuffer().clone());
	}

	/** The message_payload octets; null when absent. */
	public byte[] getMessagePayload() {
		// An absent message_payload gives null in this stub, unlike the library, whose getter
		// throws ValueNotSetException.
		return getOptionals().get((short) 0x0424);
	}

	public void setUserMessageReference(short v) { setOptionalInt(0x0204, 2, v); }
	public void setSourcePort(short v) { setOptionalInt(0x020A, 2, v); }
	public void setDestinationPort(short v) { setOptionalInt(0x020B, 2, v); }
	public void setSarMsgRefNum(short v) { setOptionalInt(0x020C, 2, v); }
	public void setSarTotalSegments(short v) throws IntegerOutOfRangeException { setOptionalInt(0x020E, 1, sar(v)); }
	public void setSarSegmentSeqnum(short v) throws IntegerOutOfRangeException { setOptionalInt(0x020F, 1, sar(v)); }
	public void setUserResponseCode(byte v) { setOptionalInt(0x0205, 1, v); }
	public void setDestAddrSubunit(byte v) { setOptionalInt(0x0005, 1, v); }
	public void setMsValidity(byte v) { setOptionalInt(0x1204, 1, v); }
	public void setMsMsgWaitFacilities(byte v) { setOptionalInt(0x0030, 1, v); }
	public void setItsSessionInfo(short v) { setOptionalInt(0x1383, 2, v); }
	public void setUssdServiceOp(byte v) { setOptionalInt(0x0501, 1, v); }
	public void setQosTimeToLive(int v) { setOptionalInt(0x0017, 4, v); }

	private static int sar(short v) throws IntegerOutOfRangeException {
		if (v < 1 || v > 255)
			throw new IntegerOutOfRangeException("sar value " + v + " outside 1..255");
		return v;
	}

	void writeBody(Out out) {
		out.cstr(serviceType);
		out.int1(sourceAddr.getTon());
		out.int1(sourceAddr.getNpi());
		out.cstr(sourceAddr.getAddress());
		out.int1(destAddr.getTon());
		out.int1(destAddr.getNpi());
		out.cstr(destAddr.getAddress());
		out.int1(esmClass);
		if (!dataLayout) {
			out.int1(protocolId);
			out.int1(priorityFlag);
			out.cstr(scheduleDeliveryTime);
			out.cstr(validityPeriod);
		}
		out.int1(registeredDelivery);
		if (!dataLayout)
			out.int1(replaceIfPresentFlag);
		out.int1(dataCoding);
		if (!dataLayout) {
			out.int1(smDefaultMsgId);
			out.int1(shortMessage.length);
			out.bytes(shortMessage);
		}
	}

	void readBody(java.nio.ByteBuffer in) {
		serviceType = cstr(in);
		sourceAddr = new Address(in.get(), in.get(), cstr(in));
		destAddr = new Address(in.get(), in.get(), cstr(in));
		esmClass = in.get();
		if (!dataLayout) {
			protocolId = in.get();
			priorityFlag = in.get();
			scheduleDeliveryTime = cstr(in);
			validityPeriod = cstr(in);
		}
		registeredDelivery = in.get();
		if (!dataLayout)
			replaceIfPresentFlag = in.get();
		dataCoding = in.get();
		if (!dataLayout) {
			smDefaultMsgId = in.get();
			shortMessage = new byte[u8(in)];
			in.get(shortMessage);
		}
	}
}
