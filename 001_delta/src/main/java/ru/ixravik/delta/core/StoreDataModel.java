/*
 * Keeps an in-memory store of string values nested by bik (kds), date, code, key_r, strcode and
 * column, plus control buffer lists keyed by date, control and group. A current kds/dt pair and a
 * base kdsBase/dtBase pair choose the slice that the short overloads read and write. Lookups step
 * through getAppMap, getCodeMap, getStrMap and getColMap, where a createIsAbsent flag or supplier
 * decides whether a missing level is created or null is returned. Setters drop the lazily parsed
 * int and Date caches, and resetToBase copies the base pair and its caches back into the current
 * pair.
 */
package ru.ixravik.delta.core;

import java.sql.Date;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.NonNull;

import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.core.data.MapSK;
import ru.ixravik.delta.core.engine.Element;
import ru.ixravik.delta.core.utils.TripleConsumer;
import ru.ixravik.delta.exception.StopQueryException;

public class StoreDataModel {
	/**
	 * Same text that getVars passes as key_r for the variables row.
	 */
	static final String EMPTY_SEGMENT = "$empty$";
	private String kds, dt, kdsBase, dtBase;
	private Integer kdsInt;
	private Date dtAsDate, dtBaseAsDate;
	
	/**
	 * Nesting is bik -> dt -> code -> StoreCodeMap, and StoreCodeMap is key_r -> strcode -> column
	 * -> value.
	 */
	private final Map<String, Map<String, Map<String, StoreCodeMap>>> kdsMap = new HashMap<>();
	/**
	 * Keys are built by getKey, so one date/control/group triple maps to one list.
	 */
	private final Map<String, List<CtrlBuf>> dctrlMap = new HashMap<>();

	/**
	 * Current and base start equal; the int and Date caches stay null until their getters first
	 * run.
	 */
	StoreDataModel(@NonNull String kds, @NonNull String dt) {
		kdsBase = this.kds = kds;
		dtBase = this.dt = dt;
	}
	
	/**
	 * Empties every row, key_r map and code map inside the given map but leaves that map's own
	 * code entries in place; the caller clears the enclosing map itself.
	 */
	static void clear(Map<String, StoreCodeMap> map) {
		for(StoreCodeMap codeMap: map.values()) {
			for(Map<String, Map<String, String>> strMap: codeMap.values()) {
				for(Map<String, String> colMap: strMap.values()) {
					colMap.clear();
				}
				strMap.clear();
			}
			codeMap.clear();
		}
	}
	
	/**
	 * Nested maps are emptied before being dropped, so any inner map a caller still holds (for
	 * example from getOutCodeMap) is empty afterwards too.
	 */
	void clear() {
		for(Map<String, Map<String, StoreCodeMap>> dtMap: kdsMap.values()) {
			for(Map<String, StoreCodeMap> appMap: dtMap.values()) {
				clear(appMap);
			}
			dtMap.clear();
		}
		kdsMap.clear();
		
		for(List<CtrlBuf> ctrlBufList: dctrlMap.values()) {
			for(CtrlBuf ctrlBuf: ctrlBufList) {
				ctrlBuf.clear();
			}
			ctrlBufList.clear();
		}
		dctrlMap.clear();
	}
	
	void resetToBase() {
		kds = kdsBase;
		// kdsBaseInt may still be null here, in which case getKdsInt parses kds again on its next
		// call.
		kdsInt = kdsBaseInt;
		dt = dtBase;
		dtAsDate = dtBaseAsDate;
	}
	
	void setDt(@NonNull String dt) {
		// Assigning the same string keeps the cached Date, so no new parse is needed.
		if (!this.dt.equals(dt)) {
			this.dt = dt;
			dtAsDate = null;
		}
	}
	
	Date getDtAsDate() {
		if (dtAsDate == null) {
			Objects.requireNonNull(dt);
			synchronized(dt) {
				try {
					// The text is parsed with SysUtils.dfUTC_DATE and the result is cached until
					// setDt changes dt; a parse failure is rethrown unchecked with the text.
					dtAsDate = new Date(SysUtils.dfUTC_DATE.parse(dt).getTime()); // он всегда UTC
				} catch (ParseException e) {
					throw new RuntimeException("parse dt: " + dt, e);
				}
			}
		}
		return dtAsDate;
	}
	
	void setDtBase(@NonNull String dtBase) {
		if (!this.dtBase.equals(dtBase)) {
			this.dtBase = dtBase;
			dtBaseAsDate = null;
		}
	}
	
