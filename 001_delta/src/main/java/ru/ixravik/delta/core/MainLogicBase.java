package ru.ixravik.delta.core;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.base.ValueByPtr;
import ru.ixravik.delta.core.data.HashMapIgnoreKeyCase;
import ru.ixravik.delta.core.services.ProfileComponent;

/**Класс MainLogicBase (см. {@link MainLogic}) в котором инициализируются и используются системные переменные.
 * {@link #debug} - флаг отладки,
 * {@code jdebug != null} - флаг записи лог файла {@code jdebug.txt}
 */
class MainLogicBase {
	private static final Logger log = LoggerFactory.getLogger(MainLogicBase.class);

	/** флаг отладки, из переменной окружения DELTA_CORE_DEBUG */
	protected static boolean debug;

	/** флаг записи лога JDEBUG.txt - по умолчанию  */
	protected static boolean defaultJDebug;

	/** flushJDebug - флаг для быстрого обновления файла JDEBUG */
	private static boolean flushJDebug;

	/**
	 * {@code Set<String> debugFilter} фильтр для {@link #debug}.
	 * Формат переменной окружения: Пример {@code DELTA_CORE_DEBUG_FILTER=УТ,Формат}
	 */
	protected final static Set<String> debugFilter;
	
	/** Флаг записи в файле JDEBUG.txt текущего локального времени */
	private static final boolean writeLocalTime;

	/** jdebug файл */
	protected JDebug jdebug;

	protected ProfileComponent profile = new ProfileComponent();

	/** Объект - хранение DataModel datamodel */
	protected StoreDataModel dataModel;

	/** ключ - Error, код ошибки, описание ошибки */
	protected final static String ERROR = "$Error$";

	/** ключ - CURRENT_SEGMENT */
	protected final static String CURRENT_SEGMENT = "$current$segment";

	/** ключ - CURRENT_CODE */
	protected final static String CURRENT_CODE = "$current$code";

	/* ключ - CODE_BAL_FOR_VALID, может быть как в реквизитах , так и в сегментах */
	protected final static String CODE_BAL_FOR_VALID = "$CodeBal4Valid$";

	/** ключ - XML_OUT_FILE.xml */
	protected final static String XML_OUT_FILE = "$XMLOutFile$";

	/** Количество попыток проверить на удаление objFile */
	protected final static long NUMBER_ATTEMPTS_DELETE = 10;

	/** шаблон {@code "[^а-яёА-ЯЁa-zA-Z0-9]+"} */
	protected final static Pattern ALPHA_NUMBER_PATTERN = Pattern.compile("[^\u0430-\u044f\u0451\u0410-\u042f\u0401a-zA-Z0-9]+");

	static {
		// DELTA_CORE_JDEBUG: 0 - выключен, 1 - включен, 2 - включен со сбросом буфера после каждой записи
		final String sJDebug = System.getenv("DELTA_CORE_JDEBUG");
		// "[012]?" also matches the empty string, so an empty variable turns JDebug on without
		// flushing. An unset or any other value leaves both flags off.
		if (sJDebug != null  && sJDebug.matches("[012]?")) {
			defaultJDebug = !sJDebug.equals("0");
			flushJDebug = sJDebug.equals("2");	
		} else {
			defaultJDebug = false;
			flushJDebug = false;
		}
		if (Config.isRunJVM()) {
			log.info("JDebug default is {}", defaultJDebug);
		}
		Set<String> envFilter = null;
		// DELTA_CORE_DEBUG is read only when the logger has debug level enabled. Otherwise debug
		// stays false whatever the variable holds.
		if (log.isDebugEnabled()) {
			debug = SysUtils.getenv("DELTA_CORE_DEBUG");
			if (debug) {
				final String filter = System.getenv("DELTA_CORE_DEBUG_FILTER");
				if (filter != null && !filter.isBlank()) {
					// Entries are split on commas without trimming, so "A, B" yields " B".
					// debugFilter stays null when debug is off or the variable is blank.
					envFilter = new HashSet<String>(Arrays.asList(filter.split(",")));
				}
			}				
		} else {
			debug = false;
		}
		debugFilter = envFilter;

		// Local time is written unless the variable is exactly "NO"; unset means on.
		writeLocalTime = !"NO".equals(System.getenv("DELTA_CORE_JDEBUG_LOCALTIME"));
	}

	/**
	 * FileWriter, set OutputStreamWriter and set windows-1251 
	 * @param fileName string
	 * @param append boolean
	 * @return OutputStreamWriter
	 * @throws FileNotFoundException if file is not found
	 */
	static OutputStreamWriter getFileWriter(final String fileName, final boolean append) throws FileNotFoundException{
		return getFileWriter(fileName, append, SysUtils.csWindows1251);
	}

	/**
	 * FileWriter, set OutputStreamWriter and set utf8 
	 * @param fileName string
	 * @param append boolean
	 * @return OutputStreamWriter
	 * @throws FileNotFoundException  if file is not found
	 */
	protected static OutputStreamWriter getFileWriterUTF8(final String fileName, final boolean append) throws FileNotFoundException{
		return getFileWriter(fileName, append, StandardCharsets.UTF_8);
	}

