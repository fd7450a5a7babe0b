package ru.ixravik.delta.core;

import ch.obermuhlner.math.big.BigDecimalMath;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.async.api.AsyncProcessReport;
import ru.ixravik.delta.common.utulity.DbType;
import ru.ixravik.delta.core.data.MapSK;
import ru.ixravik.delta.core.engine.CoreFactory;
import ru.ixravik.delta.core.engine.CoreFunc;
import ru.ixravik.delta.core.engine.Element;
import ru.ixravik.delta.core.services.FileInfoPage;
import ru.ixravik.delta.core.services.SupplierFormStatus;
import ru.ixravik.delta.core.xml.XMLHelper;
import ru.ixravik.delta.core.xml.XsdParser;

/**
 * Собственно бизнес-логика
 */
public final class MainLogic extends MainLogicFunc {
    private static final Logger log = LoggerFactory.getLogger(MainLogic.class);
    
    /**
     * 50 significant digits with HALF_UP, used only on the BigDecimal path of zExp and zPow.
     */
    private final MathContext MATHCONTEXT_PRECISION = new MathContext(50, RoundingMode.HALF_UP);
    
    private int PrecFlag = -1;
    
    boolean CtrlDebug = false;                                              // контроль отладки
    private List<String> jdebugFilter;
    
    //region threads
    
    private final ThreadVariable tv = MainLogicMultiThreads.isMultiThreads() ? new ThreadVariable.MultiThread() : new ThreadVariable.SingleThread();
    
    /**
     * Field initializers run before the constructor body, so tempPath is still unset here. The
     * supplier defers the read until ThreadList asks for it.
     */
    private ThreadList tlErrStrA = new ThreadList(mainLogicMultiThreads, new Supplier<File>() {
        @Override
        public File get() {
            return tempPath;
        }
    });
    
    private final File tempPath;
    //endregion threads
    
    private final Supplier<String> queryUserName;
    
    //region params
    
    private AsyncProcessReport asyncProcessReport;
    
    /**
     * bik КО
     */
    private String bik;
    
    /**
     * дата запуска
     */
    private String date;
    
    /**
     * код формы для загрузки
     */
    private String code;
    
    /**
     * идентификатор клиента
     */
    private String clientId;
    
    /**
     * код рамочный формы для загрузки
     */
    private String frame;
    
    /**
     * код группы форм
     */
    private String groupcode;
    
    /**
     * путь в дереве меню
     */
    private String menuPath;
    
    /**
     * признак фоновой задачи
     */
    private boolean daemon = false;
    
    /**
     * для getOutCodeMapIterator
     */
    private  Map<String, StoreDataModel.StoreCodeMap> outCodeMap;
    
    //endregion params
    
    /**
     * признак записи протокола контроля
     */
    private boolean writeControlProtocol = true;
    
    //region XSD
    
    /**
     * контроль на игнорирование ошибки валидации XML по XSD
     */
    private boolean ignoreXsdError;
    
    private String validateXsd;
    
    private Consumer<FileInfoPage> xsdValidateError;
    
    private BiFunction<String, String, Integer> xmlFile;
    
    //endregion XSD
    
    private SupplierFormStatus supplierFormStatus;
    
    private SavePart storeIntermediate;
    
    private XsdParser xsdParser;

    private class IgnoreException extends Exception {
    }
    
    
    private boolean xsdParserOnceShowError = true;
    
    private List<Element> elements = null;
    
    //region FORMATS
    
    private DateFormat getDate_yyyyMMdd = new SimpleDateFormat("yyyyMMdd");
    
    private DateFormat getDate_dd_MM_yyyy = new SimpleDateFormat("dd-MM-yyyy");
    
    private DateFormat getDate_dd_MM_yyyy_HH_mm_SS = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    
    //endregion FORMATS
    
    
    private String zWhile(List<String> params) {
        List<Element> elements = parseOrGet(params.get(0));
        List<Element> condition = parseOrGet(params.get(1));
        
        // The condition is evaluated before every pass, and only the exact result "1" continues
        // the loop.
        while ("1".equals(CalculateM(condition))) {
            CalculateM(elements);
        }
        return "";
    }
    