	Date getDtBaseAsDate() {
		if (dtBaseAsDate == null) {
			Objects.requireNonNull(dtBase);
			synchronized(dtBase) {
				try {
					dtBaseAsDate = new Date(SysUtils.dfUTC_DATE.parse(dtBase).getTime()); // он всегда UTC
				} catch (ParseException e) {
					throw new RuntimeException("parse dtBase: " + dtBase, e);
				}
			}
		}
		return dtBaseAsDate;
	}
	
	void setKds(@NonNull String kds) {
		if(!this.kds.equals(kds)) {
			this.kds = kds;
			kdsInt = null;
		}
	}
	
	/**
	 * Non-numeric text yields 0 and that 0 is cached; for example "0123" gives 123 and "ab" gives
	 * 0.
	 */
	int getKdsInt() {
		if (kdsInt == null) {
			synchronized(kds) {
				try {
					kdsInt = Integer.parseInt(kds);
				}
				catch(NumberFormatException e) {
					kdsInt = 0;
				}
			}
		}
		return kdsInt;
	}
	
	private Integer kdsBaseInt;
	void setKdsBase(@NonNull String kdsBase) {
		if(!this.kdsBase.equals(kdsBase)) {
			this.kdsBase = kdsBase;
			kdsBaseInt = null;
		}
	}
	
	/**
	 * Same lazy parse as getKdsInt, but for kdsBase, with 0 for non-numeric text.
	 */
	int getKdsBaseInt() {
		if (kdsBaseInt == null) {
			synchronized(kdsBase) {
				try {
					kdsBaseInt = Integer.parseInt(kdsBase);
				}
				catch(NumberFormatException e) {
					kdsBaseInt = 0;
				}
			}
		}
		return kdsBaseInt;
	}
	
	Map<String, Map<String, Map<String, StoreCodeMap>>> getAllMap() {
		return kdsMap;
	}
	
	/**
	 * Maps key_r -> strcode -> column -> value for one code.
	 */
	public static class StoreCodeMap extends HashMap<String, Map<String, Map<String, String>>> {
		private static final long serialVersionUID = 851286356151856490L;
	}
	// все кода по одному бику и дате без спец кодов
	Map<String, StoreCodeMap> getOutCodeMap() {
		// The result is a new map of the current kds/dt codes that are not in specCode, but the
		// code maps inside are shared, so dropping the strcode and key_r columns changes the
		// stored rows themselves.
		Map<String, StoreCodeMap> appMap = getAppMap();
		if (appMap != null) {
			Map<String, StoreCodeMap> outCodeMap = new HashMap<>();
			appMap.forEach((code, codeMap) -> {
				if (!specCode.contains(code)) {
					outCodeMap.put(code, codeMap);
					//remove special string code
					codeMap.forEach((keyr, strMap) -> remove_special_code(strMap));
				}
			});
			return outCodeMap;
		}
		return Collections.emptyMap();
	}
	
	/**
	 * Drops the two columns that forEach writes into rows when readOnly is false.
	 */
	static void remove_special_code(Map<String, Map<String, String>> strMap) {
		if (strMap != null) {
			strMap.forEach((strcode, colMap) -> {
				//remove special field
				colMap.remove("strcode");
				colMap.remove("key_r");
			});
		}
	}
	
	/**
	 * One parsed control: its name, description, operator and predicate lists, and flags about
	 * what it references.
	 */
	static class CtrlBuf {
		String scode, sdesc; // имя и описание контроля
		List<Element> elements; // операторы
		Map<String, String> add_info; // additional info
		List<Element> predicat; // предикаты
		List<Element> rowpredicat;  // предикаты на сроку
		List<Element> rowfilter;  // фильтры
		boolean bStrCodeExist,  // itog_50
		  bKeyRExist, // одержит key_r
		  bStrBikExist,
		  bMacro, // одержит *
		  bRetBufExist; // содержит #...
		
		/**
		 * Only elements, add_info, predicat and rowpredicat are emptied and nulled; rowfilter, the
		 * strings and the flags are left as they are.
		 */
		private void clear() {
			if(elements != null) {
				elements.clear();
				elements = null;
			}
			if(add_info != null) {
				add_info.clear();
				add_info = null;
			}
			if(predicat != null) {
				predicat.clear();
				predicat = null;
			}
			if(rowpredicat != null) {
				rowpredicat.clear();
				rowpredicat = null;
			}
		}
	}
	
