package ru.ixravik.delta.core;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.Supplier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import ru.ixravik.delta.base.StackTrace;
import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.core.engine.CoreOperator;

public final class MainLogic extends MainLogicFunc {
	private static final Logger log = LoggerFactory.getLogger(MainLogic.class);
	private final DateFormat DATEFORMAT_ddMMyyyy = new SimpleDateFormat("ddMMyyyy");

	/**
	 * Stays -1 until zSetBigPrec sets it.
	 */
	private int PrecFlag = -1;

	/**
	 * The supplier reads tempPath each time it is called, not when the list is built.
	 */
	private ThreadList tlErrStrA = new ThreadList(mainLogicMultiThreads, new Supplier<File>() {
		@Override
		public File get() {
			return tempPath;
		}
	});

	private CExprValue c_expr_value1 = new CExprValue();
	private CExprValue c_expr_value2 = new CExprValue();

	private String c_exprt_long(final CoreOperator oper) {
		return switch(oper) {
			case PLUS           -> String.valueOf(c_expr_value1.longValue + c_expr_value2.longValue);
			// value2 holds the left operand and value1 the right, so MINUS gives value2 - value1,
			// and DIVISION, DEGREE and the comparisons read the same way.
			case MINUS          -> String.valueOf(c_expr_value2.longValue - c_expr_value1.longValue);
			// A zero divisor gives "0", or "-0" when the dividend is negative. A zero dividend
			// gives "0" without dividing.
			case DIVISION       -> c_expr_value1.longValue != 0
					? c_expr_value2.longValue != 0
						? getDoubleValue((double)c_expr_value2.longValue / c_expr_value1.longValue) : "0"
					: c_expr_value2.longValue < 0 ? "-0" : "0";
			case MULTIPLICATION -> String.valueOf(c_expr_value2.longValue * c_expr_value1.longValue);
			case DEGREE         -> getDoubleValue(Math.pow(c_expr_value2.longValue, c_expr_value1.longValue));
			case EQUAL          -> c_expr_value2.longValue == c_expr_value1.longValue ? "1" : "0";
			case GREATER_AND_EQUAL -> c_expr_value2.longValue >= c_expr_value1.longValue ? "1" : "0";
			case LESS_AND_EQUAL -> c_expr_value2.longValue <= c_expr_value1.longValue ? "1" : "0";
			case GREATER     -> c_expr_value2.longValue > c_expr_value1.longValue  ? "1" : "0";
			case NON_EQUAL,
				 NON_EQUAL2     -> c_expr_value2.longValue != c_expr_value1.longValue  ? "1" : "0";
			case LESS     -> c_expr_value2.longValue < c_expr_value1.longValue  ? "1" : "0";
			// Gives "1" only when the combined value is exactly 1. For example, 3 & 1 = 1 gives
			// "1", but 3 | 0 = 3 gives "0".
			case BIT_AND  -> (c_expr_value1.longValue & c_expr_value2.longValue) == 1 ? "1" : "0";
			case BIT_OR   -> (c_expr_value1.longValue | c_expr_value2.longValue) == 1 ? "1" : "0";
			// Operators without a long form yield null.
			default -> null;
		};
	}

	public static String zRemS(final String value) {
		final int length = value.length();

		if (length > 1) {
			int begin = 0;

			final char charFirst = value.charAt(0);
			boolean bExist = false;

			if (charFirst == '[') {
				if (value.charAt(length - 1) == ']')
					bExist = true;
			} else if (charFirst == '\'' && value.charAt(length - 1) == '\'')
				bExist = true;

			if (bExist) {
				if (length == 2)
					return "";
				begin++;
			}

			// A leading '!' is dropped even when there are no brackets or quotes. Both "[!ab]" and
			// "!ab" become "ab", and "[!]" becomes "".
			if (value.charAt(begin) == '!') {
				if (bExist && (length == 3))
					return "";
				begin++;
			}

			return value.substring(begin, (bExist ? length - 1 : length) );
		}
		return value;
	}

	public static String f_ldv_get_add_info(final String vol, final String id_vol) {
		return f_ldv_get_add_info(vol, id_vol, ";");
	}

