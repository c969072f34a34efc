/*
 * Small text helpers: character classification against the external font's codes, number and time
 * formatting into strings built on a buffer from GeneralUtils, and literal substring replace and
 * split.
 */
package engine;

public final class TextFormat {

	public static char newlineChar = '\n';
	public static char openBracketChar = '[';
	public static char closeBracketChar = ']';
	public static char percentChar = '%';
	public static char hashChar = '#';
	public static char caretChar = '^';
	public static char ampersandChar = '&';
	public static char atChar = '@';
	public static char tabChar = '\t';
	public static char spaceChar = ' ';

	public static int[] digitBuffer = new int[10];

	public static byte isDigit(char ch) {
		return (byte) (charClass(ch) == 4 ? 1 : 0);
	}

	/**
	 * Non-digits give -1: 'a' yields -1, while '7' yields 7.
	 */
	public static int digitValue(char ch) {
		int res = ch - '0';
		if ((res < 0) || (res > 9)) {
			res = -1;
		}
		return res;
	}

	/**
	 * Returns 1 for digits, and for ASCII letters and symbols whose low byte is not among
	 * Painter.externalFont.charCodes. Non-ASCII characters, NUL and ASCII characters covered by
	 * the font give 0.
	 */
	public static byte classifyChar(char ch) {
		byte res = 0;
		int charCls = charClass(ch);
		if (charCls == 4) {
			res = 1;
		} else if ((charCls == 64) || (charCls == 8) || (charCls == 32)) {
			boolean valid = false;
			for (int i = 0; i < Painter.externalFont.charCodes.length; i++) {
				if ((byte) ch == Painter.externalFont.charCodes[i]) {
					valid = true;
					break;
				}
			}

			if (valid == false) res = 1;
		}
		return res;
	}

	/**
	 * The classes are 0 for NUL, 1 above 127, 4 for digits, 8 for upper case, 32 for lower case
	 * and 64 for any other ASCII character.
	 */
	private static byte charClass(char ch) {
		byte res = 0;
		if (ch == 0) return res;

		if (ch > 127) {
			res = 1;
			return res;
		}

		if ((ch >= '0') && (ch <= '9')) {
			res = 4;
		} else if ((ch >= 'A') && (ch <= 'Z')) {
			res = 8;
		} else if ((ch >= 'a') && (ch <= 'z')) {
			res = 32;
		} else {
			res = 64;
		}
		return res;
	}

	public static String formatDuration(byte useMills, long seconds) {

		long secsTotal = seconds;

		// 3725 seconds gives 1 hour, 2 minutes and 5 seconds, formatted as 01:02:05.
		int hour = (int) (secsTotal / 3600);
		secsTotal -= hour * 3600L;
		int min = (int) (secsTotal / 60);
		secsTotal -= min * 60;
		int second = (int) (secsTotal);

		String text = TextFormat.formatTime(hour, min, second);
		return text;
	}

	public static String formatPercent(int val, int accuracy) {
		StringBuffer bf = GeneralUtils.obtainStringBuffer();

		int base = 10;
		// The value is read with one implied decimal. For 1234 with accuracy 2, this appends 123.,
		// then the digit 4, then (4 - 4) / 10 = 0, giving 123.40%.
		int res = val / base;
		bf.append(res);
		bf.append(".");
		int v = val - res * base;
		base = 10;
		for (int i = 0; i < accuracy; i++) {
			if (i == 0) {
				digitBuffer[i] = v % base;
			} else {
				digitBuffer[i] = (v % base - digitBuffer[i - 1]) / (base / 10);
			}
			base = base * 10;
			bf.append(digitBuffer[i]);
		}
		bf.append("%");
		return bf.toString();
	}

	public static String formatTime(int hours, int minutes, int second ) {
		String sHour = padNumber(hours, 2);
		String sMin = padNumber(minutes, 2);
		String sSec = padNumber(second, 2);
		StringBuffer bf = GeneralUtils.obtainStringBuffer();
		bf.append(sHour);
		bf.append(":");
		bf.append(sMin);
		bf.append(":");
		bf.append(sSec);

		String text = bf.toString();
		bf.setLength(0);
		return text;
	}

	public static String formatCount(long val) {
		StringBuffer bf = GeneralUtils.obtainStringBuffer();
		// Values of 10000 and above are shown in units of 10000 with one truncated decimal and the
		// 万 suffix, so 123456 becomes 12.3万.
		if (val >= 10000) {
			bf.append(val / 10000);
			long v = val % 10000;
			v = v / 1000;
			bf.append(".");
			bf.append(v);
			bf.append("万");
		} else {
			bf.append(val);
		}
		String text = bf.toString();
		bf.setLength(0);
		return text;
	}

	/**
	 * The target is matched literally, not as a regular expression. The search resumes after the
	 * inserted text, so a replacement containing the target is not replaced again; replacing X
	 * with YY in aXbX gives aYYbYY.
	 */
	public static String replaceAll(String str, String regex, String replacement) {
		String res = str;
		int index = -1;
		index = str.indexOf(regex);
		int step = regex.length();
		while (index >= 0) {
			res = str.substring(0, index);
			res = res + replacement;
			res = res + str.substring(index + step);
			str = res;
			index = str.indexOf(regex, index + replacement.length());
		}
		return res;
	}

	public static String[] split(String str, String flag) {
		String[] res = null;
		ObjectList ls = new ObjectList();
		int indexA = str.indexOf(flag);
		while (indexA >= 0) {
			String sub = str.substring(0, indexA);
			ls.add(sub);
			str = str.substring(indexA + flag.length());
			indexA = str.indexOf(flag);
		}
		// Empty pieces between adjacent delimiters are kept, but an empty trailing piece is
		// dropped. Splitting a,,b, on a comma gives a, an empty string and b.
		if (str.length() > 0) {
			ls.add(str);
		}
		res = new String[ls.size];
		for (int i = 0; i < ls.size; i++) {
			res[i] = (String) ls.items[i];
		}
		return res;
	}

	// Left-pads the number with zeros to two digits
	private static String padNumber(int num, int digits) {
		int v = num;
		StringBuffer bf = GeneralUtils.obtainStringBuffer();
		int count;
		int divisor = 100000;
		// count ends as the number of digits in num, up to 6. For 7, the divisor falls from 100000
		// to 1 before 7/1 is nonzero, so count is 1 and the output is 07. Zero is treated as one
		// digit and gives 00.
		if (v != 0) {
			count = 6;
			while (count > 0) {
				if (v / divisor != 0) {
					break;
				} else {
					divisor = divisor / 10;
					count--;
				}
			}
		} else {
			count = 1;
		}
		if (count < 2) {
			int padding = 2 - count;
			for (int i = 0; i < padding; i++) {
				bf.append("0");
			}
		}
		bf.append(num);
		String res = bf.toString();
		bf.setLength(0);
		return res;
	}

}