	public Map<String, String> getVars() {
		// The variables row lives under code "$", strcode "$", key_r "$empty$" of the current
		// kds/dt; null when it has not been created.
		return getColMap(kds, dt, "$", "$", "$empty$");
	}
	
	public String getKds() {
		return kds;
	}
	
	public String getDt() {
		return dt;
	}
	
	public String getKdsBase() {
		return kdsBase;
	}
	
	public String getDtBase() {
		return dtBase;
	}
	
	// служебные коды, не выдаваемые в getOutCodeMap
	private static final Set<String> specCode = Set.of(
		"$",
		"$profile$",
		"$XML$",
		"$ParseList$",
		"$header$",
		"$CtrlAttr$");
	
	/**
	 * Does nothing when the bik/dt slice is missing.
	 */
	void removeCodeMap(String bik, String dt, String code) {
		Map<String, StoreCodeMap> appMap = getAppMap(bik, dt);
		if (appMap != null)
			appMap.remove(code);
	}
	
	void removeCodeMap(String code) {
		removeCodeMap(kds, dt, code);
	}

	boolean isData(String bik, String dt, String code, String strcode, String keyr) {
    	return getColMap(bik, dt, code, strcode, keyr) != null;
    }
    
	String prepare(String sql) {
		// "%date" is replaced first, by a JDBC date escape, then "%bik" by kds; for example "d =
		// %date" becomes "d = {d '<dt>'}" with the current dt.
		return sql.replace("%date", "{d '" + getDt() + "'}").replace("%bik", getKds());
	}
	
    /**
     * With readOnly each row is wrapped in a MapSK with its key_r and strcode; otherwise those two
     * values are written into the stored row as columns before the callback sees it. A
     * StopQueryException from the callback ends the loop quietly, and the result is still true
     * because the code exists.
     */
    boolean forEach(String code, Consumer<Map<String, String>> callback, boolean readOnly) {
    	StoreCodeMap codeMap = getCodeMap(code);
    	if(codeMap != null) {
    		try {
	    		codeMap.forEach((keyr, strMap) -> 
	    			strMap.forEach((strcode, colMap) -> {
	    				if (readOnly) {
	    					callback.accept(new MapSK(keyr, strcode, colMap));
	    				}
	    				else {
		    				colMap.put("strcode", strcode);
		    				colMap.put("key_r", keyr);
		    				callback.accept(colMap);
	    				}
    				} 
    		));
    		}
    		catch (StopQueryException e) { }
    		return true;
    	}
    	return false;
    }
    
    /**
     * Counts rows as the sum of strcode entries over every key_r; a missing code gives 0.
     */
    int count(String code) {
    	StoreCodeMap codeMap = getCodeMap(code);
    	if(codeMap != null) {
			class Counter implements BiConsumer<String, Map<String, Map<String, String>>> {
    			int result = 0;
				@Override
				public void accept(String keyr, Map<String, Map<String, String>> strMap) {
					result += strMap.size();
				}
    		}
    		Counter biConsumer = new Counter();
    		codeMap.forEach(biConsumer);
    		return biConsumer.result;
    	}
    	return 0;
    }
    
    void forEach(String code, String keyr, TripleConsumer<String, String, String> callback) {
    	// Flattens one key_r of the current kds/dt into (strcode, column, value) calls; nothing
    	// happens when it is absent.
    	Map<String, Map<String, String>> strMap = getStrMap(kds, dt, code, keyr);
    	if(strMap != null) {
	    	strMap.forEach((strcode, colMap) -> 
	    		colMap.forEach((colcode, value) -> callback.accept(strcode, colcode, value))
        	);
    	}
    }

    void forEach(String code, String keyr, String colcode, BiConsumer<String, String> callback) {
    	Map<String, Map<String, String>> strMap = getStrMap(kds, dt, code, keyr);
    	if(strMap != null) {
	    	strMap.forEach((strcode, colMap) -> {
	    		// Rows that lack the column are skipped, not passed as null.
	    		String value = colMap.get(colcode);
	    		if (value != null) {
	    			callback.accept(strcode, value);
				}
        	});
    	}
    }
    
//@formatter:off	    
	Map<String, StoreCodeMap> getAppMap(String bik, String dt, boolean createIsAbsent) {
		// When the bik is missing, a new date map is made and the dt lookup is skipped, because
		// the new map cannot hold it. Without createIsAbsent, the first missing level returns
		// null.
		boolean bCreate = false;
		Map<String, Map<String, StoreCodeMap>> dateMap = kdsMap.get(bik); 
		if(dateMap == null) {
			if (!createIsAbsent)
				return null;
			bCreate = true;
			kdsMap.put(bik, dateMap = new HashMap<>());
		}
		Map<String, StoreCodeMap> appMap = bCreate ? null : dateMap.get(dt); 
		if(appMap == null) {
			if (!createIsAbsent)
				return null;
			bCreate = true;
			dateMap.put(dt, appMap = new HashMap<>());
		}
		return appMap;
	}

