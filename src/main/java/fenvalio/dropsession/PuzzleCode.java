package fenvalio.dropsession;

public final class PuzzleCode {

	private static int Char2Digit(char c, int digit) {
		int code = 0;
		if (c >= 'a' && c <= 'z')
			code = c - 'a';
		else if (c >= 'A' && c <= 'Z')
			code = c - 'A';
		else if (c >= '0' && c <= '9')
			code = ('z' - 'a' + 1) + (c - '0');
		// Each character is offset by its position mod 4, undoing the shift Digit2Char applies.
		return code - digit % 4;
	}

	/*
	 * encoding and checksum algorithm. The 40 bits of a code are, from the
	 * lowest: a 10 bit checksum, the 10 bit rotation count, the 10 bit puzzle
	 * code and 10 dummy bits. The bits are then permuted by swapping bit pairs
	 * according to swapWith, and written as 8 characters of 5 bits each.
	 */
	private static final int NBITS_CHAR = 5;
	private static final int STRLEN = 8;
	private static final int NBITS = NBITS_CHAR * STRLEN;
	private static byte[] swapWith = { 23, 5, 17, 28, 36, 1, 34, 7, 13, 38, 24,
			32, 19, 8, 31, 21, 35, 2, 27, 12, 20, 15, 37, 0,
			10, 33, 29, 18, 3, 26, 39, 14, 11, 25, 6, 16, 4, 22, 9, 30 };

	/**
	 * The checksum XORs the three 10-bit fields with a seed; bits above 30 are ignored.
	 */
	private static int Checksum(long puzzleCode) {
		int cs = 0x25;
		for (int i = 0; i < 3; i++) {
			cs ^= (int) (puzzleCode & 0x3ff);
			puzzleCode = puzzleCode >> 10;
		}
		return cs;
	}

	/**
	 * Decode the puzzle code from alphanumerical string. Will check the checksum.
	 * 
	 * @param code
	 *                   A string of letters and decimal digits.
	 * @return Information about the puzzle code, <code>null</code> if the
	 *         length or the checksum is wrong.
	 */
	public static PuzzleCodeInfo Decode(String code) {
		// Codes must be exactly 8 characters, 40 bits of 5 each.
		if (code.length() != STRLEN)
			return null;
		long dword = PuzzleCode.String2Long(code);
		dword = SwapBits(dword);
		/* apply checksum method. */
		int checksum = (int) (dword & 0x3ff);
		dword >>= 10;
		if (checksum != PuzzleCode.Checksum(dword))
			return null;
		/* extract components. */
		PuzzleCodeInfo info = new PuzzleCodeInfo();
		info.numRotation = (int) (dword & 0x3ff);
		dword >>= 10;
		info.puzzleCode = (int) (dword & 0x3ff);
		dword >>= 10;
		info.dummy = (int) (dword & 0x3ff);
		return info;
	}

	private static char Digit2Char(int i, int digit) {
		int code;
		Assert.Check(i >= 0 && i < (1 << NBITS_CHAR));
		code = i + digit % 4;
		if (code < 'z' - 'a' + 1)
			return (char) ('A' + code);
		code -= 'z' - 'a' + 1;
		if (code < 10)
			return (char) ('0' + code);
		else
			return 'A';
	}

	public static String Encode(PuzzleCodeInfo code) {
		long dword = ((long) (code.dummy & 0x3ff) << 20)
				| ((long) (code.puzzleCode & 0x3ff) << 10)
				| Math.min(code.numRotation, 1023);
		long cs = PuzzleCode.Checksum(dword);
		dword = (dword << 10) | (cs & 0x3ff);
		dword = PuzzleCode.SwapBits(dword);
		return Long2String(dword);
	}

	private static String Long2String(long dword) {
		StringBuffer encoded = new StringBuffer(STRLEN);
		for (int i = 0; i < STRLEN; i++) {
			encoded.append(PuzzleCode.Digit2Char((int) dword
					& ((1 << NBITS_CHAR) - 1), i));
			dword = dword >> NBITS_CHAR;
		}
		return encoded.toString();
	}

	private static long String2Long(String string) {
		long dword = 0;
		for (int i = STRLEN - 1; i >= 0; i--)
			dword = (dword << NBITS_CHAR)
					| PuzzleCode.Char2Digit(string.charAt(i), i);
		return dword;
	}

	private static long SwapBits(long dword) {
		for (int i = 0; i < NBITS; i++) {
			int j;
			long iMask, jMask;
			j = swapWith[i];
			// Each pair appears twice in swapWith; swapping only when i > j does it once, which
			// makes SwapBits its own inverse.
			if (i <= j)
				continue;
			iMask = (long) 1 << Math.max(i, j);
			jMask = (long) 1 << Math.min(i, j);
			int k = Math.abs(i - j);
			/* swap the two bits. */
			dword = dword & ~(iMask | jMask) | ((dword & iMask) >> k)
					| ((dword & jMask) << k);
		}
		return dword;
	}
}
