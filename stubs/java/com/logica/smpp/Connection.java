// Stand-in for the outside SMPP library com.logica.smpp (written from its callers and SMPP 3.4).
package com.logica.smpp;

import com.logica.smpp.pdu.PDU;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** A byte stream to the other side, with PDU framing on top. */
public abstract class Connection {
	/** Largest command_length accepted. */
	private static final int MAX_PDU = 1 << 20;

	public abstract void open() throws IOException;

	public abstract void close() throws IOException;

	public abstract boolean isOpened();

	public abstract void send(byte[] data) throws IOException;

	public abstract InputStream getInputStream() throws IOException;

	/** Limits how long a read may block (ms; 0 = no limit). */
	public abstract void setReceiveTimeout(int millis) throws IOException;

	/** Reads one whole PDU; null when the stream ends between PDUs. */
	public PDU receive() throws IOException {
		InputStream in = getInputStream();
		byte[] head = new byte[4];
		int n = read(in, head, 0);
		if (n == 0)
			return null;
		if (n < 4)
			throw new EOFException("stream ended inside a PDU");
		int length = java.nio.ByteBuffer.wrap(head).getInt();
		if (length < 16 || length > MAX_PDU)
			throw new IOException("bad command_length " + length);
		byte[] whole = new byte[length];
		System.arraycopy(head, 0, whole, 0, 4);
		if (read(in, whole, 4) < length)
			throw new EOFException("stream ended inside a PDU");
		try {
			return PDU.createPDU(whole);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/** Fills buf from off on; returns how far it got before the stream ended. */
	private static int read(InputStream in, byte[] buf, int off) throws IOException {
		while (off < buf.length) {
			int n = in.read(buf, off, buf.length - off);
			if (n < 0)
				break;
			off += n;
		}
		return off;
	}
}