	Map<String, StoreCodeMap> getAppMap(String bik, String dt) {
		return getAppMap(bik, dt, false);
	}
	
	Map<String, StoreCodeMap> getAppMap() {
		return getAppMap(kds, dt);
	}

	/**
	 * With createIsAbsent an empty StoreCodeMap is put under code; otherwise a missing code gives
	 * null.
	 */
	StoreCodeMap getCodeMap(Map<String, StoreCodeMap> appMap, String code, boolean createIsAbsent) {
		StoreCodeMap codeMap = appMap.get(code);
		if(codeMap == null) {
			if (!createIsAbsent)
				return null;
			appMap.put(code, codeMap = new StoreCodeMap());
		}
		return codeMap;
	}

	StoreCodeMap getCodeMap(String bik, String dt, String code, boolean createIsAbsent) {
		Map<String, StoreCodeMap> appMap = getAppMap(bik, dt, createIsAbsent);
		if (appMap == null)
			return null;
		return getCodeMap(appMap, code, createIsAbsent);
	}
	
	public StoreCodeMap getCodeMap(String bik, String dt, String code) {
		return getCodeMap(bik, dt, code, false);
	}
	
	public StoreCodeMap getCodeMap(String code) {
		return getCodeMap(kds, dt, code);
	}
	
	public StoreCodeMap getCodeMapBase(String code, boolean createIsAbsent) {
		return getCodeMap(kdsBase, dtBase, code, createIsAbsent);
	}
	
	Map<String, Map<String, String>> getStrMap(String bik, String dt, String code, String keyr, boolean createIsAbsent) {
		// The same flag is passed down, so a create request also builds any missing bik, dt and
		// code levels.
		StoreCodeMap codeMap = getCodeMap(bik, dt, code, createIsAbsent);
		if(codeMap != null) {
			Map<String, Map<String, String>> strMap = codeMap.get(keyr);
			if(strMap == null && createIsAbsent)
				codeMap.put(keyr, strMap = new HashMap<>());
			return strMap;
		}
		return null;
	}
	
	Map<String, Map<String, String>> getStrMap(String bik, String dt, String code, String keyr) {
		return getStrMap(bik, dt, code, keyr, false);
	}
	
	Map<String, Map<String, String>> getStrMap(String code, String keyr) {
		return getStrMap(kds, dt, code, keyr);
	}
	
	/**
	 * The argument order is strcode then keyr, but keyr is the outer key. A null supplier means
	 * lookup only; otherwise the supplier's map is stored as the new row.
	 */
	private Map<String, String> getColMap(StoreCodeMap codeMap, String strcode, String keyr, Supplier<Map<String, String>> callback) {
		boolean bCreate = false;
		Map<String, Map<String, String>> strMap = codeMap.get(keyr);
		if(strMap == null) {
			if (callback == null)
				return null;
			bCreate = true;
			codeMap.put(keyr, strMap = new HashMap<>());
		}
		Map<String, String> colMap = bCreate ? null : strMap.get(strcode);
		if (colMap == null) {
			if (callback == null)
				return null;
			strMap.put(strcode, colMap = callback.get());
		}
		return colMap;
	}
	
	private static final Supplier<Map<String, String>> callbackCreateColMapDefault = () -> new HashMap<String, String>();

	

	/**
	 * The default supplier gives a fresh empty HashMap for each missing row.
	 */
	Map<String, String> getColMap(StoreCodeMap codeMap, String strcode, String keyr, boolean createIsAbsent) {
		return getColMap(codeMap, strcode, keyr, createIsAbsent ? callbackCreateColMapDefault : null);
	}
	
	Map<String, String> getColMap(Map<String, Map<String, String>> strMap, String strcode, boolean createIsAbsent) {
		Map<String, String> colMap = strMap.get(strcode);
		if (colMap == null && createIsAbsent) {
			strMap.put(strcode, colMap = callbackCreateColMapDefault.get());
		}
		return colMap;
	}
	