	/**
	 * With JDebug off the write is silently dropped, except under Config.isRunJVM(), where it
	 * throws.
	 */
	public void WriteDebugFile (String string2write, Object... params) {
		if (jdebug != null) 
			jdebug.write(string2write, params);
		else {
			if (Config.isRunJVM()) {
				throw new RuntimeException("JDebug is off"); 
			}
		}
	}

	public void flushJDebug () {
		if (jdebug != null)
			jdebug.flush();
	}

	public void closeJDebug() {
		if (jdebug != null)
			jdebug.close();
	}

	public File getFileJdebug() {
		return jdebug != null ? jdebug.getFile() : null;
	}

	/** Consumer для реквизитов  */
	@FunctionalInterface
	public interface ConsumerKeyValue {
		void accept(String key, String value);
	}

	/**
	 * обработка записей ~id=val~;
	 * @param val - входная строка
	 * @param consumer - действие
	 * @param error - действие в случае ошибки 
	 */
	public static void var2Map(String val, ConsumerKeyValue consumer, Consumer<String> error) {

		// A pair runs from '~' to the next "~;", and the key ends at the first '='. For example
		// "~a=1~;~b=x=y~;" gives a=1 and b=x=y. Text outside pairs is skipped. val must not be
		// null.
		int pos1, pos2, pos3 = 0;
		while ((pos1 = val.indexOf('~', pos3))>=0) {
			pos2 = val.indexOf('=', pos1);
			if (pos2 < 0) {
				final String message = "var2Map: \u043d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u044b\u0439 \u0444\u043e\u0440\u043c\u0430\u0442 \u043f\u0440\u0435\u0434\u0441\u0442\u0430\u0432\u043b\u0435\u043d\u0438\u044f \u043a\u043b\u044e\u0447=\u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0435: "+val;
				if (error != null) {
					error.accept(message);
				} else {
					log.error(message);
				}
				// Parsing stops at the first malformed pair; pairs before it have already reached
				// the consumer.
				break;
			}
			pos3 = val.indexOf("~;", pos2+1);
			if (pos3 < 0) {
				final String message = "var2Map: \u043d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u044b\u0439 \u0444\u043e\u0440\u043c\u0430\u0442 \u043f\u0435\u0440\u0435\u0447\u0438\u0441\u043b\u0435\u043d\u0438\u044f \u043f\u0430\u0440 \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0439: "+val;
				if (error != null) {
					error.accept(message);
				} else {
					log.error(message);
				}
				break;
			}
			consumer.accept(val.substring(pos1+1, pos2), val.substring(pos2+1,pos3));
			// Skips the two characters of "~;" so the next search starts after the pair.
			pos3+=2;
		}
	}

	public static void var2Map(final String val, final ConsumerKeyValue consumer) {
		var2Map(val, consumer, null);
	}

	/**
	 * вход строка формата ~id=val~;, выход хэшмап ключ - значение
	 * @param val входная строка
	 * @param ignoreCase  регистр ключей
	 * @param error действие в случае ошибки
	 * @return хэшмап
	 */
	public static Map<String, String> var2Map(final String val, final boolean ignoreCase, final Consumer<String> error) {

		// The returned empty map is immutable, so callers must not add to it.
		if (val == null || val.isEmpty())
			return Collections.emptyMap();

		// Holders let the lambdas change state, since captured locals must be effectively final.
		ValueByPtr<Map<String, String>> result = new ValueByPtr<>(ignoreCase ? new HashMapIgnoreKeyCase(): new HashMap<>());
		ValueByPtr<List<String>> names = new ValueByPtr<>();

		var2Map(val, (key, value) -> {
			// A repeated key overwrites the earlier value. Its name is collected and reported once
			// after parsing.
			if (result.value.put(key, value) != null) {
				if (names.value == null)
					names.value = new ArrayList<>(10);

				names.value.add(key);
			}
		}, message -> {
			if (error != null) {
				error.accept(message);
			} else {
				log.error("var2Map: {}", message);
			}
		});

		if (names.value != null) {
			final String message = "\u0414\u0443\u0431\u043b\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435 \u0438\u0434\u0435\u043d\u0442\u0438\u0444\u0438\u043a\u0430\u0442\u043e\u0440\u0430: ["+String.join(", ", names.value)+"]";
			if (error != null) {
				error.accept(message);
			}
			// The duplicate warning is logged even when an error consumer is given.
			log.warn("{}; val: {}", message, val);
		}

		return result.value;	
	}

	public static Map<String, String> var2Map(final String val, final boolean ignoreCase) {
		return var2Map(val, ignoreCase, null);
	}
	
	public static Map<String, String> var2Map(final String val) {
		return var2Map(val, false);
	}

