/*
 * Formats a long value with a short Russian abbreviation of a TimeUnit, either value first or unit
 * first, through String.format with a default or caller-supplied pattern.
 */
package ru.ixravik.delta.foiv.common.utility;

import java.util.concurrent.TimeUnit;

public class TimeUnitUtil {

	private TimeUnitUtil() {};
	
	public static String valueTimeunitToString(long val, TimeUnit tu) {
		// With the default pattern, 5 and MINUTES give "5 мин.".
		return valueTimeunitToString(val, tu, "%d %s");
	}
	public static String valueTimeunitToString(long val, TimeUnit tu, String fmt) {
		// A caller pattern receives the value first and the name second, so it must place %d
		// before %s.
		return String.format(fmt, val, getTimeunitName(tu));
	}
	public static String timeunitValueToString(TimeUnit tu, long tu_value) {
		// The default pattern starts with a separator, so HOURS and 3 give ", час.: 3", ready to
		// append to a longer text.
		return timeunitValueToString(tu, tu_value, ", %s: %d");
	}
	public static String timeunitValueToString(TimeUnit tu, long tu_value, String fmt) {
		return String.format(fmt, getTimeunitName(tu), tu_value);
	}

	/** Вспомогательный метод, возвращающий русское название для базовых единиц времени
	 * 
	 * @param tu - единица измерения времени TimeUnit
	 * @return наименование единицы измерения на русском языке
	 */
	private static String getTimeunitName(TimeUnit tu) {
		// A null unit gives an empty name, so the default pattern yields "5 " for 5 and null.
		if (tu==null)
			return "";
		
		switch (tu) {
			case DAYS    : return "сут.";      
			case HOURS   : return "час.";      
			case MINUTES : return "мин.";      
			case SECONDS : return "сек.";      
			case MILLISECONDS : return "мсек."; 
			case MICROSECONDS : return "мксек."; 
			case NANOSECONDS : return "нсек."; 
			// Every current TimeUnit constant is listed above; any other constant would appear
			// under its enum name.
			default: return tu.name();
		}
	}

	
}
