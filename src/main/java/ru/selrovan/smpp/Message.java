/*
 * Carries one short message between the connector and the gateway: addresses, body, encoding and
 * SMPP fields, plus the type, sequence number and status inherited from PDU. The body and the text
 * are two views. setMessage sets the body alone, setMessageString sets both, and getMessageString
 * prefers the stored text, decoding the body only when no text was set. getUdh and getTextData
 * split the body at the UDH length byte whenever esm_class has UDHI. Received messages are filled
 * field by field from an SMPP PDU, and outgoing ones are built by the caller and handed to
 * sendMessage.
 */
package ru.selrovan.smpp;

import com.logica.smpp.GSM7CharSet;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

/**
 * A short message as the gateway sees it. Optional fields hold -1 (numbers) or null when unset,
 * and their has* methods then return false.
 * <p>
 * The body (getMessage) includes the UDH when esm_class has UDHI (0x40): its first byte is the
 * UDH length, then the header, then the text data.
 */
public class Message extends PDU {
	/**
	 * Addresses are kept as plain strings. In the tests a TON 1 source arrives as "+79005550000",
	 * the same form Address accepts.
	 */
	private String sourceAddress = null;
	private String destinationAddress = null;
	private String addressPrefix = null;
	private String transactionId = null;
	private String connectionName = null;
	/**
	 * Stays -1 until set. Received messages get the connector's id, which starts at 1, so -1 marks
	 * a message not filled from a connector.
	 */
	private int connectionId = -1;

	/**
	 * The array is stored as given, not copied, so later changes to it show through getMessage,
	 * getUdh and getTextData.
	 */
	private byte[] message = null;
	/**
	 * Data coding value, 0 (GSM7) by default. Only setMessage changes it, and setMessageString
	 * encodes with whatever value is current, so set the encoding first when the text must not be
	 * GSM7.
	 */
	private int encoding = 0;
	/**
	 * When non-null this wins over decoding the body in getMessageString.
	 */
	private String messageString = null;

	private boolean forceMessagePayload = false;
	private String serviceType = null;
	/**
	 * 0 means no UDHI bit, so by default the whole body is text.
	 */
	private byte esmClass = 0;
	/**
	 * Int with -1 for unset, so every received value from 0 to 255 counts as present.
	 */
	private int protocolId = -1;
	/**
	 * Holds the registered_delivery byte exactly as received or set.
	 */
	private byte receiptRequested = 0;
	private boolean replaceIfPresent = false;
	private Date scheduleDeliveryTime = null;
	private Date validityPeriod = null;

	/**
	 * Optional parameters use -1 (numbers) or null as the unset marker checked by their has*
	 * methods. For the byte fields below, -1 is the bit pattern 0xFF.
	 */
	private int ussdServiceOp = -1;
	private int userMessageReference = -1;
	private int itsSessionInfo = -1;
	private short sourcePort = -1;
	private short destinationPort = -1;
	private short sarMsgRefNum = -1;
	private short sarTotalSegments = -1;
	private short sarSegmentSeqnum = -1;
	private int destAddrSubunit = -1;
	private int msValidity = -1;
	private int msMsgWaitFacilities = -1;
	private byte userResponseCode = -1;
	private byte chargingType = -1;
	private byte messageTransportType = -1;
	private byte expectedMessageTransportType = -1;
	private byte sdpResponseType = -1;
	private byte dialogDirective = -1;
	private String messageContentType = null;
	private String expectedMessageContentType = null;
	private String deliverRoute = null;

	/**
	 * WTS fields have no has* methods; callers compare with -1 or null themselves.
	 */
	private int wtsOperationCode = -1;
	private int wtsRequestReference = -1;
	private int wtsErrorCode = -1;
	private int wtsErrorStatus = -1;
	private String wtsUserId = null;
	private String wtsServiceName = null;

	public Message() {
	}

	public String getSourceAddress() { return sourceAddress; }
	public void setSourceAddress(String v) { sourceAddress = v; }

	public String getDestinationAddress() { return destinationAddress; }
	public void setDestinationAddress(String v) { destinationAddress = v; }

	public boolean hasAddressPrefix() { return addressPrefix != null; }
	public String getAddressPrefix() { return addressPrefix; }
	public void setAddressPrefix(String v) { addressPrefix = v; }

	public boolean hasTransactionId() { return transactionId != null; }
	public String getTransactionId() { return transactionId; }
	public void setTransactionId(String v) { transactionId = v; }

	public String getConnectionName() { return connectionName; }
	public void setConnectionName(String v) { connectionName = v; }

	public int getConnectionId() { return connectionId; }
	public void setConnectionId(int v) { connectionId = v; }

	/* Body: UDH (when hasUDH) and text data. */

	public byte[] getMessage() { return message; }

	/** Sets body and encoding; a text set by setMessageString stays in place. */
	public void setMessage(byte[] message, int encoding) {
		// Sets the body without touching the stored text or the esm_class.
		this.message = message;
		this.encoding = encoding;
	}