	private static String f_ldv_get_add_info(final String vol, String id_vol, final String delim) {

		if (vol.isEmpty())
			return "";

		final String tmp_var = vol.toUpperCase();
		id_vol = id_vol.toUpperCase();

		// The key is matched without regard to case, as "~ID=". The value runs up to "~" followed
		// by delim. For vol "~A=12~;" and id "a", the value starts at 0+1+2 = 3 and pos2 is 5,
		// giving "12". A missing terminator makes the difference negative and yields "".
		final int pos1 = tmp_var.indexOf("~" + id_vol + "=");
		if (pos1 == -1)
			return "";

		final int pos2 = vol.indexOf("~" + delim, pos1 + id_vol.length() + 2);
		if ((pos2 - pos1 - id_vol.length() - 2) <= 0)
			return "";
		else
			return vol.substring(pos1 + id_vol.length() + 2, pos2);
	}
	public static String f_ldv_replace(final String vol, String str1, final String str2, final int lmode) {

		if ((str1.isEmpty())||(vol.isEmpty()))
			return vol;

		final String tmp_var = vol.toUpperCase();
		str1 = str1.toUpperCase();

		// Indexes found in the uppercased copy are applied to vol, so both must have the same
		// length. lmode -1 replaces every match. Any other value replaces only the first match,
		// searching from lmode, or from 0 when lmode is negative.
		int pos = tmp_var.indexOf(str1, lmode < 0 ? 0 : lmode);
		if (pos > -1) {
			final StringBuilder buf = new StringBuilder();
			int beg = 0;
			do {
				buf	.append(vol.substring(beg, pos))
					.append(str2);
				beg = pos + str1.length();
				if (lmode != -1)
					break;
				pos = tmp_var.indexOf(str1, beg);
			} while(pos > -1);
			buf.append(vol.substring(beg));
			return buf.toString();
		} else {
			return vol;
		}
	}

	private String f_ldv_replace2(final String vol, String str1, final String str2, final int lmode) {

		if ((str1.isEmpty())||(vol.isEmpty()))
			return vol;

		final String tmp_var = vol.toUpperCase();
		str1 = str1.toUpperCase();

		// Unlike f_ldv_replace, lmode is 1-based here, and 0 means replace all. Any other value
		// replaces one match only.
		int pos = tmp_var.indexOf(str1, lmode < 0 ? 0 : lmode - 1);
		if (pos > -1) {
			final StringBuilder buf = new StringBuilder();
			int beg = 0;
			do {
				buf	.append(vol.substring(beg, pos))
					.append(str2);
				beg = pos + str1.length();
				if (lmode != 0)
					break;
				pos = tmp_var.indexOf(str1, beg);
			} while(pos > -1);
			buf.append(vol.substring(beg));
			return buf.toString();
		} else {
			return vol;
		}
	}

	static String strLeft(final String value, final int len) {
		if (value == null || len <= 0)
			return "";
		else
			return len < value.length() ? value.substring(0, len) : value;
	}

	static String strRight(final String value, final int len) {
		if (value == null || len <= 0)
			return "";
		else
			return len < value.length() ? value.substring(value.length() - len) : value;
	}

	static String strMid(final String value, int pos, int len) {
		if (value == null || len <= 0 || pos >= value.length())
			return "";
		else {
			if (pos < 0)
				pos = 0;
			if (pos + len > value.length())
				len = value.length() - pos;
			// A negative pos is moved to 0, but len is not shortened to match.
			return len < value.length() ? value.substring(pos, pos + len) : value;
		}
	}

	private void MakeMessage(final String text, final String module_name)  {
		log.error("{}: {}", module_name, text);
	}

	private String zSetBigPrec(final String prec) {
		PrecFlag = to_int(prec);
		return "";
	}

	private static String zRoundStr(String vol)
	{ // Справа отбрасывает незначащие нули и лишнюю точку, если в числе есть десятичная точка
		// For example, "12.500" becomes "12.5" and "3.00" becomes "3". Values without a point are
		// left untouched.
		if (vol.contains(".")) {
			final int end = vol.length() - 1;
			int pos = end;

			while (vol.charAt(pos) == '0') {
				if (--pos < 0)
					return "";
			}

			if (pos < end)
				vol = vol.substring(0, pos + 1);

			if (vol.charAt(pos) == '.')
				vol = vol.substring(0, pos);
		}
		return vol;
	}

