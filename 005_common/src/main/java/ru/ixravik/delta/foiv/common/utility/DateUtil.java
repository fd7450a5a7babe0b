package ru.ixravik.delta.foiv.common.utility;

import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * Преобразователи дат {@code String <--> java.util.Date java.time.LocalDateTime}
 */

public class DateUtil {
	
	/**
	 * "yyyy-MM-dd"
	 */
	public static final String FMT_YMD = "yyyy-MM-dd";
	
	/**
	 * "dd-MM-yyyy"
	 */
	public static final String FMT_DMY = "dd-MM-yyyy";
	
	/**
	 * "dd.MM.yyyy HH:mm:ss"
	 */
	public static final String FMT_DMY_HMS = "dd.MM.yyyy HH:mm:ss";
	
	/**
	 * "dd.MM.yyyy HH:mm:ss.SSS"
	 */
	public static final String FMT_DMY_HMS_SSS = "dd.MM.yyyy HH:mm:ss.SSS";
	
	private DateUtil() {
	}
	
	/**
	 * Создаёт дату по формату {@code ISO_LOCAL_DATE java.util.Date}
	 * @param dateYmd Строка в формате {@code ISO_LOCAL_DATE 'yyyy-MM-dd'}
	 * @return {@code java.util.Date}
	 * @throws DateTimeParseException Ошибка формата
	 */
    public static Date toDate(String dateYmd) throws DateTimeParseException {
    	// Null maps to null. An empty or blank string still reaches LocalDate.parse and throws
    	// DateTimeParseException.
    	if (dateYmd==null) {
    		return null;
    	} else {
	        // This is midnight in the JVM default zone, so the resulting instant depends on the
	        // host's zone setting.
	        return Date.from(LocalDate.parse(dateYmd)
	                .atStartOfDay()
	                .atZone(ZoneId.systemDefault())
	                .toInstant());
    	}
    }
    
    /**
     * Создаёт дату по формату
     * @param date Строка даты
     * @param fmt Формат строки из java.time.format.DateTimeFormatter
     * @return java.util.Date
     * @throws DateTimeParseException Ошибка формата
     */
    public static Date toDate(String date, String fmt) throws DateTimeParseException {
    	if (date==null) {
    		return null;
    	} else {
	        // fmt is a DateTimeFormatter pattern and must be non-null. It must resolve to a full
	        // date.
	        return Date.from(LocalDate.parse(date, DateTimeFormatter.ofPattern(fmt))
	                .atStartOfDay()
	                .atZone(ZoneId.systemDefault())
	                .toInstant());
    	}
    }

    
    /**
     * Создаёт дату по формату {@code toDate}
     * @param date Строка даты
     * @param fmt Формат из java.time.format.DateTimeFormatter
     * @return java.util.Date
     * @throws DateTimeParseException Ошибка формата
     * @see #toDate(String, String)
     */
    public static Date toDateTime(String date, String fmt) throws DateTimeParseException {
    	if (date==null) {
    		return null;
    	} else {
	        // The pattern must contain time fields. Otherwise LocalDateTime cannot be resolved and
	        // parsing throws.
	        return Date.from(LocalDateTime.parse(date, DateTimeFormatter.ofPattern(fmt))
	                .atZone(ZoneId.systemDefault())
	                .toInstant());
    	}
    }    
    
    
    /**
     * Представляет дату в формате {@code FMT_DMY}
     * @param date Дата
     * @return Строка даты или null
     */
    public static String fromDate(Date date) throws IllegalArgumentException, DateTimeException {
    	if (date==null) {
    		return null;
    	}
    	// The one-argument form yields dd-MM-yyyy, while a null fmt in the two-argument form gives
    	// yyyy-MM-dd.
    	return fromDate(date, FMT_DMY);
    }
    
    
    
    /**
     * Представляет дату в указанном формате или {@code FMT_YMD}
     * @param date Дата
     * @return Строка формате "2022-06-30"
     * @throws IllegalArgumentException Ошибка преобразования
     * @throws DateTimeException Ошибка формата
     */
    public static String fromDate(Date date, String fmt) throws IllegalArgumentException, DateTimeException {
    	if (date==null) {
    		return null;
    	}
    	// A new SimpleDateFormat is made per call because that class is not thread-safe. Its
    	// pattern letters follow SimpleDateFormat, not DateTimeFormatter.
    	return (new SimpleDateFormat(fmt == null ? FMT_YMD : fmt)).format(date);
    }
    
    
    /**
     * Представляет дату в указанном формате или {@code FMT_DMY_HMS} 
     * @param ldt Дата
     * @return Дата в формате FMT_DMY_HMS или fmt из DateTimeFormatter
     * @throws IllegalArgumentException Ошибка формата
     */
    public static String fromLocalDateTime(LocalDateTime ldt, String fmt) throws IllegalArgumentException {
    	if (ldt == null) {
    		return null;
    	}
    	return DateTimeFormatter.ofPattern(fmt==null ? FMT_DMY_HMS : fmt).format(ldt);
    }
    

    
    /**
     * @param ldt strDateTime 
     * @param fmt Форматировщик {@link java.time.format.DateTimeFormatter}
     * @return Дата или null если строка пустая
     * @throws DateTimeParseException Ошибка формата
     */
    public static LocalDateTime toLocalDateTime(String ldt, String fmt) throws DateTimeParseException {
    	// Unlike the toDate methods, blank input also yields null here.
    	if (ldt==null || ldt.isBlank()) { 
    		return null;
    	}
    	return LocalDateTime.parse(ldt, DateTimeFormatter.ofPattern(fmt==null ? FMT_DMY_HMS : fmt));
    }


     /**
     * Преобразует {@code LocalDateTime} в количество секунд с начала эпохи в системной зоне
     * @param ldt Дата
     * @return Секунды или 0 если дата не задана
     * @throws IllegalArgumentException Ошибка формата
     */
    public static long fromLocalDateTimeToEpoch(LocalDateTime ldt) throws IllegalArgumentException {
    	if (ldt==null) { 
    		// 0 is also the result for the epoch instant itself, so callers cannot tell a missing
    		// date from it.
    		return 0;
    	}
    	// A local time inside a DST gap is moved forward by the gap length. A time in an overlap
    	// takes the earlier offset.
    	return ldt.atZone(ZoneId.systemDefault()).toEpochSecond();
    }


    /**
     * Преобразует {@code LocalDateTime} в количество миллисекунд с начала эпохи в системной зоне
     * @param ldt
     * @return Миллисекунды или 0 если дата не задана
     * @throws IllegalArgumentException Ошибка формата
     */
    public static long fromLocalDateTimeToEpochMs(LocalDateTime ldt) throws IllegalArgumentException {
    	// The value keeps the millisecond part of the time. For example,
    	// 10:00:00.750 gives 750 ms more than 10:00:00.
    	return ldt==null ? 0 : ldt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

}