	/** вход пары параметров ключ, значение, выход хэшмап; при нечётном количестве null */
	protected static Map<String, String> var2Map(String... vals) {
		// An odd count returns null, not an empty map, e.g. ("a","1","b").
		if (vals.length % 2 == 1) {
			log.error("var2Map: \u043d\u0435\u0447\u0451\u0442\u043d\u043e\u0435 \u043a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043e\u0432");
			return null;
		}
		Map<String, String> result = new HashMap<>(vals.length/2);
		for (int index = 0; index < vals.length;) {
			// Reads key then value; index advances by 2 per pair.
			result.put(vals[index++], vals[index++]);
		}
		return result;
	}

	/**
	 * A null map, a missing key or a null value all give "".
	 */
	public static String getMapValue(final Map<String, Object> hMap, final String key) {
		if (hMap == null) return "";
		final Object o = hMap.get(key);
		return o != null ? o.toString(): ""; 
	}

	protected static Set<String> var2Set(final String val) {
		if (val != null && !val.isEmpty()) {
			// Splits on '~' and drops empty parts, e.g. "~a~~b~" gives {a, b}. Null or empty input
			// returns null, not an empty set.
			return Arrays.stream(val.split("~")).filter(v -> !v.isEmpty()).collect(Collectors.toSet());
		}
		return null;
	}

	/** хэшмап в строку формата ~id=val~; */
	protected static String map2var(final Map<String, String> colMap) {
		// Writes the same format var2Map reads. Nothing is escaped, so a key with '=' or a value
		// with "~;" will not parse back the same.
		final StringBuilder sb = new StringBuilder(colMap.size()*64);
		colMap.forEach((key, value) -> {
			sb.append('~').append(key).append('=').append(value).append("~;");
		});
		return sb.toString();
	}

	protected static String nvl(final Object value, final String defaultValue) {
		return value != null ? value.toString(): defaultValue; 
	}

	protected static String nvl(final Object value) {
		return nvl(value, "");
	}

	/**
	 * Writes in windows-1251 and reports an IO failure as false instead of throwing.
	 */
	protected static boolean WriteAnyTxtFile(final String ExFileName, final String out, final boolean append) {
		try (OutputStreamWriter fDebug = getFileWriter(ExFileName, append)){
			fDebug.write(out);
			return true;
		} catch (IOException e) {
			log.error("WriteAnyTxtFile", e);
			return false;
		}
	}

	protected static void showEnv(final String name) {
		log.info("{}='{}'", name, System.getenv(name));
	}

	/**
	 * строка в double, с контролем ошибки
	 * @param val строка
	 * @return double
	 */
	protected static double to_double(final String val) {
		// Any failure, null included, yields 0.0.
		try {
			return Double.parseDouble(val);
		} catch (Exception e) {
			return 0.0;
		}
	}
	/**
	 * строка в цифры с контролем ошибки, без  замены символов
	 * @param val строка
	 * @param error ошибка
	 * @return цифры или значение по умолчанию
	 */
	static int to_int(final String val, final int error) {
		// Input is trimmed first; null or non-numeric text returns the error value.
		try {
			return Integer.parseInt(val.trim());
		} catch (Exception e) {
			return error;
		}
	}
	
	/** возвращает 0, если ошибка
	 * @param val строка
	 * @see #to_int(String, int)
	 * @return число или 0
	 */
	static int to_int(final String val) {		
		return to_int(val, 0);
	}

	/**
	 * Возвращает 0 значение, если длина равно 0.
	 * @param val строка
	 * @return число или 0
	 */
	static long to_long_zero_is_empty(final String val) {
		// Only the empty string maps to 0. Null or non-numeric text throws, and nothing is
		// trimmed.
		if(val.length()!=0){				
			return Long.parseLong(val);
		}else{
			return 0;
		}		
	}

	/**
	 * FileWriter, set OutputStreamWriter and set charset 
	 * @param fileName string
	 * @param append boolean
	 * @param charset Charset, @see {@link StandardCharsets}
	 * @return OutputStreamWriter
	 * @throws FileNotFoundException is file not found
	 */	
	private static OutputStreamWriter getFileWriter(final String fileName, final boolean append, final Charset charset) throws FileNotFoundException {
		return new OutputStreamWriter(new FileOutputStream(fileName, append), charset);
	}

	static boolean isDebug() {
		return debug;
	}

	/**
	 * @return the defaultJDebug
	 */
	public static boolean isDefaultJDebug() {
		return defaultJDebug;
	}

	/**
	 * @return the flushJDebug
	 */
	static boolean isFlushJDebug() {
		return flushJDebug;
	}

	static boolean isWriteLocalTime() {
		return writeLocalTime;
	}

	public StoreDataModel getDataModel() {
		return dataModel;
	}

	public static String getERROR() {
		return ERROR;
	}

	public static String getCURRENT_SEGMENT() {
		return CURRENT_SEGMENT;
	}

	public static String getCURRENT_CODE() {
		return CURRENT_CODE;
	}

	static String getCODE_BAL_FOR_VALID() {
		return CODE_BAL_FOR_VALID;
	}

	static String getXML_OUT_FILE() {
		return XML_OUT_FILE;
	}

}
