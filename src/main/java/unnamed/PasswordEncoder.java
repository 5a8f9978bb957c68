/*
 * Computes the MD5 digest of a string's UTF-8 bytes and returns it as 32 lower-case hex digits.
 * The input is padded to whole 64-byte blocks, and each block runs 64 rounds over a four-word
 * state. The digest is that state's bytes, written low byte first.
 */
package unnamed;

/**
 * MD5 of a password as 32 lower-case hex digits (CLDC has no MessageDigest).
 */
public class PasswordEncoder {
	private static final int[] SHIFTS = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };

	public static String encode(String text) {
		byte[] msg;
		try {
			msg = text.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			msg = text.getBytes();
		}
		// Padding: 0x80, zeros, then the bit length (little endian) to a multiple of 64 bytes.
		int blocks = (msg.length + 8) / 64 + 1;
		// blocks leaves room for the 0x80 byte and the 8-byte length: 55 bytes give (63/64)+1 = 1
		// block, while 56 bytes give 64/64+1 = 2 blocks, because 56+1+8 exceeds 64.
		byte[] buf = new byte[blocks * 64];
		System.arraycopy(msg, 0, buf, 0, msg.length);
		buf[msg.length] = (byte) 0x80;
		long bits = (long) msg.length * 8;
		for (int i = 0; i < 8; i++) {
			buf[buf.length - 8 + i] = (byte) (bits >>> (8 * i));
		}
		int[] h = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };
		int[] w = new int[16];
		for (int b = 0; b < blocks; b++) {
			for (int i = 0; i < 16; i++) {
				int o = b * 64 + i * 4;
				// Each 32-bit word is read little-endian from four bytes; the & 0xff stops sign
				// extension of negative bytes.
				w[i] = (buf[o] & 0xff) | (buf[o + 1] & 0xff) << 8 | (buf[o + 2] & 0xff) << 16 | (buf[o + 3] & 0xff) << 24;
			}
			int a = h[0], bb = h[1], c = h[2], d = h[3];
			for (int i = 0; i < 64; i++) {
				int f, g;
				if (i < 16) {
					f = (bb & c) | (~bb & d);
					g = i;
				} else if (i < 32) {
					f = (d & bb) | (~d & c);
					g = (5 * i + 1) % 16;
				} else if (i < 48) {
					f = bb ^ c ^ d;
					g = (3 * i + 5) % 16;
				} else {
					f = c ^ (bb | ~d);
					g = (7 * i) % 16;
				}
				// The sine table: floor(abs(sin(i + 1)) * 2^32).
				int k = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
				// The rotate amount repeats in groups of four within each 16-round stage; for
				// example, round 21 uses SHIFTS[4 + 1] = 9.
				int s = SHIFTS[(i / 16) * 4 + i % 4];
				int t = a + f + k + w[g];
				a = d;
				d = c;
				c = bb;
				bb = bb + (t << s | t >>> (32 - s));
			}
			h[0] += a;
			h[1] += bb;
			h[2] += c;
			h[3] += d;
		}
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < 16; i++) {
			// Word i/4 gives byte i%4 by shifting 8*(i%4) bits, so the output takes each word's
			// low byte first.
			int v = (h[i / 4] >>> (8 * (i % 4))) & 0xff;
			// Two single hex digits are appended per byte, so a byte like 0x0a becomes "0a" and
			// the result is always 32 characters.
			hex.append(Integer.toHexString(v >> 4)).append(Integer.toHexString(v & 0xf));
		}
		return hex.toString();
	}
}
