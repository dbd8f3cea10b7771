// Stand-in for the outside SMPP library com.logica.smpp (written from its callers and SMPP 3.4).
package com.logica.smpp.pdu;

import com.logica.smpp.Data;
import com.logica.smpp.pdu.tlv.TLV;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An SMPP 3.4 PDU: the 16-byte header (command_length, command_id, command_status,
 * sequence_number, all big-endian), the mandatory body of the subclass, then the optional
 * parameters (tag, length, value), kept here generically as tag -> raw value.
 */
public abstract class PDU {
	private static int lastSequenceNumber = 0;

	private final int commandId;
	private int commandStatus = 0;
	private int sequenceNumber = 0;
	private final Map<Short, byte[]> optionals = new LinkedHashMap<Short, byte[]>();

	protected PDU(int commandId) {
		this.commandId = commandId;
	}

	public int getCommandId() {
		return commandId;
	}

	public int getCommandStatus() {
		return commandStatus;
	}

	public void setCommandStatus(int commandStatus) {
		this.commandStatus = commandStatus;
	}

	/** 0 means not set. */
	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	/** Takes the next number from the one counter all PDUs share (1 .. 0x7FFFFFFF, then 1 again). */
	public void assignSequenceNumber() {
		synchronized (PDU.class) {
			if (lastSequenceNumber == 0x7FFFFFFF)
				lastSequenceNumber = 0;
			sequenceNumber = ++lastSequenceNumber;
		}
	}

	public boolean isRequest() {
		return (commandId & 0x80000000) == 0;
	}

	/** The optional parameters, live and in insertion order: tag -> raw value. */
	public Map<Short, byte[]> getOptionals() {
		return optionals;
	}

	public void setExtraOptional(TLV tlv) {
		setOptional(tlv.getTag(), tlv.getValue());
	}

	/** The unsigned big-endian value of a 1, 2 or 4 octet parameter; -1 when absent (or of another size). */
	public int getOptionalInt(short tag) {
		byte[] v = optionals.get(tag);
		if (v == null || (v.length != 1 && v.length != 2 && v.length != 4))
			return -1;
		int value = 0;
		for (byte b : v)
			value = (value << 8) | (b & 0xFF);
		return value;
	}

	protected void setOptional(int tag, byte[] value) {
		if (value.length > 0xFFFF)
			throw new IllegalArgumentException("optional parameter 0x" + Integer.toHexString(tag)
			        + " longer than 65535 octets");
		optionals.put((short) tag, value);
	}

	/** Sets a 1, 2 or 4 octet integer parameter. */
	protected void setOptionalInt(int tag, int size, int value) {
		byte[] v = new byte[size];
		for (int i = size - 1; i >= 0; i--, value >>= 8)
			v[i] = (byte) value;
		setOptional(tag, v);
	}

	/** Mandatory body; nothing by default. */
	void writeBody(Out out) {
	}

	void readBody(java.nio.ByteBuffer in) {
	}

	/** The whole PDU as sent on the wire. */
	public byte[] getData() {
		// This gives a plain byte array, where the real library's getData gives its own
		// ByteBuffer.
		Out out = new Out();
		out.int4(0);
		out.int4(commandId);
		out.int4(commandStatus);
		out.int4(sequenceNumber);
		writeBody(out);
		for (Map.Entry<Short, byte[]> e : optionals.entrySet()) {
			out.int2(e.getKey());
			out.int2(e.getValue().length);
			out.bytes(e.getValue());
		}
		byte[] data = out.toByteArray();
		java.nio.ByteBuffer.wrap(data).putInt(0, data.length);
		return data;
	}

	/**
	 * Decodes one whole PDU (header included). Unknown command ids give a PDU that keeps its body
	 * as it came. A malformed PDU throws IllegalArgumentException.
	 */
	public static PDU createPDU(byte[] whole) {
		// Unlike the real library, whose createPDU takes its ByteBuffer and throws
		// UnknownCommandIdException on an unknown id, this builds a Raw PDU, and bad input throws
		// only IllegalArgumentException.
		java.nio.ByteBuffer in = java.nio.ByteBuffer.wrap(whole);
		try {
			if (in.getInt() != whole.length)
				throw new IllegalArgumentException("command_length " + in.getInt(0) + " but " + whole.length + " octets");
			int id = in.getInt();
			PDU pdu = create(id);
			if (pdu == null)
				pdu = new Raw(id);
			pdu.commandStatus = in.getInt();
			pdu.sequenceNumber = in.getInt();
			pdu.readBody(in);
			while (in.hasRemaining()) {
				short tag = in.getShort();
				byte[] value = new byte[in.getShort() & 0xFFFF];
				in.get(value);
				pdu.optionals.put(tag, value);
			}
			return pdu;
		} catch (BufferUnderflowException e) {
			throw new IllegalArgumentException("malformed PDU: too short", e);
		}
	}

