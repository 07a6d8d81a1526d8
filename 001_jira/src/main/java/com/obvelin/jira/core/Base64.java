package com.obvelin.jira.core;

import org.apache.log4j.Logger;

/**
 * Base64 encoder/decoder.
 */
public final class Base64 {

	private static final Logger LOG = Logger.getLogger(Base64.class);

	/**
	 * Indexed by char code. Entries are 0..63 for alphabet characters and -1 for every other code,
	 * so a lookup must first check that the code is below TABLE_SIZE.
	 */
	private final static byte[] DECODE_TABLE = new byte[128];
	private final static char[] ENCODE_TABLE = new char[64];
	private final static int TABLE_SIZE = 128;
	private final static int ALPHABET_SIZE = 64;
	private final static int BLOCK_BITS = 24;
	private final static int BYTE_BITS = 8;
	private final static int SHORT_BITS = 16;
	private final static int NIBBLE_BITS = 4;
	private final static int HIGH_BIT_MASK = -128;
	private final static char PAD = '=';

	/**
	 * Is chunking supported - false.
	 */
	private static final boolean CHUNKED = false;
	static {
		int i;
		int j;
		for (i = 0; i < TABLE_SIZE; i++)
			DECODE_TABLE[i] = -1;
		// 'A'..'Z' - > 0..25
		for (i = 'Z'; i >= 'A'; i--)
			DECODE_TABLE[i] = (byte) (i - 'A');
		// 'a'..'z' - > 26..51
		for (i = 'z'; i >= 'a'; i--)
			DECODE_TABLE[i] = (byte) (i - 'a' + 26);
		// '0'..'9' - > 52..61
		for (i = '9'; i >= '0'; i--)
			DECODE_TABLE[i] = (byte) (i - '0' + 52);
		// '+' - > 62
		DECODE_TABLE['+'] = 62;
		// '/' - > 63
		DECODE_TABLE['/'] = 63;
		for (i = 0; i <= 25; i++)
			ENCODE_TABLE[i] = (char) ('A' + i);

		for (i = 26, j = 0; i <= 51; i++, j++)
			ENCODE_TABLE[i] = (char) ('a' + j);
		for (i = 52, j = 0; i <= 61; i++, j++)
			ENCODE_TABLE[i] = (char) ('0' + j);
		ENCODE_TABLE[62] = '+';
		ENCODE_TABLE[63] = '/';
	}

	/**
	 * Whether whitespace is allowed in the data during decoding.
	 * 
	 * @param ch
	 *            a char
	 */
	protected static boolean isWhitespace(char ch) {
		return ch == ' ' || ch == '\r' || ch == '\n' || ch == '\t';
	}

	/**
	 * Whether the char is padding.
	 * 
	 * @param ch
	 *            a char.
	 * 
	 * @return boolean
	 */
	protected static boolean isPadding(char ch) {
		return ch == PAD;
	}

	/**
	 * Whether a character is in Base64Char.
	 * 
	 * @param ch
	 *            a char to test
	 * 
	 * @return boolean
	 */
	protected static boolean isBase64Char(char ch) {
		return (ch < TABLE_SIZE) && DECODE_TABLE[ch] != -1;
	}

	/**
	 * Validates char is whitespace, padding, or a character in the base64
	 * alphabet.
	 * 
	 * @param ch
	 *            a char to test
	 * 
	 * @return boolean
	 */
	protected static boolean isValidSymbol(char ch) {
		return (isWhitespace(ch) || isPadding(ch) || isBase64Char(ch));
	}