	private String zAddMessage(String message) {
		if (!message.isEmpty())
			tlErrStrA.add(message);
		return "";
	}

	private String zInitParm(final String sarg1) {
		// Only this name clears the list. The result is always "0".
		if (sarg1.equals("$ErrorArray$"))
				tlErrStrA.clear();
		return "0";
	}

	private static String zDecode(final List<String> params) {
		if (params.size() < 4) {
			log.error("zDecode: минимальное количество параметров 4. Передано {} - {}", params.size(), String.join(";", params));
			return "$Error$";
		}
		final String code = params.get(0);
		// The key/value pairs start at index 1 and the loop steps by two, so index must be odd or
		// the != test never stops. An even size gives size-1; an odd size gives size-2, so with
		// five params only the first key is compared and the last value serves as the default.
		final int index = params.size() - (params.size() % 2 == 0 ? 1 : 2);
		for (int i = 1; i != index; ++i) {
			if (code.equals(params.get(i++))) {
				return params.get(i);
			}
		}
		return params.get(params.size() - 1);
	}

	private static String zAbs(String value) {
		try {
			double vd = Math.abs(Double.parseDouble(value));
			final String result = getDoubleValue(vd);
			return result;
		}
		catch (NumberFormatException e) {
			return "0";
		}
	}

	private static String zZerom(List<String> params) {
		String res = zRemS(params.get(0));
		if(res.charAt(0) == '-')
			res = "0";
		return res;
	}

	private static String z_substr(List<String> params) {
		final String value = params.get(0);
		if(value.isEmpty())
			return "''";
		final int pos = to_int(params.get(1))-1;
		// pos is 0-based here, so pos == length still reaches strMid and yields "[]".
		if(pos > value.length())
			return "''";
		final int len = to_int(params.get(2));
		return "["+strMid(value, pos, len)+"]";
	}

	private static String zPos(final List<String> params, int arg3) {
		final String sarg2 = params.get(1);
		if (sarg2.isEmpty()) {
			return "0";
		} else {
			final String sarg1 = params.get(0);
			int result;

			// arg3 is a 1-based start. The result is the 1-based position, or 0 when nothing is
			// found.
			if (arg3 != -1)
				result = sarg1.indexOf(sarg2, arg3 - 1) + 1;
			else {
				int fromIndex = 0;
				result = 0;
				// Mode -1 counts matches, overlapping ones included, because the search resumes
				// one character after each hit. "aa" occurs twice in "aaa".
				while((fromIndex = sarg1.indexOf(sarg2, fromIndex)) >= 0) {
					++fromIndex;
					++result;
				}
			}
			return String.valueOf(result);
		}
	}

	private static String z_left(List<String> params)
	{
		try {
			// A non-integer length gives "$Error$". Otherwise the result is wrapped in single
			// quotes.
			final int len = Integer.parseInt(params.get(1));
			return "'"+strLeft(params.get(0), len)+"'";
		}
		catch (NumberFormatException e) {
			return "$Error$";
		}
	}

	private static String z_right(List<String> params)
	{
		try {
			final int len = Integer.parseInt(params.get(1));
			return "'"+strRight(params.get(0), len)+"'";
		}
		catch (NumberFormatException e) {
			return "$Error$";
		}
	}

	private static String z_ltrim(String sarg1) {
		int i;
		for (i = 0; i < sarg1.length(); i++)
			if (!Character.isWhitespace(sarg1.charAt(i)))
				break;
		return "'" + sarg1.substring(i) + "'";
	}

	private static String z_rtrim(String sarg1) {
		int i;
		for (i = sarg1.length() - 1; i >= 0; i--)
			if (!Character.isWhitespace(sarg1.charAt(i)))
				break;
		return "'" + sarg1.substring(0, i + 1) + "'";
	}

	private static String zFindS(final List<String> params) {
		String text = params.get(0);
		if (text.length() > 0) {
			final String value = params.get(1);
			if (value.length() > 0) {
				int pos = to_int(params.get(2));
				// A non-negative pos is a 1-based forward start. A negative pos counts back from
				// the end: -1 on a 10-char text searches backward from index 9.
				if (pos >= 0)
					pos = text.indexOf(value, pos - 1);
				else {
					pos += text.length();
					if (pos >= 0)
						pos = text.lastIndexOf(value, pos);
				}
				if (pos >= 0)
					return String.valueOf(pos + 1);
			}
		}
		return "0";
	}