	/** An empty PDU of a known command id, else null. */
	static PDU create(int id) {
		switch (id) {
		case Data.GENERIC_NACK: return new GenericNack();
		case Data.BIND_RECEIVER: return new BindReceiver();
		case Data.BIND_TRANSMITTER: return new BindTransmitter();
		case Data.BIND_TRANSCEIVER: return new BindTransciever();
		case Data.BIND_RECEIVER_RESP:
		case Data.BIND_TRANSMITTER_RESP:
		case Data.BIND_TRANSCEIVER_RESP: return new BindResponse(id);
		case Data.SUBMIT_SM: return new SubmitSM();
		case Data.SUBMIT_SM_RESP: return new SubmitSMResp();
		case Data.DELIVER_SM: return new DeliverSM();
		case Data.DELIVER_SM_RESP: return new DeliverSMResp();
		case Data.DATA_SM: return new DataSM();
		case Data.DATA_SM_RESP: return new DataSMResp();
		case Data.UNBIND: return new Unbind();
		case Data.UNBIND_RESP: return new UnbindResp();
		case Data.ENQUIRE_LINK: return new EnquireLink();
		case Data.ENQUIRE_LINK_RESP: return new EnquireLinkResp();
		case Data.WTS_REQUEST: return new WTSRequest();
		case Data.WTS_ACK: return new WTSAck();
		default: return null;
		}
	}

	public String toString() {
		return getClass().getSimpleName() + "[id=0x" + Integer.toHexString(commandId) + " status=" + commandStatus
		        + " seq=" + sequenceNumber + "]";
	}

	static int u8(java.nio.ByteBuffer in) {
		return in.get() & 0xFF;
	}

	/** A C-Octet String: ISO-8859-1 up to the NUL (or the end of the buffer). */
	static String cstr(java.nio.ByteBuffer in) {
		int start = in.position();
		// A string missing its NUL ends at the buffer's end without error, though SMPP 3.4
		// requires the NUL.
		while (in.hasRemaining() && in.get() != 0) {
		}
		int end = in.position() - (in.position() > start && in.get(in.position() - 1) == 0 ? 1 : 0);
		return new String(in.array(), start, end - start, StandardCharsets.ISO_8859_1);
	}

	static byte[] rest(java.nio.ByteBuffer in) {
		byte[] rest = new byte[in.remaining()];
		in.get(rest);
		return rest;
	}

	static String nonNull(String s) {
		return s == null ? "" : s;
	}

	/** Throws unless s (null counts as "") fits a field of max octets including its NUL. */
	static String checkLength(String s, int max, String field) throws WrongLengthOfStringException {
		s = nonNull(s);
		if (s.length() > max - 1)
			throw new WrongLengthOfStringException(field + " longer than " + (max - 1) + " characters: \"" + s + '"');
		return s;
	}

	/** The encoder for bodies: big-endian integers and C-Octet Strings. */
	static final class Out extends ByteArrayOutputStream {
		void int1(int v) {
			write(v);
		}

		void int2(int v) {
			write(v >> 8);
			write(v);
		}

		void int4(int v) {
			int2(v >> 16);
			int2(v);
		}

		void bytes(byte[] b) {
			write(b, 0, b.length);
		}

		void cstr(String s) {
			bytes(nonNull(s).getBytes(StandardCharsets.ISO_8859_1));
			write(0);
		}
	}

	/** A PDU of a command id this library does not know; the body is kept as it came. */
	static final class Raw extends PDU {
		private byte[] body = new byte[0];

		Raw(int commandId) {
			super(commandId);
		}

		void readBody(java.nio.ByteBuffer in) {
			body = rest(in);
		}

		void writeBody(Out out) {
			out.bytes(body);
		}
	}
}