	/** The text set by setMessageString if any, else the text data decoded. */
	public String getMessageString() {
		// Returns null when neither a text nor a body is set. Otherwise the UDH is stripped first
		// and the rest is decoded; for example, encoding 8 with the text data 00 48 00 69 gives
		// "Hi".
		if (messageString != null || message == null)
			return messageString;
		byte[] data = getTextData();
		return encoding == 0 ? GSM7CharSet.decode(data) : new String(data, charset());
	}

	/** Keeps the text and sets the body to the text alone in the current encoding. */
	public void setMessageString(String s) {
		messageString = s;
		// With encoding 8, "Hi" becomes the four bytes 00 48 00 69. With encoding 0 it goes
		// through GSM7CharSet.encode. Any earlier UDH is dropped from the body, so while esm_class
		// still has UDHI the first text byte would be read as the UDH length.
		message = (s == null) ? null : (encoding == 0 ? GSM7CharSet.encode(s) : s.getBytes(charset()));
	}

	public int getEncoding() { return encoding; }

	public String getEncodingString() {
		// Only 0, 3 and 8 have names; any other value, such as 4, reports BINARY.
		switch (encoding) {
			case 0: return "GSM7";
			case 3: return "ISO8859_1";
			case 8: return "UTF-16BE";
			default: return "BINARY";
		}
	}

	/* Charset of the non-GSM7 encodings; BINARY bytes are shown as ISO8859_1. */
	private Charset charset() {
		// Only encoding 8 selects UTF-16BE. Encoding 3 and every binary value decode as
		// ISO_8859_1, one char per byte.
		return encoding == 8 ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1;
	}

	/**
	 * Needs both the UDHI bit and a non-empty body. The byte mask also works for negative
	 * esm_class values, so 0x43 and (byte) 0xC0 both have UDHI.
	 */
	public boolean hasUDH() { return (esmClass & 0x40) != 0 && message != null && message.length > 0; }
	/**
	 * The mask reads length bytes 0x80 to 0xFF as 128 to 255 instead of negatives.
	 */
	public int getUdhLength() { return hasUDH() ? message[0] & 0xff : 0; }
	/**
	 * The copy includes the length byte: for the body {5,0,3,1,2,1,'H','i'} it is the first 6
	 * bytes.
	 */
	public byte[] getUdh() { return hasUDH() ? Arrays.copyOf(message, udhEnd()) : null; }

	public String getUdhString() {
		StringBuilder sb = new StringBuilder();
		if (hasUDH())
			for (byte b : getUdh())
				sb.append(String.format("%02X", b & 0xff));
		// Empty without a UDH; for the example body it gives "050003010201".
		return sb.toString();
	}

	/** The body without the UDH, null without a body. */
	public byte[] getTextData() {
		// For the example body this returns the bytes from index 6, 'H' and 'i'. Without a UDH it
		// is a copy of the whole body.
		return message == null ? null : Arrays.copyOfRange(message, hasUDH() ? udhEnd() : 0, message.length);
	}

	/**
	 * The min caps a length byte that runs past the body: for {5,0,3}, udhEnd is 3, getUdh returns
	 * the whole body and the text data is empty.
	 */
	private int udhEnd() { return Math.min(message.length, 1 + getUdhLength()); }

	/* Other SMPP fields. */

	public boolean isForceMessagePayload() { return forceMessagePayload; }
	public void setForceMessagePayload(boolean v) { forceMessagePayload = v; }

	public String getServiceType() { return serviceType; }
	public void setServiceType(String v) { serviceType = v; }

	public byte getEsmClass() { return esmClass; }
	public void setEsmClass(byte v) { esmClass = v; }

	public boolean hasProtocolId() { return protocolId != -1; }
	public int getProtocolId() { return protocolId; }
	public void setProtocolId(int v) { protocolId = v; }

	public byte getReceiptRequested() { return receiptRequested; }
	public void setReceiptRequested(byte v) { receiptRequested = v; }

	public boolean isReplaceIfPresent() { return replaceIfPresent; }
	public void setReplaceIfPresent(boolean v) { replaceIfPresent = v; }

	public boolean hasScheduleDeliveryTime() { return scheduleDeliveryTime != null; }
	public Date getScheduleDeliveryTime() { return scheduleDeliveryTime; }
	public void setScheduleDeliveryTime(Date v) { scheduleDeliveryTime = v; }

	public boolean hasValidityPeriod() { return validityPeriod != null; }
	public Date getValidityPeriod() { return validityPeriod; }
	public void setValidityPeriod(Date v) { validityPeriod = v; }

	/** Seconds from now until the validity period, not below 0. */
	public int validityPeriod2qosTimeToLive() {
		// The validity period must be set, or this throws NullPointerException. A date 600000 ms
		// ahead gives 600 seconds, the division truncates toward zero, and a date in the past
		// gives 0.
		return (int) Math.max(0, (validityPeriod.getTime() - System.currentTimeMillis()) / 1000);
	}

	/* Optional parameters. */

	public boolean hasUssdServiceOp() { return ussdServiceOp != -1; }
	public int getUssdServiceOp() { return ussdServiceOp; }
	public void setUssdServiceOp(int v) { ussdServiceOp = v; }

