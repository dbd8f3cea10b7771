// Stand-in for the outside SMPP library com.logica.smpp (written from its callers and SMPP 3.4).
package com.logica.smpp;

import java.io.ByteArrayOutputStream;

/**
 * The GSM 03.38 default alphabet, unpacked: one septet per byte. The extension table is reached
 * through the escape 0x1B. Characters outside both tables encode as '?'.
 */
public class GSM7CharSet {
	private static final int ESC = 0x1B;
	/** Index = septet; 0x1B (the escape) holds \uFFFF, which is never encoded. */
	private static final String BASIC =
	        "@\u00A3$\u00A5\u00E8\u00E9\u00F9\u00EC\u00F2\u00C7\n\u00D8\u00F8\r\u00C5\u00E5"
	        + "\u0394_\u03A6\u0393\u039B\u03A9\u03A0\u03A8\u03A3\u0398\u039E\uFFFF\u00C6\u00E6\u00DF\u00C9"
	        + " !\"#\u00A4%&'()*+,-./"
	        + "0123456789:;<=>?"
	        + "\u00A1ABCDEFGHIJKLMNO"
	        + "PQRSTUVWXYZ\u00C4\u00D6\u00D1\u00DC\u00A7"
	        + "\u00BFabcdefghijklmno"
	        + "pqrstuvwxyz\u00E4\u00F6\u00F1\u00FC\u00E0";
	private static final String EXTENSION = "\f^{}\\[~]|\u20AC";
	private static final byte[] EXTENSION_CODES = { 0x0A, 0x14, 0x28, 0x29, 0x2F, 0x3C, 0x3D, 0x3E, 0x40, 0x65 };

	public static byte[] encode(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; text != null && i < text.length(); i = text.offsetByCodePoints(i, 1)) {
			int c = text.codePointAt(i);
			int basic = c == 0xFFFF ? -1 : BASIC.indexOf(c);
			int ext = EXTENSION.indexOf(c);
			if (basic >= 0) {
				out.write(basic);
			} else if (ext >= 0) {
				out.write(ESC);
				out.write(EXTENSION_CODES[ext]);
			} else {
				out.write('?');
			}
		}
		return out.toByteArray();
	}

	/**
	 * An escape before an unknown code reads as that code's basic character; a trailing escape is
	 * dropped; octets above 0x7F are no septets and read as '?'.
	 */
	public static String decode(byte[] septets) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; septets != null && i < septets.length; i++) {
			int b = septets[i] & 0xFF;
			if (b == ESC) {
				if (++i == septets.length)
					break;
				b = septets[i] & 0xFF;
				int ext = indexOf(EXTENSION_CODES, b);
				if (ext >= 0) {
					text.append(EXTENSION.charAt(ext));
					continue;
				}
				if (b == ESC) // escape to a further table, which this one does not have
					continue;
			}
			text.append(b < 0x80 ? BASIC.charAt(b) : '?');
		}
		return text.toString();
	}

	private static int indexOf(byte[] codes, int b) {
		for (int i = 0; i < codes.length; i++)
			if (codes[i] == b)
				return i;
		return -1;
	}
}