	Map<String, String> getColMap(Map<String, Map<String, String>> strMap, String strcode) {
		return getColMap(strMap, strcode, false);
	}
	
	Map<String, String> getColMap(String bik, String dt, String code, String strcode, String keyr, boolean createIsAbsent) {
		StoreCodeMap codeMap = getCodeMap(bik, dt, code, createIsAbsent);
		return codeMap != null ? getColMap(codeMap, strcode, keyr, createIsAbsent) : null;
	}
	
	Map<String, String> getColMap(String code, String strcode, String keyr, boolean createIsAbsent) {
		return getColMap(kds, dt, code, strcode, keyr, createIsAbsent);
	}
	
	Map<String, String> getColMap(String bik, String dt, String code, String strcode, String keyr) {
		return getColMap(bik, dt, code, strcode, keyr, false);
	}

	void setColMap(String code, String strcode, String keyr, 
			Map<String, String> map 
	) {
		// If the row is missing, the caller's map instance itself becomes the stored row, so the
		// equality test passes and nothing is copied. If it exists, the given columns are merged
		// in and overwrite same-named ones.
		StoreCodeMap codeMap = getCodeMap(kds, dt, code, true);
		Map<String, String> colMap = getColMap(codeMap, strcode, keyr, () -> map);
		if (colMap != null && !colMap.equals(map)) {
			colMap.putAll(map);
		}
	}

	String getColumnValue(String bik, String dt, String code, String strcode, String keyr, String colcode) {
		Map<String, String> colMap = getColMap(bik, dt, code, strcode, keyr);
		// Returns "" both for a missing row and a missing column, so callers cannot tell these
		// apart from a stored empty value.
		return colMap != null ? colMap.getOrDefault(colcode, "") : "";
	}
	
	String getColumnValue(String code, String strcode, String keyr, String colcode) {
		return getColumnValue(kds, dt, code, strcode, keyr, colcode);
	}
	
	String getColumnValue(String code, String strcode, String keyr, String colcode, String defaultValue) {
		String result = getColumnValue(code, strcode, keyr, colcode);
		// An empty stored value also falls back to defaultValue, not just a missing one.
		return result.isEmpty() ? defaultValue : result;
	}
	
	String getColumnValue(Map<String, Map<String, String>> strMap, String strcode, String colcode) {
		Map<String, String> colMap = strMap.get(strcode);
		if (colMap != null) {
			return colMap.getOrDefault(colcode, "");
		}
		return "";
	}

	String getColumnValueBase(String code, String strcode, String keyr, String colcode) {
		return getColumnValue(kdsBase, dtBase, code, strcode, keyr, colcode);
	}
	
	Map<String, String> setColMapValue(StoreCodeMap codeMap, String strcode, String keyr, String colcode, String value) {
		// The row and every missing level above it are created, so this never returns null.
		Map<String, String> colMap = getColMap(codeMap, strcode, keyr, true);
		colMap.put(colcode, value);
		return colMap;
	}
	
	Map<String, String> setColMapValue(String bik, String dt, String code, String strcode, String keyr, String colcode, String value) {
		// Any empty code, strcode, keyr or colcode skips the write and returns null; bik, dt and
		// value are not checked.
		if(!code.isEmpty() && !strcode.isEmpty() && !keyr.isEmpty() && !colcode.isEmpty()) {
			return setColMapValue(getCodeMap(bik, dt, code, true), strcode, keyr, colcode, value);
		}
		return null;
	}
	
	Map<String, String> setColMapValue(String code, String strcode, String keyr, String colcode, String value) {
		return setColMapValue(kds, dt, code, strcode, keyr, colcode, value);
	}
	
	Map<String, String> setColMapValueBase(String code, String strcode, String keyr, String colcode, String value) {
		return setColMapValue(kdsBase, dtBase, code, strcode, keyr, colcode, value);
	}
//@formatter:on
	void putCtrlList(String dt, String ctrl, String group, List<CtrlBuf> ctrlList) {
		// A list already stored under the same key is replaced without being cleared.
		dctrlMap.put(getKey(dt, ctrl, group), ctrlList);
	}
	
	List<CtrlBuf> getCtrlList(String dt, String ctrl, String group) {
		return dctrlMap.get(getKey(dt, ctrl, group));
	}
	
	private static String getKey(String dt, String ctrl, String group) {
		// For example, ("d", "c", "g") gives "d_c_g".
		return String.join("_", dt, ctrl, group);
	}
}