	private static String z_trim(List<String> params) {
		final String sarg2 = params.get(1).toLowerCase();
		switch(sarg2.length()) {
			case 0:
				break;
			case 1:
				switch(sarg2.charAt(0)) {
					case 'r':
						return z_rtrim(params.get(0));
					case 'l':
						return z_ltrim(params.get(0));
				}
				break;
			// A mode longer than one char returns the text unquoted and untrimmed. An unknown
			// single char falls through to trim() on both sides, which cuts chars up to ' ', not
			// Character.isWhitespace.
			default:
				return params.get(0);
		}
		return "'" + params.get(0).trim() + "'";
	}

	private static String zNvl(final List<String> params) {
		final String sarg1 = params.get(0);
		return sarg1.isEmpty() ? params.get(1) : sarg1;
	}

	private static String pav_amask(final String s, final String m, String string_etalon, String number_etalon) {
		final int lm = m.length();

		if (lm == 0 || lm != s.length())
			return "0";

		if (string_etalon == null || string_etalon.isEmpty())
			string_etalon = "QWERTYUIOPASDFGHJKLZXCVBNM";
		if (number_etalon == null || number_etalon.isEmpty())
			number_etalon = "1234567890";

		int i = 0;
		do {
			final char c = s.charAt(i);
			final char cm = m.charAt(i);
			// '?' needs a char from string_etalon, '#' a char from number_etalon, and any other
			// mask char must match exactly. Matching is case-sensitive.
			switch (cm) {
				case '?':
					if (string_etalon.indexOf(c) < 0)
						return "0";
					break;

				case '#':
					if (number_etalon.indexOf(c) < 0)
						return "0";
					break;

				default:
					if (c != cm)
						return "0";
					break;
			}
		} while (++i < lm);
		return "1";
	}

	private static String zAMask(final List<String> params) {
		return pav_amask(params.get(0), params.get(1), params.get(2), params.get(3));
	}

	private static String zldvMakeLE(final String sarg1, final int width_i, final int width_f) {
		final String str_i;
		final String frac;
		final int pos = sarg1.indexOf('.');
		if (pos >= 0) {
			str_i = sarg1.substring(0, pos);
			frac = sarg1.substring(pos + 1);
		} else {
			str_i = sarg1;
			frac = "";
		}

		// Both parts are padded on the left only and never truncated. For "5.3" with widths 3 and
		// 2 the result is "005.03".
		int kk = width_i - str_i.length();
		String s1 = kk > 0 ? "0".repeat(kk) + str_i : str_i;
		kk = width_f - frac.length();
		String s2 = kk > 0 ? "0".repeat(kk) + frac: frac;
		return s1 + "." + s2;
	}

	private static String zldvMakeLE(final List<String> params) {
		return zldvMakeLE(params.get(0), to_int(params.get(1)), to_int(params.get(2)));
	}

	private static String zldvMakeLM(final List<String> pars) {
		int kk;

		if (pars.size() < 2) {
			log.error("zldvMakeLM: invalid args {}", String.join(";", pars));
			return "";
		}

		String sarg1 = pars.get(0);

		// With one width the whole value is padded and quoted. With more widths each dot-separated
		// section is padded to its own width and the result is not quoted.
		if (pars.size() == 2) {
			kk = to_int(pars.get(1)) - sarg1.length();
			if (kk > 0)
				return "'" + "0".repeat(kk) + sarg1 + "'";
			else
				return "'" + sarg1 + "'";
		} else {
			final StringBuilder ret = new StringBuilder();
			int beg = 0;
			for (int i = 1; i < pars.size(); i++) {
				String part = "";
				if (beg < sarg1.length()) {
					final int pos = sarg1.indexOf('.', beg);
					if (pos >= 0) {
						part = sarg1.substring(beg, pos);
						beg = pos + 1;
					} else {
						part = sarg1.substring(beg);
						beg = sarg1.length();
					}
				}

				kk = to_int(pars.get(i)) - part.length();

				if (ret.length() != 0)
					ret.append('.');

				if (kk > 0)
					ret.append("0".repeat(kk));

				ret.append(part);
			}

			// Text left after the last width is appended as is, up to any "..". For "1.2.3" with
			// width 2 the result is "01.2.3".
			if (beg < sarg1.length()) {
				final int pos = sarg1.indexOf("..", beg);
				if (ret.length() != 0)
					ret.append('.');

				ret.append(pos >= 0 ? sarg1.substring(beg, pos) : sarg1.substring(beg));
			}

			return ret.toString();
		}
	}

