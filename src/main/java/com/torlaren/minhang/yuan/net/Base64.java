package com.torlaren.minhang.yuan.net;

/**
 * Standard Base64 (RFC 2045 alphabet, '=' padding, no line breaks), as used for the Basic auth
 * header.
 */
public class Base64 {

	private static final char[] ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	/**
	 * Encodes len bytes of data starting at offset.
	 */
	public static String encode(byte[] data, int offset, int len) {
		StringBuilder sb = new StringBuilder((len + 2) / 3 * 4);
		int end = offset + len;
		for (int i = offset; i < end; i += 3) {
			int b0 = data[i] & 0xff;
			int b1 = i + 1 < end ? data[i + 1] & 0xff : 0;
			int b2 = i + 2 < end ? data[i + 2] & 0xff : 0;
			sb.append(ALPHABET[b0 >> 2]);
			sb.append(ALPHABET[((b0 & 0x03) << 4) | (b1 >> 4)]);
			sb.append(i + 1 < end ? ALPHABET[((b1 & 0x0f) << 2) | (b2 >> 6)] : '=');
			sb.append(i + 2 < end ? ALPHABET[b2 & 0x3f] : '=');
		}
		return sb.toString();
	}
}