    private String zDo(List<String> params) {
        List<Element> elements = parseOrGet(params.get(0));
        List<Element> condition = parseOrGet(params.get(1));
        
        // The body always runs at least once, before the condition is first evaluated.
        do {
            CalculateM(elements);
        } while ("1".equals(CalculateM(condition)));
        return "";
    }
    
    /**
     * Произвести сравнение данных двух приложений
     *
     * @param params - список параметров
     * @return количество несовпадающих ключей
     * 1. ИД приложения1
     * 2. выражение ключа для приложения1
     * 3. условие отбора строк приложения1 (может быть пустым)
     * 4. ИД приложения2
     * 5. выражение ключа для приложения2
     * 6. условие отбора строк приложения2 (может быть пустым)
     * 7. признак сравнения (по умолчанию 'd')
     * 8. чувствительность к регистру: 's'|'S' - чувствительно
     * 9. ИД приложения, куда кладутся несовпадающие строки
     */
    private String zPrilCompare(List<String> params) {
        StoreDataModel.StoreCodeMap codeMapA = dataModel.getCodeMap(params.get(0));
        // A missing application yields "0", the same result as "no mismatches".
        if (codeMapA == null) {
            log.error("zPRILCOMPARE: приложение '{}' отсутствует", params.get(0));
            return "0";
        }
        StoreDataModel.StoreCodeMap codeMapB = dataModel.getCodeMap(params.get(3));
        if (codeMapB == null) {
            log.error("zPRILCOMPARE: приложение '{}' отсутствует", params.get(3));
            return "0";
        }
        
        boolean compareCaseSensitive = params.get(7).equalsIgnoreCase("s");
        Map<String, MapSK> mapA = getDataPRILCOMPARE(codeMapA,
                parseOrGet(params.get(1)),
                parseOrGet(params.get(2))
        );
        Map<String, MapSK> mapB = getDataPRILCOMPARE(codeMapB,
                parseOrGet(params.get(4)),
                parseOrGet(params.get(5))
        );
        // Without case sensitivity, TreeSet with CASE_INSENSITIVE_ORDER merges keys that differ
        // only by case, e.g. "Ab" and "AB" count as one key.
        Set<String> setA = compareCaseSensitive ? new HashSet<>() : new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        Set<String> setB = compareCaseSensitive ? new HashSet<>() : new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        setA.addAll(mapA.keySet());
        setB.addAll(mapB.keySet());
        
        // The mode is the first character of parameter 7, lowercased; an empty parameter means
        // 'd'.
        setA = arrayCompare(setA, setB, params.get(6).length() > 0 ? params.get(6).toLowerCase().charAt(0) : 'd');
        if (setA.size() != 0) {
            setA.forEach(new Consumer<String>() {
    
                // Anonymous class field, created once per forEach rather than once per key. The
                // final true argument is passed so that the target application's code map is
                // obtained even when that application is empty.
                StoreDataModel.StoreCodeMap codeMap = dataModel.getCodeMap(dataModel.getKds(), dataModel.getDt(), params.get(8), true);
    
                @Override
                public void accept(String hash) {
                    // A key missing on one side exists only in the other map, so A is tried first
                    // and B second.
                    MapSK mapSK = mapA.get(hash);
                    if (mapSK == null) {
                        mapSK = mapB.get(hash);
                    }
                    Map<String, String> colMap = dataModel.getColMap(codeMap, mapSK.getStrcode(), mapSK.getKeyr(), true);
                    colMap.putAll(mapSK.getColMap());
                    colMap.put("hash", hash);
    
                }
            });
        }
        
        return String.valueOf(setA.size());
    }
    
    private Map<String, MapSK> getDataPRILCOMPARE(StoreDataModel.StoreCodeMap codeMap, List<Element> elements, List<Element> predicat) {
        Map<String, MapSK> result = new HashMap<>();
        // An empty predicate selects every row; otherwise only rows whose predicate evaluates to
        // exactly "1" are kept.
        boolean isPredicat = !predicat.isEmpty();
        for (Map.Entry<String, Map<String, Map<String, String>>> keyrMapEntry : codeMap.entrySet()) {
            for (Map.Entry<String, Map<String, String>> strMapEntry : keyrMapEntry.getValue().entrySet()) {
                MapSK mapSK = new MapSK(keyrMapEntry.getKey(), strMapEntry.getKey(), strMapEntry.getValue());
                if (isPredicat && !zRemS(CalculateM(predicat, mapSK, CoreFunc.PRILCOMPARE)).equals("1")) {
                    continue;
                }
                // Rows with equal key values overwrite each other, so only the last row per key
                // takes part in the comparison.
                result.put(
                        zRemS(CalculateM(elements, mapSK, CoreFunc.PRILCOMPARE)),
                        mapSK
                );
            }
        }
        return result;
    }
    