	public boolean hasUserMessageReference() { return userMessageReference != -1; }
	public int getUserMessageReference() { return userMessageReference; }
	public void setUserMessageReference(int v) { userMessageReference = v; }

	public boolean hasItsSessionInfo() { return itsSessionInfo != -1; }
	public int getItsSessionInfo() { return itsSessionInfo; }
	public void setItsSessionInfo(int v) { itsSessionInfo = v; }

	public boolean hasSourcePort() { return sourcePort != -1; }
	public short getSourcePort() { return sourcePort; }
	public void setSourcePort(short v) { sourcePort = v; }

	public boolean hasDestinationPort() { return destinationPort != -1; }
	public short getDestinationPort() { return destinationPort; }
	public void setDestinationPort(short v) { destinationPort = v; }

	public boolean hasSarMsgRefNum() { return sarMsgRefNum != -1; }
	public short getSarMsgRefNum() { return sarMsgRefNum; }
	public void setSarMsgRefNum(short v) { sarMsgRefNum = v; }

	public boolean hasSarTotalSegments() { return sarTotalSegments != -1; }
	public short getSarTotalSegments() { return sarTotalSegments; }
	public void setSarTotalSegments(short v) { sarTotalSegments = v; }

	public boolean hasSarSegmentSeqnum() { return sarSegmentSeqnum != -1; }
	public short getSarSegmentSeqnum() { return sarSegmentSeqnum; }
	public void setSarSegmentSeqnum(short v) { sarSegmentSeqnum = v; }

	public boolean hasDestAddrSubunit() { return destAddrSubunit != -1; }
	public int getDestAddrSubunit() { return destAddrSubunit; }
	public void setDestAddrSubunit(int v) { destAddrSubunit = v; }

	public boolean hasMsValidity() { return msValidity != -1; }
	public int getMsValidity() { return msValidity; }
	public void setMsValidity(int v) { msValidity = v; }

	public boolean hasMsMsgWaitFacilities() { return msMsgWaitFacilities != -1; }
	public int getMsMsgWaitFacilities() { return msMsgWaitFacilities; }
	public void setMsMsgWaitFacilities(int v) { msMsgWaitFacilities = v; }

	public boolean hasUserResponseCode() { return userResponseCode != -1; }
	public byte getUserResponseCode() { return userResponseCode; }
	public void setUserResponseCode(byte v) { userResponseCode = v; }

	public boolean hasChargingType() { return chargingType != -1; }
	public byte getChargingType() { return chargingType; }
	public void setChargingType(byte v) { chargingType = v; }

	public boolean hasMessageTransportType() { return messageTransportType != -1; }
	public byte getMessageTransportType() { return messageTransportType; }
	public void setMessageTransportType(byte v) { messageTransportType = v; }

	public boolean hasExpectedMessageTransportType() { return expectedMessageTransportType != -1; }
	public byte getExpectedMessageTransportType() { return expectedMessageTransportType; }
	public void setExpectedMessageTransportType(byte v) { expectedMessageTransportType = v; }

	public boolean hasSdpResponseType() { return sdpResponseType != -1; }
	public byte getSdpResponseType() { return sdpResponseType; }
	public void setSdpResponseType(byte v) { sdpResponseType = v; }

	public boolean hasDialogDirective() { return dialogDirective != -1; }
	public byte getDialogDirective() { return dialogDirective; }
	public void setDialogDirective(byte v) { dialogDirective = v; }

	public boolean hasMessageContentType() { return messageContentType != null; }
	public String getMessageContentType() { return messageContentType; }
	public void setMessageContentType(String v) { messageContentType = v; }

	public boolean hasExpectedMessageContentType() { return expectedMessageContentType != null; }
	public String getExpectedMessageContentType() { return expectedMessageContentType; }
	public void setExpectedMessageContentType(String v) { expectedMessageContentType = v; }

	public boolean hasDeliverRoute() { return deliverRoute != null; }
	public String getDeliverRoute() { return deliverRoute; }
	public void setDeliverRoute(String v) { deliverRoute = v; }

	/* WTS (type 66049). */

	public int getWtsOperationCode() { return wtsOperationCode; }
	public void setWtsOperationCode(int v) { wtsOperationCode = v; }

	public int getWtsRequestReference() { return wtsRequestReference; }
	public void setWtsRequestReference(int v) { wtsRequestReference = v; }

	public int getWTSErrorCode() { return wtsErrorCode; }
	public void setWTSErrorCode(int v) { wtsErrorCode = v; }

	/** 0 no error, 1 for error codes 0x01, 0x02, 0x15, 2 for others (set by WTSPDUListener). */
	public int getWtsErrorStatus() { return wtsErrorStatus; }
	public void setWtsErrorStatus(int v) { wtsErrorStatus = v; }

	public String getWTSUserId() { return wtsUserId; }
	public void setWTSUserId(String v) { wtsUserId = v; }

	public String getWTSServiceName() { return wtsServiceName; }
	public void setWTSServiceName(String v) { wtsServiceName = v; }
}