	/**
	 * Encodes a sequence of bytes using the Base64 encoding. The resulting
	 * string does not contain whitespace, and those strings are also
	 * predictable in length.
	 *
	 * @param source
	 *            the byte sequence to encode.
	 * 
	 * @return the encoded string.
	 */
	public static String encode(byte[] source) {

		if (source == null) {
			return null;
		}

		int encsize, size, mod, num;

		// Works in bits. Every 24 bits (3 bytes) become 4 characters, and a remainder of 8 or 16
		// bits becomes one more padded group. For example, 5 bytes are 40 bits, which gives num 1,
		// mod 16 and 8 characters ending in one '='.
		size = source.length * BYTE_BITS;

		if (size == 0) {
			return "";
		}

		mod = size % BLOCK_BITS;
		num = size / BLOCK_BITS;

		// may need some padding
		encsize = (mod != 0) ? (num + 1) * 4 : num * 4;

		char[] encoded = new char[encsize];

		byte b1, b2, b3;
		for (int i = 0, k = 0, n = 0; i < num; i++) {
			b1 = source[n++];
			b2 = source[n++];
			b3 = source[n++];

			// l1 keeps the low 4 bits of b2 and l0 the low 2 bits of b1. They become the high bits
			// of the third and second characters.
			byte l1 = (byte) (b2 & 15);
			byte l0 = (byte) (b1 & 3);

			// signed shifts positive, so
			// lets cast our way around the shift
			// problems
			byte i1 = (byte) (((b1 & HIGH_BIT_MASK) == 0) ? (b1 >> 2) : ((b1 >> 2) ^ 192));
			byte i2 = (byte) (((b2 & HIGH_BIT_MASK) == 0) ? (b2 >> 4) : ((b2 >> 4) ^ 240));
			byte i3 = (byte) (((b3 & HIGH_BIT_MASK) == 0) ? (b3 >> 6) : ((b3 >> 6) ^ 252));

			encoded[k++] = ENCODE_TABLE[i1];
			encoded[k++] = ENCODE_TABLE[i2 | (l0 << 4)];
			encoded[k++] = ENCODE_TABLE[(l1 << 2) | i3];
			// The low 6 bits of b3 form the fourth character of the group.
			encoded[k++] = ENCODE_TABLE[b3 & 63];
		}

		// tack on padding.
		if (mod == BYTE_BITS) {
			// One leftover byte gives two characters: its top 6 bits, then its last 2 bits
			// followed by four zero bits. Then come two '='.
			b1 = source[num * 3];

			byte l0 = (byte) (b1 & 3);

			byte i1 = (byte) (((b1 & HIGH_BIT_MASK) == 0) ? (b1 >> 2) : ((b1 >> 2) ^ 192));

			encoded[encoded.length - 4] = ENCODE_TABLE[i1];
			encoded[encoded.length - 3] = ENCODE_TABLE[l0 << 4];
			encoded[encoded.length - 2] = PAD;
			encoded[encoded.length - 1] = PAD;
		} else if (mod == SHORT_BITS) {
			// Two leftover bytes give three characters and a single '='.
			b1 = source[num * 3];
			b2 = source[num * 3 + 1];

			byte l1 = (byte) (b2 & 15);
			byte l0 = (byte) (b1 & 3);

			byte i1 = (byte) (((b1 & HIGH_BIT_MASK) == 0) ? (b1 >> 2) : ((b1 >> 2) ^ 192));
			byte i2 = (byte) (((b2 & HIGH_BIT_MASK) == 0) ? (b2 >> 4) : ((b2 >> 4) ^ 240));

			encoded[encoded.length - 4] = ENCODE_TABLE[i1];
			encoded[encoded.length - 3] = ENCODE_TABLE[i2 | (l0 << 4)];
			encoded[encoded.length - 2] = ENCODE_TABLE[l1 << 2];
			encoded[encoded.length - 1] = PAD;
		}

		return new String(encoded);
	}