    /**
     * запомнить значения полей колонок, попадающих в обработку ZSAVE, на повторное использование во время
     * сохранения строк отчета, попадающих в ZSAVE
     */
    private String zSave(List<String> pars) {
        // storeIntermediate is set only during loading; elsewhere the call is logged and ignored.
        // Both paths return "0".
        if (storeIntermediate != null) {
            storeIntermediate.add(pars.get(0), pars.get(1), dataModel.getAppMap());
        } else {
            log.error("zSave: функция разрешена для использования только при загрузке");
        }
        return "0";
    }
    
    public Iterator<Map<String, StoreDataModel.StoreCodeMap>> getOutCodeMapIterator() {
        // Depends on storeIntermediate, so it is meaningful only after a load has set it.
        return storeIntermediate.iterator(outCodeMap);
    }
    
    public Iterator<Map<String, Map>> getOutCodeMapIteratorOld() {
        return storeIntermediate.iterator2(outCodeMap);
    }
    
    //region функциональ
    
    @SuppressWarnings({"unchecked", "rawtypes"})
    private String zTransformSQL(List<String> pars) {
        String dbType = pars.get(1).toUpperCase();
        if (dbType.length() > 0) {
            // %date becomes an ODBC date escape built from the model date, and %bik becomes the
            // model's kds value.
            String sql = pars
                    .get(0)
                    .replace("%date", "{d '" + dataModel.getDt() + "'}") // {d '2006-12-31'}
                    .replace("%bik", dataModel.getKds());
            // ODBC text is returned unchanged, without passing through MetaDAO.modifySelect.
            if ("ODBC".equals(dbType)) {
                return sql;
            }
            try {
                return MetaDAO.modifySelect(sql, DbType.valueOf(dbType));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Reached for an empty or unknown database type; valueOf throws for an unknown name. The
        // result is a list of the supported types, ODBC included.
        Set<String> dbTypeSet = (Set<String>) DbType.getValidDatabases().values().stream().map(mapper -> DbType.getDbType(mapper).toString()).collect(Collectors.toSet());
        dbTypeSet.add("ODBC");
        return "Поддерживаемые БД: " + String.join(", ", dbTypeSet);
    }
    
    /**
     * целочисленное деление; при пустом или 'r' в третьем параметре - остаток от деления
     */
    private static String zDiv(List<String> pars) {
        long y;
        try {
            y = Long.parseLong(pars.get(1).trim());
        } catch (NumberFormatException ignored) {
            log.warn("Div({}): делитель не является целым числом", pars);
            return "0";
        }
        // Division by zero returns "0" instead of throwing; the divisor is checked before the
        // dividend is parsed.
        if (y == 0) {
            return "0";
        }
        long x;
        try {
            String value = pars.get(0).trim();
            // An empty dividend gives "0" without a warning.
            if (value.length() == 0) {
                return "0";
            }
            x = Long.parseLong(value);
        } catch (NumberFormatException ignored) {
            log.warn("Div({}): делимое не является целым числом", pars);
            return "0";
        }
        String what = pars.get(2);
        // Empty or 'r' gives the remainder, anything else the quotient. The Java sign follows the
        // dividend: -7 and 3 give -1 as remainder, -2 as quotient.
        return String.valueOf((what.isEmpty() || what.equalsIgnoreCase("r")) ? x % y : x / y);
    }
    
    private String zXSDCheck(List<String> pars) {
        if (xsdParser == null) {
            // The "call XSDParse first" message is shown only once per instance; later calls just
            // return "1".
            if (xsdParserOnceShowError) {
                xsdParserOnceShowError = false;
                setErrMessProc("Необходимо вызвать функцию XSDParse");
            }
            return "1";
        }
        String value = pars.get(0);
        List<String> error = null;
        // пары "условие - тип"; последний параметр - тип по умолчанию
        for (int i = 1, ifCount = pars.size() - 2; i <= ifCount; i++) {
            if ("1".equals(CalculateM(storageElements.get(pars.get(i++)), null, CoreFunc.XSDCHECK))) {
                error = xsdParser.checkIt(pars.get(i), value);
                break;
            }
        }
        // No condition matched, so the last parameter is used as the default type.
        if (error == null) {
            error = xsdParser.checkIt(pars.get(pars.size() - 1), value);
        }
        if (error.size() > 0) {
            for (String text : error) {
                setErrMessProc(text);
            }
            return "1";
        }
        return "0";
    }
    
    private String zXSDParse(List<String> pars) {
        try {
            String xmlns = pars.get(0);
            if (xmlns.isEmpty()) {
                xmlns = getXmlNsFromMeta(code);
            }
            String fileName = xmlns.startsWith("urn:")
                    ? XMLHelper.getPathNameXSD(XMLHelper.getXsdFileNameFromXmlNs(xmlns)) : xmlns;
            xsdParser = XMLHelper.parseXsdSchema(fileName);
        } catch (Exception e) {
            // The parse error is already reported here, so the follow-up message in zXSDCheck is
            // suppressed.
            xsdParserOnceShowError = false;
            setErrMessProc(e.getMessage());
            return "1";
        }
        return "0";
    }
    
    /**
     * вычисление экспоненты с учетом точности до 50 знаков
     */
    private String zExp(String value) {
        // PrecFlag -1 selects double arithmetic; any other value selects BigDecimal with 50
        // significant digits.
        if (PrecFlag == -1) {
            return getDoubleValue(Math.exp(to_double(value)));
        }
        return getBigDecimalValue(BigDecimalMath.exp(new BigDecimal(value), MATHCONTEXT_PRECISION));
    }
    
    /**
     * вычисление степени числа с учетом точности до 50 знаков
     */
    private String zPow(String x, String y) {
        // Non-numeric x or y on either path ends in "$Error$".
        try {
            if (PrecFlag == -1) {
                double a = Double.parseDouble(x);
                double b = Double.parseDouble(y);
                // A zero base is handled before Math.pow: a positive exponent gives "0", exponent
                // zero gives "1", and a negative exponent gives "$Error$".
                if (a == 0) {
                    if (b > 0) {
                        return "0";
                    } else if (b == 0) {
                        return "1";
                    }
                    return "$Error$";
                }
                return getDoubleValue(Math.pow(a, b));
            }
            BigDecimal a = new BigDecimal(x);
            BigDecimal b = new BigDecimal(y);
            if (a.signum() == 0) {
                if (b.signum() > 0) {
                    return "0";
                } else if (b.signum() == 0) {
                    return "1";
                }
                return "$Error$";
            }
            return getBigDecimalValue(BigDecimalMath.pow(a, b, MATHCONTEXT_PRECISION));
        } catch (NumberFormatException ignored) {
        }
        return "$Error$";
    }
    
    private String zBetween(List<String> pars) {
        String type = pars.get(3);
        // The type must be exactly one letter: d for dates, n for numbers, s for strings, in
        // either case. Bounds are inclusive. An unknown type or unparsable input gives "-1".
        if (type.length() == 1) {
            switch (type.charAt(0)) {
                case 'd':
                case 'D':
                    try {
                        Date value = getDate(pars.get(0));
                        Date start_from = getDate(pars.get(1));
                        Date end_to = getDate(pars.get(2));
                        // A date whose length is not 8, 10 or 19 gives null and ends in "-1".
                        if (value == null || start_from == null || end_to == null) {
                            break;
                        }
                        return (value.compareTo(start_from) >= 0 && value.compareTo(end_to) <= 0) ? "1" : "0";
                    } catch (ParseException ignored) {
                        if (log.isDebugEnabled()) {
                            log.debug("Between.error: {}; {}", pars, ignored.getMessage());
                        }
                    }
                    break;
                case 'n':
                case 'N':
                    try {
                        long value = to_long_zero_is_empty(pars.get(0));
                        long start_from = to_long_zero_is_empty(pars.get(1));
                        long end_to = to_long_zero_is_empty(pars.get(2));                        
                        return (value >= start_from && value <= end_to) ? "1" : "0";
                    } catch (NumberFormatException ignored) {
                        if (log.isDebugEnabled()) {
                            log.debug("Between.error: {}; {}", pars, ignored.getMessage());
                        }
                    }
                    break;
                case 's':
                case 'S':
                    String value = pars.get(0);
                    // Plain lexicographic comparison, so "10" sorts before "9".
                    return (value.compareTo(pars.get(1)) >= 0 && value.compareTo(pars.get(2)) <= 0) ? "1" : "0";
            }
        }
        return "-1";
    }
    
    /**
     * The format is chosen by length only: 8 is yyyyMMdd, 10 is dd-MM-yyyy, 19 adds HH:mm:ss.
     * SimpleDateFormat is lenient by default, so an out-of-range day rolls into the next month.
     */
    private Date getDate(String value) throws ParseException {
        switch (value.length()) {
            case 8:
                return getDate_yyyyMMdd.parse(value);
            case 10:
                return getDate_dd_MM_yyyy.parse(value);
            case 19:
                return getDate_dd_MM_yyyy_HH_mm_SS.parse(value);
        }
        return null;
    }
    
    //endregion функциональ
    
    private class ValueByRefLoadBuf {
        public Map<String, String> colMap;
        public String strcode;
        public String key_r;
        
        public ValueByRefLoadBuf() {
        }
    }
    
    //region ColMap
    
    private String zGetColMap(List<String> pars) {
        String date = pars.get(0);
        if (date.length() == 0) {
            date = dataModel.getDt();
        } else {
            date = zD2ODBC(date);
            // zD2ODBC returns "0" for a date format it cannot convert.
            if (date.length() == 1 && "0".equals(date)) {
                log.error("zGetColMap: неподдерживаемый формат даты '{}'", pars.get(0));
                return "$Error$";
            }
        }
        // With three parameters the key defaults to "$empty$".
        String keyr = pars.size() == 3 ? "$empty$" : pars.get(3);
        Map<String, String> colMap = dataModel.getColMap(bik, date, pars.get(1), pars.get(2), keyr);
        if (colMap != null) {
            CoreFactory.setComp(elements, colMap);
            // In debug mode the found column map is returned as text instead of "0".
            if (CtrlDebug) {
                return map2var(colMap);
            }
        }
        return "0";
    }
    
    @SuppressWarnings({"unchecked", "rawtypes"})
    private String zClearRowAppl(List<String> pars) {
        // Parameter order is application, strcode, optional key; the walk starts at level 2 of the
        // application map.
        zClearRowAppl((Map) dataModel.getAppMap(), 2, pars.get(0), pars.size() == 3 ? pars.get(2) : "$empty$", pars.get(1));
        return "0";
    }
    
    /**
     * уровни вложенности: 2 - приложение, 1 - ключ, 0 - строка; опустевшие узлы удаляются
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean zClearRowAppl(Map<String, Map> map, int level, String app, String keyr, String strcode) {
        if (level == 0) {
            Map<String, String> colMap = map.remove(strcode);
            if (colMap != null) {
                colMap.clear();
                return true;
            }
        } else {
            for (Iterator<Map.Entry<String, Map>> iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, Map> entry = iterator.next();
                if ((level != 2 || app.equals(entry.getKey())) && (level != 1 || keyr.equals(entry.getKey()))) {
                    Map<String, Map> entryMap = entry.getValue();
                    int size = entryMap.size();
                    if (size > 0) {
                        boolean result = zClearRowAppl(entryMap, level - 1, app, keyr, strcode);
                        // Checked after the recursive call, so a key emptied by this removal is
                        // also unlinked from its application.
                        if (entryMap.isEmpty()) {
                            iterator.remove();
                        }
                        if (result) {
                            return true;
                        }
                    } else {
                        iterator.remove();
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * приложение и (не обязательно) ключ
     */
    private String zExistData(List<String> pars) {
        StoreDataModel.StoreCodeMap codeMap = dataModel.getCodeMap(pars.get(0));
        // With two parameters the key must hold at least one row; with one, the application must
        // hold at least one key. A missing application gives "0".
        if (pars.size() != 1) { // приложение и ключ
            Map<String, Map<String, String>> keyMap = codeMap != null ? codeMap.get(pars.get(1)) : null;
            return keyMap != null && keyMap.size() > 0 ? "1" : "0";
        }
        return codeMap != null && codeMap.size() > 0 ? "1" : "0";
    }
    
    //endregion ColMap
    
    public MainLogic(final File tempPath, final Supplier<String> queryUserName) {
        this.tempPath = tempPath;
        this.queryUserName = queryUserName;
    }

    public static String getVERSION() {
        return "7.3";
    }
    
    public boolean isCtrlDebug() {
        return CtrlDebug;
    }
    
    public void setJdebugFilter(final List<String> jdebugFilter) {
        this.jdebugFilter = jdebugFilter;
    }
    
    ThreadVariable getTv() {
        return tv;
    }
    
    public ThreadList getTlErrStrA() {
        return tlErrStrA;
    }
    
    public File getTempPath() {
        return tempPath;
    }
    
    public void setAsyncProcessReport(final AsyncProcessReport asyncProcessReport) {
        this.asyncProcessReport = asyncProcessReport;
    }
    
    public AsyncProcessReport getAsyncProcessReport() {
        return asyncProcessReport;
    }
    
    public String getBik() {
        return bik;
    }
    
    public String getDate() {
        return date;
    }
    
    public String getCode() {
        return code;
    }
    
    public String getClientId() {
        return clientId;
    }
    
    public String getFrame() {
        return frame;
    }
    
    public String getGroupcode() {
        return groupcode;
    }
    
    public String getMenuPath() {
        return menuPath;
    }
    
    public boolean isDaemon() {
        return daemon;
    }
    
    boolean isWriteControlProtocol() {
        return writeControlProtocol;
    }
    
    public boolean isIgnoreXsdError() {
        return ignoreXsdError;
    }
    
    public void setIgnoreXsdError(final boolean ignoreXsdError) {
        this.ignoreXsdError = ignoreXsdError;
    }
    
    public String getValidateXsd() {
        return validateXsd;
    }
    
    public Consumer<FileInfoPage> getXsdValidateError() {
        return xsdValidateError;
    }
    
    public void setXsdValidateError(final Consumer<FileInfoPage> xsdValidateError) {
        this.xsdValidateError = xsdValidateError;
    }
    
    public BiFunction<String, String, Integer> getXmlFile() {
        return xmlFile;
    }
    
    public void setXmlFile(final BiFunction<String, String, Integer> xmlFile) {
        this.xmlFile = xmlFile;
    }
    
    public SupplierFormStatus getSupplierFormStatus() {
        return supplierFormStatus;
    }
    
    public void setSupplierFormStatus(final SupplierFormStatus supplierFormStatus) {
        this.supplierFormStatus = supplierFormStatus;
    }
    
    
    private class CalculateData {
        final List<Element> elements;
        final Map<String, String> colMap;
        final boolean doControl;
        CoreFunc funcName;
        String code;
        String strcode;
        String colcode;
        StoreDataModel.CtrlBuf ctrlBuf;
        
        
        @Override
        public String toString() {
            return String.format("elements=%s; doControl=%b; funcName=%s; code=%s; strcode=%s; colcode=%s; ctrlBuf=%s; hcol=%s",
                    elements, doControl, funcName, code, strcode, colcode, ctrlBuf, colMap);
        }
        
        private CalculateData(final List<Element> elements, final Map<String, String> colMap, final boolean doControl) {
            this.elements = elements;
            this.colMap = colMap;
            this.doControl = doControl;
        }
    }
    
    private class CExprValue {
        long longValue;
        double doubleValue;
        
        
        BigDecimal bdValue;
        boolean bLongValue;
        
        /**
         * bLongValue records which field holds the current value; the long setter is the only one
         * that sets it.
         */
        void SetValue(long value) {
            longValue = value;
            bLongValue = true;
        }
        
        void SetValue(double value) {
            doubleValue = value;
            bLongValue = false;
        }
        
        void SetValue(BigDecimal value) {
            bdValue = value;
            bLongValue = false;
        }
        
        double getDoubleValue() {
            return bLongValue ? longValue : doubleValue;
        }
        
        BigDecimal getBigDecimalValue() {
            // 0 and 1 reuse the BigDecimal constants instead of new objects.
            if (bLongValue) {
                if (longValue == 0) {
                    return BigDecimal.ZERO;
                } else if (longValue == 1) {
                    return BigDecimal.ONE;
                } else {
                    return new BigDecimal(longValue);
                }
            }
            return bdValue;
        }
    }
    
    @FunctionalInterface
    private interface FileOperationCommand {
        void execute() throws IOException;
    }
}
