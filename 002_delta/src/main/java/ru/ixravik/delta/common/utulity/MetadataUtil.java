package ru.ixravik.delta.common.utulity;

import java.util.HashMap;
import java.util.Map;

/**
 * Метаданные - делимитированные строки с разделителями ~, ; или =.
 */
public class MetadataUtil {
	/**
	 * Формирование Map для сегментов метаданных.
	 * Разделитель сегментов ~~ или ~;~, символ = разделяет сегмент на имя:значение;
	 * формат выглядит так ~BankId=9999~;~FileId=0711.ai35rb.123456.commit=в отправку~;~;  
	 * 
	 * @param md
	 * @return Map имя сегмента - значение
	 */
	public static Map<String, String> getMetadataSegmentMap(final String md) {
		Map<String, String> segmap = new HashMap<>();

		if (md != null) {
			// A separator is "~", any number of ";" with spaces, then "~", so "~~" and "~;~" both
			// split. The -1 limit keeps trailing empty pieces; they have no "=" and are dropped
			// below.
			String[] arr = md.split("~(\\s*;\\s*)*~", -1);
			for (String s: arr) {
				// Removes a leftover leading "~" or trailing "~;" at the ends. Limit 2 keeps later
				// "=" in the value: "~BankId=9999~;~FileId=a=b~;~" gives BankId=9999 and
				// FileId=a=b.
				String[] segval = s.replaceAll("^;*\\s*~|~\\s*;*$", "").split("=", 2);
				if (segval.length == 2) {
					// The name is trimmed but the value is not; on a duplicate name the later
					// segment wins.
					segmap.put(segval[0].trim(), segval[1]);
				}
			}
		}

		return segmap;
	}

	/**
	 * Возвращает значение фильтра в метаданных
	 * @param md
	 * @param segment
	 * @return значение сегмента или null
	 */
	public static String getMetadataSegmentValue(final String md, final String segment) {
		Map<String, String> segmap = getMetadataSegmentMap(md);

		// null for a missing segment or a null md.
		return segmap.containsKey(segment) ? segmap.get(segment) : null;
	}

	/**
	 * Not implimented constructor for util class
	 */
	private MetadataUtil() {
	}
}
