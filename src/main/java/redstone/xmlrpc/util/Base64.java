/*
 * Converts between raw bytes and Base64 text using the standard alphabet with '=' padding. encode
 * packs each group of up to three input bytes into a 24-bit int and reads it back as four 6-bit
 * indexes into alphabet, where index 64 yields the padding character. decode uses the reverse
 * table codes, filled once by the static initializer, to turn each valid character back into 6
 * bits. It first counts valid characters to size its output exactly, then streams bits through an
 * accumulator, so padding, whitespace and other stray characters anywhere in the input are
 * skipped.
 */
package redstone.xmlrpc.util;

import redstone.xmlrpc.XmlRpcMessages;

/**
 * Class to convert byte arrays to Base 64.
 */
public class Base64 {
	// --------------------------------------------------------------
	// Alphabet used to encode the input data in base 64. The last
	// character ('=') is the padding character.

	private static char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="
	    .toCharArray();

	/**
	 * Reverse lookup from a character code to its 6-bit value; every entry not set below,
	 * including '=', stays -1 and marks a character to skip.
	 */
	private static byte[] codes = new byte[256];
	static {
		for (int i = 0; i < 256; i++)
			codes[i] = -1;
		for (int i = 'A'; i <= 'Z'; i++)
			codes[i] = (byte) (i - 'A');
		for (int i = 'a'; i <= 'z'; i++)
			codes[i] = (byte) (26 + i - 'a');
		for (int i = '0'; i <= '9'; i++)
			codes[i] = (byte) (52 + i - '0');
		codes['+'] = 62;
		codes['/'] = 63;
	}

	/**
	 * Decodes base 64 encoded data. Characters outside the base 64 alphabet
	 * (including padding) are ignored.
	 * 
	 * @param data
	 *          The data to be decoded from base 64.
	 * @return The decoded bytes.
	 */

	public static byte[] decode(byte[] data) {
		int tempLen = data.length;
		for (int ix = 0; ix < data.length; ix++) {
			// Negative bytes are tested first because indexing codes with them would throw
			// ArrayIndexOutOfBoundsException.
			if ((data[ix] < 0) || codes[data[ix]] < 0)
				--tempLen; // ignore non-valid chars and padding
		}
		// calculate required length:
		// -- 3 bytes for every 4 valid base64 chars
		// -- plus 2 bytes if there are 3 extra base64 chars,
		// or plus 1 byte if there are 2 extra.

		int len = (tempLen / 4) * 3;
		// Example: "TWE=" has 3 valid characters, so len is 0 + 2 = 2 bytes; a remainder of 1 adds
		// nothing, since 6 bits cannot fill a byte.
		if ((tempLen % 4) == 3)
			len += 2;
		if ((tempLen % 4) == 2)
			len += 1;

		byte[] out = new byte[len];

		// accum may overflow at the top of the int, which is harmless because only the 8 bits just
		// above shift are ever read.
		int shift = 0; // # of excess bits stored in accum
		int accum = 0; // excess bits
		int index = 0;

		// we now go through the entire array (NOT using the 'tempLen' value)
		for (int ix = 0; ix < data.length; ix++) {
			int value = (data[ix] < 0) ? -1 : codes[data[ix]];

			if (value >= 0) // skip over non-code
			{
				accum <<= 6; // bits shift up by 6 each time thru
				shift += 6; // loop, with new bits being put in
				accum |= value; // at the bottom.
				if (shift >= 8) // whenever there are 8 or more shifted in,
				{
					shift -= 8; // write them out (from the top, leaving any
					// Trace for "TWFu": values 19, 22, 5 and 46 give the bit string 01001101
					// 01100001 01101110, written as the bytes 77, 97 and 110.
					out[index++] = (byte) ((accum >> shift) & 0xff); // excess at the bottom
					// for next iteration.
				}
			}
		}

		// if there is STILL something wrong we just have to throw up now!
		if (index != out.length) {
			// Compares the bytes written with the size precomputed from the valid-character count;
			// the message text comes from XmlRpcMessages.
			throw new RuntimeException(XmlRpcMessages.getString("Base64.InvalidDataLength"));
		}

		return out;
	}

	/**
	 * This function transforms a byte array with arbitrary data into base64
	 * encoding. To do so it operates on 3 byte units from the data array and
	 * transfers the result to 4 chars where the content will be limited to 0..63
	 * range. This is then used to get the correct character from the precomputed
	 * alphabet; missing input bytes are padded with '='.
	 * 
	 * @param data
	 *          The byte array to be encoded in base64
	 * @return A char array with content in base64 encoding.
	 */
	public static char[] encode(byte[] data) {
		// Example: 4 input bytes give (4 + 2) / 3 * 4 = 8 chars; empty input gives an empty array.
		char[] out = new char[((data.length + 2) / 3) * 4];
		// 3 bytes encode to 4 chars. Output is always an even
		// multiple of 4 characters.

		for (int i = 0, index = 0; i < data.length; i += 3, index += 4) {
			boolean quad = false;
			boolean trip = false;

			// Masking with 0xFF stops negative bytes from sign-extending into the higher bits of
			// val.
			int val = (0xFF & (int) data[i]);
			val <<= 8;
			if ((i + 1) < data.length) {
				val |= (0xFF & (int) data[i + 1]);
				trip = true;
			}
			val <<= 8;
			if ((i + 2) < data.length) {
				val |= (0xFF & (int) data[i + 2]);
				quad = true;
			}
			// Output is filled from the last char backwards; a missing third byte makes the fourth
			// char '=', a missing second byte also makes the third '=', so "M" encodes to "TQ==".
			out[index + 3] = alphabet[(quad ? (val & 0x3F) : 64)];
			val >>= 6;
			out[index + 2] = alphabet[(trip ? (val & 0x3F) : 64)];
			val >>= 6;
			out[index + 1] = alphabet[val & 0x3F];
			val >>= 6;
			out[index] = alphabet[val & 0x3F];
		}
		return out;
	}

}