	/**
	 * For "00.010.000.5.00" the result is "10.0.5". An empty value forms one empty section, which
	 * counts as all zeros and gives "0".
	 */
	private static String zldvMakeLMC(final String value) {
		final var chars = value.toCharArray();

		// 1. Разделяем по точкам
		final List<char[]> sections = new ArrayList<>();
		int start = 0;
		for (int i = 0; i <= chars.length; i++) {
			if (i == chars.length || chars[i] == '.') {
				sections.add(Arrays.copyOfRange(chars, start, i));
				start = i + 1;
			}
		}

		// 2. Найдём первую секцию, не состоящую из нулей
		int startIdx = 0;
		for (; startIdx < sections.size(); startIdx++) {
			var s = sections.get(startIdx);
			boolean allZeros = true;
			for (int j = 0; j < s.length; j++) {
				if (s[j] != '0') {
					allZeros = false;
					break;
				}
			}
			if (!allZeros) break;
		}

		// 3. Найдём последнюю секцию, не состоящую из нулей
		int endIdx = sections.size() - 1;
		for (; endIdx >= startIdx; endIdx--) {
			var s = sections.get(endIdx);
			boolean allZeros = true;
			for (int j = 0; j < s.length; j++) {
				if (s[j] != '0') {
					allZeros = false;
					break;
				}
			}
			if (!allZeros) break;
		}

		// 4. Если все секции — нули, вернём "0"
		if (startIdx > endIdx) {
			return "0";
		}

		// 5. В каждой секции отбрасываем ведущие нули, но хотя бы одна цифра остаётся
		final StringBuilder result = new StringBuilder();
		for (int idx = startIdx; idx <= endIdx; idx++) {
			if (result.length() > 0) {
				result.append('.');
			}
			final var section = sections.get(idx);
			// найдём в данной секции первый не-ноль (оставляя хотя бы один символ)
			int i = 0;
			while (i < section.length - 1 && section[i] == '0') {
				i++;
			}
			// добавляем от i до конца
            result.append(Arrays.copyOfRange(section, i, section.length));
		}

		return result.toString();
	}

	private static String zD2N(final String date) {
		switch (date.length()) {
			case 8:
				// Turns ddMMyyyy or dd?MM?yyyy into yyyyMMdd. Any other length gives "0".
				return date.substring(4, 8) + date.substring(2, 4) + date.substring(0, 2);
			case 10:
				return date.substring(6, 10) + date.substring(3, 5) + date.substring(0, 2);
		}
		return "0";
	}

	private String zGetSysDate() {
		return DATEFORMAT_ddMMyyyy.format(Calendar.getInstance().getTime());
	}

	private static String zGetSysTime() {
		return new SimpleDateFormat("HH.mm").format(Calendar.getInstance().getTime());
	}

	private static String zGetChar(final String value) {
		final int val = to_int(value);
		// Values outside 0..255 are only logged. The low 8 bits are still decoded as Windows-1251.
		if ((val & ~0xFF) != 0)
			log.error("zGetChar: value='{}'", value);
		return new String(new byte[]{(byte) val}, SysUtils.csWindows1251);
	}

	private String zGetFillChar_chars;
	private String zGetFillChar_count;
	private String zGetFillChar_value;

	private String zGetFillChar(List<String> params) {
		final String chars = params.get(0);
		if (chars.length() > 0) {
			final String count = params.get(1);
			// Caches the last result. The key is the raw count text, so "3" and "03" are separate
			// entries. A non-positive count returns "" and leaves the cache as it was.
			if (chars.equals(zGetFillChar_chars) && count.equals(zGetFillChar_count))
				return zGetFillChar_value;
			else {
				final int iCount = to_int(count);
				if (iCount > 0) {
					zGetFillChar_chars = chars;
					zGetFillChar_count = count;
					return zGetFillChar_value = chars.repeat(iCount);
				}
			}
		}
		return "";
	}

