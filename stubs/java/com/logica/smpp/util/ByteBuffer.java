// Stand-in for the outside SMPP library com.logica.smpp (written from its callers and SMPP 3.4).
package com.logica.smpp.util;

/** A byte array handed to the PDU setters. */
public class ByteBuffer {
	/**
	 * This only wraps a fixed array, while the real library's ByteBuffer also grows by appending.
	 */
	private final byte[] buffer;

	public ByteBuffer(byte[] buffer) {
		this.buffer = buffer == null ? new byte[0] : buffer;
	}

	public byte[] getBuffer() {
		return buffer;
	}
}
