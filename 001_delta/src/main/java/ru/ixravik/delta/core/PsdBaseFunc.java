/*
 * Abstract base for the engine's function classes. Subclasses implement doFunc, which handles a
 * CoreFunc name with positional string arguments, and clear. The base holds the MainLogic and the
 * data model taken from it at construction, plus a debug flag read from an environment variable
 * whose name the subclass passes in. Most protected helpers forward to MainLogic, either to its
 * static utilities or to c_func with GETVAR, SETVAR, GETEL or SETEL. Subclasses therefore share
 * the engine's variables, elements, buffers and debug state instead of keeping their own.
 */
package ru.ixravik.delta.core;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.core.engine.CoreFunc;
import ru.ixravik.delta.core.engine.Element;

/**
 * Базовый класс для других классов Функций Механизма Обработки.
 * 
 * Возможно декларировать различные функции как базовые для их использования в других подклассах.
 */
abstract class PsdBaseFunc {

	private static final Logger log = LoggerFactory.getLogger(PsdBaseFunc.class);

	// Символ разделителя для текстовых файлов.
	protected static final String _delimer_ = ";";
	// Константа пустой строки (использование вместо "")
	protected static final String EMPTY = "";
	// Константа строки об ошибке
	protected static final String ERROR = "Error";

	// Ссылка на главный класс ядра
	protected final MainLogic mainLogic;
	/**
	 * Fetched once in the constructor, so it is the model MainLogic returned at that moment.
	 */
	protected final StoreDataModel dataModel;

	// Имя переменной среды для отладки
	protected final String envNameDebug;
	// Флаг: включен режим отладки.
	protected final boolean debug;
	
	/**
	 * No code here assigns it, so getProgress returns null unless a subclass sets it.
	 */
	protected Progress progress;

	PsdBaseFunc(@NonNull MainLogic mainLogic, String envNameDebug) {
		this.mainLogic = mainLogic;
		this.dataModel = mainLogic.getDataModel();

		this.envNameDebug = envNameDebug;
		this.debug = SysUtils.getenv(envNameDebug);
	}

	PsdBaseFunc(@NonNull MainLogic mainLogic) {
		this(mainLogic, null);
	}

	/**
	 * Implementations receive the engine function name and its string arguments; funcNotFound can
	 * log names they do not handle.
	 */
	abstract String doFunc(CoreFunc name, List<String> pars);

	abstract void clear();

	// Просигнализировать об ошибке: не найдена функция ядра
	protected static void funcNotFound(CoreFunc name) {
		// Only logs at error level and does not throw, so the caller decides what to return.
		log.error("Функция ядра '{}' не реализована", name.name());
	}

	///
	/// zBase: В этот блок помещаем общие функции для всех классов-плагинов.
	///

	protected File getTempPath() {
		return mainLogic.getTempPath();
	}

	// возвращает имя файла в платформозависимом виде
	protected String getCrossPlatformFileName(String fileName) {
		return SysUtils.getCrossPlatformFileName(fileName);
	}
	
	protected String zRemS(String sarg1) {
		return MainLogic.zRemS(sarg1);
	}

	protected String zGetVar(String varName) {
		// The GETVAR result goes through zRemS before it is returned.
		return zRemS(mainLogic.c_func(CoreFunc.GETVAR, varName));
	}
	
	protected String zGetVar(String varName, String defaultValue) {
	    String value = zGetVar(varName);
	    // An empty value after zRemS falls back to defaultValue; a null value is not checked here.
	    return value.isEmpty()?defaultValue:value;
	}

	protected String zSetVar(String name, String value) {
		return mainLogic.c_func(CoreFunc.SETVAR, name, value);
	}

	protected String zGetEl(String code, String strcode, String colcode) {
		return mainLogic.c_func(CoreFunc.GETEL, code, strcode, colcode);
	}

	protected String zSetEl(String code, String strcode, String colcode, String value) {
		return mainLogic.c_func(CoreFunc.SETEL, code, strcode, colcode, value);
	}

	protected static int to_int(String val) {
		return MainLogic.to_int(val);
	}

	protected boolean isCtrlDebug() {
		// The flag lives on MainLogic, so every function class sharing that MainLogic sees the
		// same value.
		return mainLogic.CtrlDebug;
	}

	// установить флаг режима отладки
	protected void setCtrlDebug(boolean value) {
		mainLogic.CtrlDebug = value;
	}

	protected void WriteDebugFile(String format, Object... args) {
		mainLogic.WriteDebugFile(format, args);
	}

	protected OutputStreamWriter getFileWriter(String fileName, boolean append) throws FileNotFoundException {
		return MainLogic.getFileWriter(fileName, append);
	}

	protected static String strLeft(String value, int len) {
		return MainLogic.strLeft(value, len);
	}

	// работа с Buf
	protected String LoadBuf(String bik, String dt, String code, String strcode, String colcode, String key_r, String sval) {
		return mainLogic.LoadBuf(bik, dt, code, strcode, colcode, key_r, sval);
	}

	protected static String f_ldv_replace(String vol, String str1, String str2, int lmode) {
		return MainLogic.f_ldv_replace(vol, str1, str2, lmode);
	}

	protected void zLoadBuf(String appCode, String strCode, String colCode, String keyR, String value) {
		// setColMapValue takes keyR before colCode, so the two are reordered here.
		getDataModel().setColMapValue(appCode, strCode, keyR, colCode, value);
	}
	
	protected void SetTxtFileFlag(String value) {
		// Writes the MainLogic field directly, shared with PsdFuncHelper.SetTxtFileFlag.
		mainLogic.TxtFileFlag = value;
	}
	
	protected void createPath(String code) {
		mainLogic.createPath(code);
	}
	
	protected String CalculateM(List<Element> elements, Map<String, String> hMap) {
	    return mainLogic.CalculateM(elements, hMap);
	}
	
	public StoreDataModel getDataModel() {
	    return dataModel;
	}
	
	public Progress getProgress() {
	    return progress;
	}

}