	/**
	 * Decodes a string containing characters in the Base64 alphabet.
	 * 
	 * @param s
	 *            the Base64 String to decode; whitespace is ignored
	 * 
	 * @return an array containing decoded data or null if the length of s is
	 *         not dividable by 4 or the data is not valid Base64.
	 */
	public static byte[] decode(String s) {

		if (s == null) {
			return null;
		}

		// toCharArray returns a new array, so stripping whitespace in place leaves s unchanged.
		// len counts the characters kept at the front.
		char[] base64Data = s.toCharArray();

		int len = stripWhitespace(base64Data);

		if (len % 4 != 0) {
			return null;// should be divisible by four
		}

		int numberQuadruple = (len / 4);

		// Empty or whitespace-only input decodes to an empty array, not null.
		if (numberQuadruple == 0) {
			return new byte[0];
		}

		byte d1, d2, d3, d4;

		// Sized for full groups. The padded branches below copy into an array 1 or 2 bytes
		// shorter.
		byte[] decoded = new byte[numberQuadruple * 3];

		char c1, c2, c3, c4;
		int encodedIndex = 0;
		int decodedIndex = 0;

		// Every group but the last must be four alphabet characters. A '=' here returns null, so
		// padding is accepted only in the final group.
		for (int i = 0; i < numberQuadruple - 1; i++) {

			if (!isBase64Char((c1 = base64Data[encodedIndex++])) || !isBase64Char((c2 = base64Data[encodedIndex++]))
					|| !isBase64Char((c3 = base64Data[encodedIndex++])) || !isBase64Char((c4 = base64Data[encodedIndex++]))) {
				return null;// if found "no data" just return null
			}

			d1 = DECODE_TABLE[c1];
			d2 = DECODE_TABLE[c2];
			d3 = DECODE_TABLE[c3];
			d4 = DECODE_TABLE[c4];

			// Four 6-bit values pack into three bytes, split as 6+2, 4+4 and 2+6 bits.
			decoded[decodedIndex++] = (byte) (d1 << 2 | d2 >> 4);
			decoded[decodedIndex++] = (byte) (((d2 & 0xf) << 4) | ((d3 >> 2) & 0xf));
			decoded[decodedIndex++] = (byte) (d3 << 6 | d4);
		}

		if (!isBase64Char(c1 = base64Data[encodedIndex++]) || !isBase64Char(c2 = base64Data[encodedIndex++])) {
			return null;// if found "no data" just return null
		}

		d1 = DECODE_TABLE[c1];
		d2 = DECODE_TABLE[c2];

		c3 = base64Data[encodedIndex++];
		c4 = base64Data[encodedIndex++];
		if (isPadding(c3) && isPadding(c4)) { // xx==
			if ((d2 & 0xf) != 0) {// last 4 bits should be zero
				return null;
			}

			// This group holds one data byte. For example, 2 groups ending in '==' give 4 bytes.
			byte[] tmp = new byte[numberQuadruple * 3 - 2];

			System.arraycopy(decoded, 0, tmp, 0, numberQuadruple * 3 - 3);

			tmp[decodedIndex] = (byte) (d1 << 2 | d2 >> 4);

			return tmp;
		} else if (!isPadding(c3) && isPadding(c4)) { // xxx=
			d3 = DECODE_TABLE[c3];
			if ((d3 & 3) != 0) {// last 2 bits should be zero
				return null;
			}
			// This group holds two data bytes, so the result is one byte shorter than full groups.
			byte[] tmp = new byte[numberQuadruple * 3 - 1];

			System.arraycopy(decoded, 0, tmp, 0, numberQuadruple * 3 - 3);
			tmp[decodedIndex++] = (byte) (d1 << 2 | d2 >> 4);
			tmp[decodedIndex] = (byte) (((d2 & 0xf) << 4) | ((d3 >> 2) & 0xf));

			return tmp;

		} else if (isBase64Char(c3) && isBase64Char(c4)) {// xxxx
			d3 = DECODE_TABLE[c3];
			d4 = DECODE_TABLE[c4];
			decoded[decodedIndex++] = (byte) (d1 << 2 | d2 >> 4);
			decoded[decodedIndex++] = (byte) (((d2 & 0xf) << 4) | ((d3 >> 2) & 0xf));
			decoded[decodedIndex++] = (byte) (d3 << 6 | d4);
		} else {
			return null;
		}

		return decoded;
	}

	/**
	 * Removes whitespace from the array in place.
	 * 
	 * @return the number of remaining characters at the start of the array
	 */
	protected static int stripWhitespace(char[] data) {
		// Returns 0 for null. Otherwise it moves non-whitespace characters to the front and leaves
		// the tail beyond the count unchanged.
		if (data == null) {
			return 0;
		}

		int bytesCopied = 0;
		int dataLength = data.length;

		for (int i = 0; i < dataLength; i++) {
			if (!isWhitespace(data[i])) {
				data[bytesCopied++] = data[i];
			}
		}

		return bytesCopied;
	}

}