	private static String zGetAddInfo(final List<String> params) {
		return f_ldv_get_add_info(params.get(0), params.get(1), "`");
	}

	private static boolean parseDate(final String val, final Calendar cal) {
		final int d1, m1, y1;
		switch(val.length()) {
			case 8:
				d1 = to_int(val.substring(0, 2));
				m1 = to_int(val.substring(2, 4));
				y1 = to_int(val.substring(4, 8));
				break;

			case 10:
				d1 = to_int(val.substring(0, 2));
				m1 = to_int(val.substring(3, 5));
				y1 = to_int(val.substring(6, 10));
				break;

			default:
				log.error("parseDate: Неизвестный формат даты '{}'", val);
				return false;
		}

		// A zero day, month or year is refused. Other out-of-range parts go through Calendar's
		// lenient rollover.
		if (d1 == 0 || m1 == 0 || y1 == 0) {
			log.error("parseDate: Неправильная дата '{}'", val);
			return false;
		}

		// clear() resets the time fields so only the parsed date remains.
		cal.clear();
		cal.set(y1, m1 - 1, d1);
		return true;
	}

	private static boolean parseTime(final String val, final Calendar cal) {
		if (val.length() != 19) {
			log.error("{}: Неизвестный формат времени '{}'", StackTrace.getFuncName(), val);
			return false;
		}

		final int Y1 = to_int(val.substring(0, 4), -1);
		final int M1 = to_int(val.substring(5, 7), -1);
		final int D1 = to_int(val.substring(8, 10), -1);

		final int h1 = to_int(val.substring(11, 13), -1);
		final int m1 = to_int(val.substring(14, 16), -1);
		final int s1 = to_int(val.substring(17, 19), -1);

		// February allows day 29 in any year.
		if (Y1 <= 0 || M1 <= 0 || D1 <= 0 || h1 == -1 || m1 == -1 || s1 == -1 || M1 > 12 || D1 > 31 || h1 > 23 || m1 > 59 || s1 > 59 || (M1 == 2 && D1 > 29)) {
			log.error("{}: Неправильное время '{}'", StackTrace.getFuncName(), val);
			return false;
		}

		cal.clear();
		cal.set(Y1, M1 - 1, D1, h1, m1, s1);
		return true;
	}

	private static String zFmtDate(final Calendar cal, final int len) {
		final String fmt;
		switch (len) {
			case 8:
				fmt = "ddMMyyyy";
				break;

			case 10:
				fmt = "dd-MM-yyyy";
				break;
			default:
				return "";
		}
		// The output shape follows the input length, so a 10-char date always comes back with '-'
		// separators whatever the input used.
		return new SimpleDateFormat(fmt).format(cal.getTime());
	}

	private static String zAddDay(final List<String> params)
	{
		final String date = params.get(0);
		if (date.isEmpty())
			return "";

		final Calendar cal = Calendar.getInstance();
		// An unparseable date is returned unchanged.
		if (!parseDate(date, cal))
			return date;

		final int dd = to_int(params.get(1));
		if (dd != 0)
			cal.add(Calendar.DATE, dd);

		return zFmtDate(cal, date.length());
	}

	private static String zDeltaDate(List<String> params)
	{
		final String date = params.get(0);
		if (date.isEmpty())
			return "";

		final Calendar cal = Calendar.getInstance();
		if (!parseDate(date, cal))
			return date;

		final int dd = to_int(params.get(3));
		if (dd != 0)
			cal.add(Calendar.DATE, dd);

		// Days are added first, then months, then years. Changing the order changes month-end
		// results: Jan 31 plus one day plus one month lands in March, while adding the month first
		// lands at the end of February.
		final int dm = to_int(params.get(2));
		if (dm != 0)
			cal.add(Calendar.MONTH, dm);

		final int dy = to_int(params.get(1));
		if (dy != 0)
			cal.add(Calendar.YEAR, dy);

		return zFmtDate(cal, date.length());
	}
}
