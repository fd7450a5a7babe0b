package ru.ixravik.delta.core;

import ch.obermuhlner.math.big.BigDecimalMath;
import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.InvalidParameterException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.Year;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.NonNull;
import org.apache.poi.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.async.api.AsyncProcessReport;
import ru.ixravik.delta.base.HighPriorityThread;
import ru.ixravik.delta.base.ListFC;
import ru.ixravik.delta.base.MemoryUsage;
import ru.ixravik.delta.base.OperationTime;
import ru.ixravik.delta.base.StackTrace;
import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.base.ValueByPtr;
import ru.ixravik.delta.common.utulity.DbType;
import ru.ixravik.delta.core.data.CtrlFlag;
import ru.ixravik.delta.core.data.FormStatus;
import ru.ixravik.delta.core.data.KRet;
import ru.ixravik.delta.core.data.LdvBuffer;
import ru.ixravik.delta.core.data.MapSK;
import ru.ixravik.delta.core.data.Pair;
import ru.ixravik.delta.core.data.ProtocolControlStatus;
import ru.ixravik.delta.core.data.TransFormType;
import ru.ixravik.delta.core.data.Triple;
import ru.ixravik.delta.core.data.UNEdifact;
import ru.ixravik.delta.core.engine.CoreFactory;
import ru.ixravik.delta.core.engine.CoreFunc;
import ru.ixravik.delta.core.engine.CoreOperator;
import ru.ixravik.delta.core.engine.Element;
import ru.ixravik.delta.core.engine.ElementFormula;
import ru.ixravik.delta.core.engine.ElementFunction;
import ru.ixravik.delta.core.engine.ElementGroup;
import ru.ixravik.delta.core.engine.ElementOperator;
import ru.ixravik.delta.core.engine.ElementParameter;
import ru.ixravik.delta.core.engine.ElementParameterComp;
import ru.ixravik.delta.core.services.EloBnk;
import ru.ixravik.delta.core.services.FileInfoPage;
import ru.ixravik.delta.core.services.FileInfoPagePWin;
import ru.ixravik.delta.core.services.MessageBox;
import ru.ixravik.delta.core.services.ProfileComponent;
import ru.ixravik.delta.core.services.ReportFileService;
import ru.ixravik.delta.core.services.SupplierFormStatus;
import ru.ixravik.delta.core.services.User;
import ru.ixravik.delta.core.services.FormulaDebugger;
import ru.ixravik.delta.core.utils.StringUtils;
import ru.ixravik.delta.core.xml.XMLHelper;
import ru.ixravik.delta.core.xml.XsdParser;
import ru.ixravik.delta.exception.CancelByUserException;
import ru.ixravik.delta.exception.StopException;
import ru.ixravik.delta.services.FrmCtrlEngine;

public final class MainLogic extends MainLogicFunc {

  /**
   * One evaluation job. elements, colMap and doControl are fixed at construction. The other fields
   * are filled in afterwards: funcName, code, strcode and colcode are read only when doControl is
   * false, and ctrlBuf only when it is true.
   */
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

    void SetValue(final long value) {
      longValue = value;
      bLongValue = true;
    }

    void SetValue(final double value) {
      doubleValue = value;
      bLongValue = false;
    }

    void SetValue(final BigDecimal value) {
      bdValue = value;
      bLongValue = false;
    }

    double getDoubleValue() {
      return bLongValue ? longValue : doubleValue;
    }

    /**
     * 0 and 1 return the shared constants, and other longs give a scale-0 value, e.g. 42 gives 42.
     * When the last setter was not the long one, bdValue is returned as it is.
     */
    BigDecimal getBigDecimalValue() {
      if (bLongValue) {
        if (longValue == 0) {
          return BigDecimal.ZERO;
        } else if (longValue == 1) {
          return BigDecimal.ONE;
        } else {
          return new BigDecimal(longValue);
        }
      } else {
        return bdValue;
      }
    }

  }

  private static final Logger log = LoggerFactory.getLogger(MainLogic.class);
  private static final String VERSION = "7.3"; //версия MainLogic.java
  private static final String _cn_ = new String(new byte[]{01});
  private static final long TRANSFROM_ERRORS_BREAK = 10;//количество собираемых ошибок трансформации перед прерыванием
  private static final String DENIED_DAEMON_MODE = "Для данной формы потоковая обработка невозможна";

  /**
   * Instance fields rather than static, because SimpleDateFormat keeps mutable parsing state.
   */
  private final DateFormat DATEFORMAT_ddMMyyyy = new SimpleDateFormat("ddMMyyyy");
  private final DateTimeFormatter DATETIMEFORMATTER_ddMMyyyy = DateTimeFormatter.ofPattern("ddMMyyyy");
  /**
   * 50 significant digits, ties rounded up, e.g. 2.5 at one digit becomes 3.
   */
  private final MathContext MATHCONTEXT_PRECISION = new MathContext(50, RoundingMode.HALF_UP);
  private int PrecFlag = -1;
  private int CalcFlag = 0;
  private ValueIndexCache ValueIndex;
  boolean CtrlDebug = false;
  private List<String> jdebugFilter;
  private CtrlFlag ctrlFlag = CtrlFlag.UNKNOWN;
  private final MainLogicMultiThreads mainLogicMultiThreads = new MainLogicMultiThreads();
  /**
   * Chosen once per instance. If multithreading is switched on or off later, this instance keeps
   * its original kind.
   */
  private final ThreadVariable tv = MainLogicMultiThreads.isMultiThreads() ? new ThreadVariable.MultiThread() : new ThreadVariable.SingleThread();
  /**
   * Iteration over this set still has to synchronize on the set itself.
   */
  private final Set<String> excludeDcodeSet = Collections.synchronizedSet(new HashSet<>());

  /**
   * The supplier reads tempPath at call time. Field initializers run before the constructor body
   * assigns tempPath, so the value cannot be captured here.
   */
  private ThreadList tlErrStrA = new ThreadList(mainLogicMultiThreads, new Supplier<File>() {
    @Override
    public File get() {
      return MainLogic.this.tempPath;
    }
  });

  private int GradusStop = 0;
  private boolean FffFlag = false; //Сигнализирует о наличии ошибки ФФФ
  private String fileFffNum;

  private final Map<String, LdvBuffer> resArray = new HashMap<>();
  private Set<String> summCodeList = new HashSet<>();
  private Set<String> eXclude;
  public String TxtFileFlag = "";
  private int cntPrintAppJson = 0;

  private final File tempPath;
  private final Supplier<String> queryUserName;

  private String userName;
  private AsyncProcessReport asyncProcessReport;
  private Progress progress;
  private boolean bCreateProgress;
  //параметры
  private String bik;
  private String date;
  private String code;
  private String clientId;
  private String frame;
  private String groupcode;
  private String menuPath;
  private String route;
  private boolean daemon = false;

  private Map<String, StoreDataModel.StoreCodeMap> outCodeMap;
  private boolean writeControlProtocol = true;

  private boolean ignoreXsdError;
  private String validateXsd;
  private Consumer<FileInfoPage> xsdValidateError;
  private BiFunction<String, String, Integer> xmlFile;

  private SupplierFormStatus supplierFormStatus;
  public FormulaDebugger debugger;
  private SavePart storeIntermediate;

  private XsdParser xsdParser;
  private boolean xsdParserOnceShowError = true;

  private static final String COMMA_PARAMETER = ",";
  private static final char COMMA_PARAMETER_CHAR = ',';
  private static final char[] COMMA_PARAMETER_SYMBOLS = {',', '[', ']', '(', ')'};

  private List<Element> elements = null;
  private boolean c_expr_error;//runtime ERROR

  private CExprValue c_expr_value1 = new CExprValue();
  private CExprValue c_expr_value2 = new CExprValue();

  private String zGetFillChar_chars;
  private String zGetFillChar_count;
  private String zGetFillChar_value;

  private static final String[] monthNames = {"январь", "февраль", "март", "апрель", "май", "июнь",
      "июль", "август", "сентябрь", "октябрь", "ноябрь", "декабрь"};
  private static final String[] monthGenitive = {"января", "февраля", "марта", "апреля", "мая", "июня",
      "июля", "августа", "сентября", "октября", "ноября", "декабря"};
  private static final String[] monthPeriod = {"январь", "2 месяца", "квартал", "4 месяца", "5 месяцев",
      "полугодие", "7 месяцев", "8 месяцев", "9 месяцев", "10 месяцев", "11 месяцев"};

  private PsdXmlFuncsX exPsdXmlFuncs;
  private PsdXlsFuncs exPsdXlsFuncs;
  private PsdTxtFuncs exPsdTxtFuncs;
  private PsdZipFuncs exPsdZipFuncs;

  private DynamicNSI dynamicNSI;

  private Map<String, StoreDataModel.StoreCodeMap> zVarEngine_appMap = null;
  private Map<String, String> zVarEngine_colMap$$ = null;

  private static final String MESSAGE_NO_RULE_CONTROL = "Форма не содержит правил контроля!";
  private static final String CBC_DOP_CODE = "$CbcDopCode$";
  private static final String CBC_DOP_STRCODE = "$CbcDopStrcode$";
  private static final String CBC_DOP_KEYR = "$CbcDopKey_r$";
  private static final String CBC_DOP_SQL_ALIAS = "SQL$alias";
  private static final String CBC_DOP_SQL_ALIAS_ERASE = "SQL$alias$erase";
  private StringBuilder var_zConCat;
  private static volatile String getXmlNsFromMetaSql;
  private static final long NUMBER_ATTEMPTS_RENAME = 10L;
  private static final long NUMBER_ATTEMPTS_TIMEOUT_MULTIPLIER = 100L;
  private int currentStep = 1;
  private static final Pattern CLEAR_PATTERN = Pattern.compile("\\s+");
  private static final String PRILCOMPARE_NO_EXIST_APP = "zPRILCOMPARE: приложение '{}' отсутствует";
  private DateFormat getDate_yyyyMMdd = new SimpleDateFormat("yyyyMMdd");
  private DateFormat getDate_dd_MM_yyyy = new SimpleDateFormat("dd-MM-yyyy");
  private DateFormat getDate_dd_MM_yyyy_HH_mm_SS = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

  /**
   * A null uniqueId uses the default temp path. The user name comes from the "user.name" system
   * property, falling back to "Unknown".
   */
  public MainLogic(final String uniqueId) {
    this(uniqueId != null ? Config.getTempPath(uniqueId) : Config.getTempPath(), new Supplier<String>() {
      @Override
      public String get() {
        return System.getProperty("user.name", "Unknown");
      }
    });
  }

  public MainLogic() {
    this(null);
  }

  public static void loopback() {
  }

  public void init(@NonNull final String bik, @NonNull final String dt, final boolean useJDebug) {
    log.info("init: bik={}; dt={}; useJDebug={}", bik, dt, useJDebug);

    CtrlDebug = useJDebug;
    if (CtrlDebug) {
      jdebug = new JDebug(getTempPath(), mainLogicMultiThreads);
    }

    this.bik = bik;
    this.date = dt;

    dataModel = new StoreDataModel(bik, dt);

    ValueIndex = new ValueIndexCache(dataModel);

    for (final EloBnk eloBnk : new ProfileComponent().getEloBnks()) {
      // Each bank profile is stored under "$profile$" and its own bik. getBankName reads "fname"
      // back with the same keys, using this.bik.
      final Map<String, String> colMap = dataModel.getColMap("$profile$", eloBnk.getBik(), "$empty$", true);
      colMap.put("real_bik", eloBnk.getReal_bik());
      colMap.put("link_bik", String.valueOf(eloBnk.getLink_bik()));
      colMap.put("regnom", eloBnk.getRegnom());
      colMap.put("fname", eloBnk.getFname());
      colMap.put("addr", eloBnk.getAddr());
      colMap.put("okpo", eloBnk.getOkpo());
      colMap.put("okato", eloBnk.getOkato());
      colMap.put("bnk_pzn", String.valueOf(eloBnk.getBnk_pzn()));
      colMap.put("tu", eloBnk.getTu());
      colMap.put("ogrn", eloBnk.getOgrn());
      colMap.put("accName", eloBnk.getAccName());
      colMap.put("accPost", eloBnk.getAccPost());
      colMap.put("chiefControlName", eloBnk.getChiefControlName());
      colMap.put("chiefControlPost", eloBnk.getChiefControlPost());
      colMap.put("chiefName", eloBnk.getChiefName());
      colMap.put("chiefPost", eloBnk.getChiefPost());
    }
  }

  //параметры по умолчанию
  public void init(final String bik, final String dt) {
    init(bik, dt, defaultJDebug);
  }

  //код формы и параметры вызова
  public void init_params(final String clientId, final String code, final String frame, final String key_r,
      final String groupcode, final String menupath, final boolean daemon) {
    final String pathname = getCURRENT_CODE();

    this.code = code;
    setVar(pathname, code);

    // An empty key_r leaves any previously set segment value unchanged.
    if (!StringUtils.isEmpty(key_r)) {
      setVar(getCURRENT_SEGMENT(), key_r);
    }

    this.clientId = clientId;
    this.frame = frame;
    // An empty groupcode falls back to the form code.
    this.groupcode = StringUtils.isEmpty(groupcode) ? code : groupcode;
    this.menuPath = nvl(menupath);
    this.daemon = daemon;
  }

  /**
   * Refuses to run outside the JVM mode and passes null for every other parameter.
   */
  private void init_params(final String code) {
    if (!Config.isRunJVM()) {
      throw new RuntimeException("Execute only from JVM");
    }
    init_params(null, code, null, null, null, null, false);
  }

  /**
   * Needs a prior init, because ValueIndex and dataModel are dereferenced without a null check.
   * After this call the instance needs init again before any evaluation.
   */
  public void cleanup() {
    if (exPsdXmlFuncs != null) {
      exPsdXmlFuncs.clear();
      exPsdXmlFuncs = null;
    }

    if (exPsdTxtFuncs != null) {
      exPsdTxtFuncs.clear();
      exPsdTxtFuncs = null;
    }

    if (exPsdZipFuncs != null) {
      exPsdZipFuncs.clear();
      exPsdZipFuncs = null;
    }

    if (progress != null) {
      progress.clear();
      progress = null;
    }

    if (storeIntermediate != null) {
      storeIntermediate.clear();
      storeIntermediate = null;
    }

    if (outCodeMap != null) {
      StoreDataModel.clear(outCodeMap);
      outCodeMap = null;
    }

    tv.clear();

    ValueIndex.clear();
    ValueIndex = null;

    zVarEngine_appMap = null;
    zVarEngine_colMap$$ = null;

    dataModel.clear();
    dataModel = null;

    tlErrStrA.clear();

    for (final List<Element> value : storageElements.values()) {
      CoreFactory.clear(value);
    }
    storageElements.clear();

    profile.clear();
    MemoryUsage.clear();

    if (jdebug != null) {
      jdebug.close();
      jdebug = null;
    }

    if (xsdParser != null) {
      xsdParser.clear();
      xsdParser = null;
    }
  }

  //вычисление формулы в потоке с повышенным приоритетом
  public String calcResultExtended(@NonNull String src) {
    // Fails fast with NullPointerException if init has not been called.
    Objects.requireNonNull(this.dataModel);
    // The source is trimmed before it is logged, written to jdebug and evaluated.
    log.debug("calcResultExtended: src={}", src = src.trim());

    if (CtrlDebug) {
      jdebug.parameter(src, jdebugFilter);
    }

    // The high-priority resource is closed before the finally block closes jdebug, and jdebug is
    // closed even when Evaluate throws.
    try (final HighPriorityThread highPriorityThread = new HighPriorityThread()) {
      return Evaluate(src);
    } finally {
      closeJDebug();
    }
  }

  public String getUserName() {
    // Queried at most once while the result is non-null; a null result is queried again on the
    // next call.
    if (userName == null) {
      userName = queryUserName.get();
    }
    return userName;
  }

  public String getBankName() {
    return dataModel.getColumnValue("$profile$", bik, "$empty$", "fname");
  }

  /**
   * Macros and comparisons are substituted only when a column map is given.
   */
  public String Evaluate(final String formula, final Map<String, String> colMap) {
    final List<Element> elements = parse(formula);
    if (colMap != null) {
      CoreFactory.setMacro(elements, colMap);
      CoreFactory.setComp(elements, colMap);
    }
    return zRemS(CalculateM(elements));
  }

  public String Evaluate(final String formula) {
    return Evaluate(formula, null);
  }

  public String calcResultExtendedAndInit(final String src, final String kds, final String dt, final boolean useJDebug) {
    init(kds, dt, useJDebug);
    return calcResultExtended(src);
  }

  public String calcResultExtendedAndInit(final String src, final String kds, final String dt) {
    return calcResultExtendedAndInit(src, kds, dt, defaultJDebug);
  }

  /**
   * Re-runs init with the current kds and dt, so the data model is rebuilt and earlier loaded
   * values are lost.
   */
  public String calcResultExtendedAndInit(final String src) {
    //повторная инициализация с текущими kds и dt
    return calcResultExtendedAndInit(src, dataModel.getKds(), dataModel.getDt());
  }

  /**
   * Progress info goes to the local progress first, then to the XML functions' progress. With
   * neither present it is dropped.
   */
  public void setInfo(final String info) {
    if (progress != null) {
      progress.setInfo(info);
    } else if (exPsdXmlFuncs != null && exPsdXmlFuncs.getProgress() != null) {
      exPsdXmlFuncs.getProgress().setInfo(info);
    }
  }

  public void ShowStatThreads() {
    MainLogicMultiThreads.ShowStat();
  }

  /**
   * Runs in parallel only when the caller asks for it and multithreading is enabled globally.
   * Otherwise it runs inline on the calling thread.
   */
  private void Calculate(final boolean multiThread, final boolean executeInLoop, final CalculateData data) {
    if (multiThread && MainLogicMultiThreads.isMultiThreads()) {
      final Runnable task = () -> {
        try {
          Calculate(executeInLoop, data);
        } catch (final Exception e) {
          e.printStackTrace();
          log.error("ВНИМАНИЕ! Ошибка выполнения потока: {}", e.getMessage());
        } finally {
          // tv is cleared before end() so the slot is released with no leftover thread state.
          tv.clear();
          mainLogicMultiThreads.end();
        }
      };

      final int id = mainLogicMultiThreads.begin(task, "Calculate", "");
      if (CtrlDebug) {
        WriteDebugFile("\tCalculate() = parallel execute ID %d\r\n", id);
      }
    } else {
      Calculate(executeInLoop, data);
    }
  }

  /**
   * Runs on whichever thread calls it, so per-thread state is reset through tv first.
   */
  private void Calculate(final boolean executeInLoop, final CalculateData data) {
    if (CtrlDebug) {
      jdebug.writeLocalTime();
    }
    tv.beforeCalculate();

    String tmp = zRemS(CalculateM(data.elements, data.colMap));

    if (data.doControl) {
      // A control rule passes only when the formula result converts to a nonzero integer; 0 means
      // the check failed.
      final boolean error = to_int(tmp) == 0;
      if (CtrlDebug) {
        WriteDebugFile(error ? "\tНЕ ВЫПОЛНЕНО\r\n" : "\tВыполнено\r\n");
      }
      if (error) {
        // The row's strcode is reported only when running in a loop; otherwise the message carries
        // null.
        zMakeErrMess(data.ctrlBuf.scode, executeInLoop ? data.colMap.get("strcode") : null, data.ctrlBuf.sdesc,
            data.ctrlBuf.bRetBufExist);
      }
    } else {
      // With CalcFlag 0, a UNIV result of zero is stored as an empty string rather than "0".
      if (CalcFlag == 0 && data.funcName.equals(CoreFunc.UNIV)) {
        if (to_int(tmp) == 0) {
          tmp = "";
        }
      }

      // "$" in any of code, strcode or colcode means nothing is written to the data model. The
      // blanked value only reaches the debug file.
      if (data.code.equals("$") || data.strcode.equals("$") || data.colcode.equals("$")) {
        tmp = "";
      } else {
        //результат для поля
        dataModel.setColMapValue(data.code, data.strcode, "$empty$", data.colcode, tmp);
      }

      if (CtrlDebug) {
        WriteDebugFile("Результат: %s\r\n", tmp);
      }
    }

  }

    /**
     * Evaluates elements in postfix order over a stack of strings. Parameters push values, and
     * functions and operators consume top entries and push their result. Returns the top entry, or
     * "$Error$" when the stack ends empty.
     */
    private String CalculateM(List<Element> elements) {
        if (stats) statistic_begin();                                                                           // + Статистика
        boolean debuggerMain = false;                                                                           // + Режим отладчика
        // The debugger is attached only if it is not already running, so a call made while it runs
        // never registers and never pauses.
        if (debugger != null && !debugger.running()) {
            try {
                debugger.ready(elements);
                debuggerMain = true;
            } catch (InterruptedException cbue) {
                throw new CancelByUserException();                                                              // + Отладчик просил выйти из выполнения
            }
        }

        String lS_Oper1, lS_Oper2;
        int arg_count;
        List<String> pars;
        CoreFunc coreFunc;
        String result;
        StringBuffer sb = CtrlDebug ? new StringBuffer(1024) : null;

        StackPSD lS_St = new StackPSD();
        this.elements = elements;
        ElementFunction elementFunction;
        for (Element element : elements) {
            if (element instanceof ElementParameter) {
                statCountParameter.incrementAndGet();                                                           //statistic +1             
                lS_St.push(((ElementParameter) element).getValue());
            } else if (element instanceof ElementFunction) {
                elementFunction = (ElementFunction) element;
                coreFunc = elementFunction.getCoreFunc();
                arg_count = elementFunction.getParamCount();

                if (lS_St.size() < arg_count) {
                    log.error("CalculateM({}): количество аргументов '{}' не соответствует переданному '{}'", coreFunc, arg_count, String.join(",", lS_St));
                    return "$Error$";                                                                           // этого не должно быть - это ошибка в функции парсера
                }

                // The last arg_count entries, in push order, are the arguments. They stay on the
                // stack until debug output and the debugger have read pars.
                pars = (arg_count != 0) ? lS_St.subList(lS_St.size() - arg_count, lS_St.size()) : StackPSD.EMPTY_LIST;

                boolean logDebug = debug && (debugFilter == null || debugFilter.contains(coreFunc.toString()));
                if (logDebug) log.debug("CoreFunc.begin: {}; params[{}]={}", coreFunc, pars.size(), String.join(",", pars));

                if (stats) {
                    statistic_begin();
                    // These two begins are balanced by statistic_end and statistic_alien after the
                    // call.
                    statistic_begin();
                }

                OperationTime ot = logDebug ? OperationTime.now() : null;
                
                result = null;
                try {
                    result = c_func(coreFunc, pars);
                    if (result == null) {
                        result = "";
                    }
                } catch (OutOfMemoryError outOfMemoryError) {
                    throw new StopException(outOfMemoryError);
                } catch (StopException stopException) {
                    throw stopException;                                                                        // пробрасываем ошибку наверх
                } catch (CancelByUserException cancelByUserException) {                                         // Пользователь отменил расчет
                    throw cancelByUserException;
                } catch (Throwable e) {
                    log.error("{} {}", elementFunction.getPos(elements), StackTrace.getPrintStackTrace(e, getClass()));
                    result = "$Error$";
                }

                // An interrupt raised during the function cancels the calculation even if the
                // function returned normally.
                if (Thread.currentThread().isInterrupted()) {
                    throw new CancelByUserException();
                }

                if (ot != null) ot.finish();

                if (stats) {
                    statistic_end(coreFunc, result);
                    statistic_alien(CoreFunc.__CALCULATEM);
                }

                if (logDebug) log.debug("CoreFunc.end  : {}={}; time={}", coreFunc, result, ot);

                if (CtrlDebug) {
                    sb.setLength(0);
                    sb.append('\t').append(elementFunction.getFuncNameScript());

                    if (coreFunc.equals(CoreFunc.CTRLADDPARSEEL, CoreFunc.CTRLADDPARSEELEX)) {
                        // именно после исполнения функции CTRLADDPARSEEL в список добавлен элемент и его позиция изменилась
                        sb.append('#').append(tv.CtrlEl().size());
                    }

                    sb.append('(');

                    if (pars.size() != 0) {
                        boolean comma = false;
                        for (String parameter : pars) {
                            // Metadata keys are shown as the debug form of the group stored under
                            // them.
                            if (isMetadata(parameter)) {
                                parameter = "{" + CoreFactory.toJDebug(storageElements.get(parameter)) + "}";
                            }

                            if (comma) {
                                sb.append(',');
                            } else {
                                comma = true;
                            }

                            // Empty arguments print as "[]". Arguments containing commas, brackets
                            // or parentheses are bracketed, so the argument list stays
                            // unambiguous.
                            if (parameter.isEmpty()) {
                                sb.append("[]");
                            } else if (StringUtils.containAny(parameter, COMMA_PARAMETER_SYMBOLS)) {
                                sb.append("[").append(parameter).append("]");
                            } else {
                                sb.append(parameter);
                            }
                        }
                    }

                    sb.append(") = ");
                    // Results longer than 250 characters are cut to 250 followed by "...".
                    WriteDebugFile(sb.append(result.length() < 250 ? result : result.substring(0, 250) + "...").toString());
                }

                if (debuggerMain) {                                                                                     // Работаем в режиме отладчика и это главный поток?
                    int pos = elementFunction.getPos();
                    if (debugger.pos == -1 || debugger.pos == pos) {                                                    // остановить на любой функции или именно на этой
                        try {
                            debugger.stopped(pos, pars, result);
                        } catch (InterruptedException cbue) {
                            throw new CancelByUserException();                                                          // Отладчик просил выйти
                        }
                    }
                }

                // Arguments are removed only now, after pars has been used.
                if (arg_count != 0)                                                                                     // Убрать все аргументы
                {
                    lS_St.remove_last(arg_count);
                }
                if (!elementFunction.isSkipResult()) {                                                                  // иначе результат функции в стек не кладется
                    lS_St.push(result);
                }
            } else if (element instanceof ElementOperator) {
                CoreOperator oper = ((ElementOperator) element).getOper();

                // PLUS with fewer than two operands is a unary plus or a formula group. An empty
                // stack gets "0", and a single value is left as it is.
                if (oper.equals(CoreOperator.PLUS) && lS_St.size() < 2) { // + или группа формул 
                    if (lS_St.size() == 0) {
                        lS_St.push("0");
                    }
                    continue;
                }

                if (stats) {
                    statistic_begin();
                    statistic_begin();
                }

                if (oper.equals(CoreOperator.UNARY_MINUS)) {                                                              
                    // унарный минус считается как вычитание операнда из пустого значения
                    if (debug && debugFilter == null) {                                                  //debug+
                        lS_Oper1 = (lS_St.size() > 0) ? lS_St.pop() : "";
                        log.debug("-({}) ==> {}", lS_Oper1, lS_St.push(c_expr(lS_Oper1, "", CoreOperator.MINUS)));
                    } else {
                        // The left operand is "", which converts to 0, so the result is 0 minus
                        // the value. On an empty stack both operands are empty and the result is
                        // "".
                        lS_St.push(c_expr((lS_St.size() > 0) ? lS_St.pop() : "", "", CoreOperator.MINUS));
                    }
                } else {
                    // Both branches compute the same result; this one only adds logging. The first
                    // pop is the right operand, and a missing operand becomes "".
                    if (debug && debugFilter == null) {                                                  //debug+
                        lS_Oper1 = (lS_St.size() > 0) ? lS_St.pop() : "";
                        lS_Oper2 = (lS_St.size() > 0) ? lS_St.pop() : "";
                        log.debug("{} {} {} ==> {}", lS_Oper2, oper, lS_Oper1, lS_St.push(c_expr(lS_Oper1, lS_Oper2, oper)));
                    } else {
                        lS_St.push(c_expr((lS_St.size() > 0) ? lS_St.pop() : "", (lS_St.size() > 0) ? lS_St.pop() : "", oper));
                    }
                }

                if (stats) {                                                                                 // - Статистика
                    statistic_end(oper);
                    statistic_alien(CoreFunc.__CALCULATEM);
                }
            } else if (element instanceof ElementParameterComp) {
                statCountParameterComp.incrementAndGet();
                lS_St.push(((ElementParameterComp) element).getValue());
            } else if (element instanceof ElementGroup) {
                // Groups are not evaluated here. A unique key from the shared counter is pushed,
                // and the group's elements are stored under it in storageElements.
                String key = PREFIX_METADATA + Integer.toString(statCountGroup.incrementAndGet());
                lS_St.push(key);
                storageElements.put(key, ((ElementGroup) element).getElements());
            } else if (element instanceof ElementFormula) {
            // ничего не надо делать
            } else {
                throw new StopException(String.format("CalculateM: неподдерживаемый тип элемента '%s'", element.getClass().getName()));
            }
        }

        if (stats) statistic_end(CoreFunc.__CALCULATEM, "");
        // Values left below the top are ignored.
        if (lS_St.size() == 0) {
            return "$Error$";
        } else {
            return lS_St.peek();
        }
    }

    String CalculateM(List<Element> elements, Map<String, String> colMap) {
        // Component values from colMap are bound into the elements before evaluation; a null map
        // skips binding.
        if (colMap != null) CoreFactory.setComp(elements, colMap);

        if (debug && debugFilter == null) {
            StringBuilder sb = null;
            if (colMap != null) {
                sb = new StringBuilder();
                sb.append('[');

                for (String name : CoreFactory.getCompName(elements)) {
                    if (sb.length() > 1) sb.append(',');
                    sb.append("comp_".concat(name)).append('=').append(colMap.getOrDefault(name, "null"));
                }

                sb.append(']');
            }

            log.debug("CalculateM: elements={}, scode={}; colMap={}",
                elements, CoreFactory.getFormula(elements).getScode(), colMap == null ? "null" : sb.toString());
        }

        return CalculateM(elements);
    }

    String CalculateM(List<Element> elements, Map<String, String> colMap, String date, String kds) {
        // kds and the date are set on dataModel before evaluation.
        dataModel.setKds(kds);
        dataModel.setDt(date);
        return CalculateM(elements, colMap);
    }

    private String CalculateM(List<Element> elements, Map<String, String> colMap, CoreFunc coreFuncAlien) {
        try {
            if (stats) statistic_begin();
            return CalculateM(elements, colMap);
        } finally {
            if (stats) statistic_alien(coreFuncAlien);
        }
    }

    private String CalculateM_NoJDebug(List<Element> elements, Map<String, String> colMap, CoreFunc coreFuncAlien) {
        // CtrlDebug is cleared only for this evaluation and restored in finally, also on
        // exception.
        boolean CtrlDebugOriginal = CtrlDebug;

        try {
            CtrlDebug = false;
            return CalculateM(elements, colMap, coreFuncAlien);
        } finally {
            CtrlDebug = CtrlDebugOriginal;
        }
    }

    private String CalculateM2(List<Element> elements, Map<String, String> colMap, String strcode, String keyr) {
        CoreFactory.setComp(elements, colMap, strcode, keyr);
        return CalculateM(elements);
    }

    private String CalculateM(String formula, Map<String, String> hMap) {
        return CalculateM(parseOrGet(formula), hMap);
    }

    private String CalculateM(String formula, Map<String, String> hMap, CoreFunc coreFuncAlien) {
        try {
            if (stats) statistic_begin();
            return CalculateM(formula, hMap);
        } finally {
            if (stats) statistic_alien(coreFuncAlien);
        }
    }

    //#endregion
    //#region c_expr
    private static String getDoubleValue(double value) {
        // -0.0 also equals 0, so both print "0". "%f" with Locale.ENGLISH always gives a point and
        // six decimals, e.g. 1.0/3 is formatted as "0.333333" before zRoundStr.
        return (value == 0) ? "0" : zRoundStr(String.format(Locale.ENGLISH, "%f", value));
    }

    private String getBigDecimalValue(BigDecimal value) {
        // Rounds only when the value has more decimals than PrecFlag. With PrecFlag 2, 1.23456
        // becomes 1.23 and 1.5 is left untouched.
        if (PrecFlag != -1 && PrecFlag < value.scale()) {
            value = value.setScale(PrecFlag, RoundingMode.HALF_UP);
        }

        // With PrecFlag 0 the scale is kept; otherwise 1.50 prints as "1.5". toPlainString avoids
        // exponent form, so a stripped 100 (1E+2) still prints "100".
        if (PrecFlag != 0) {
            value = value.stripTrailingZeros();
        }

        return value.toPlainString();
    }

    /**
     * An empty string converts to 0, so a missing operand acts as zero, and "0" and "1" skip
     * parsing. c_expr_error is reset on every call and is set only for non-decimal text.
     */
    private void c_expr_convert(String value, CExprValue result, boolean isDouble, boolean bTryLong) {
        c_expr_error = false;

        switch (value.length()) {
            case 0:
                result.SetValue(0L);
                return;
            case 1: {
                switch (value.charAt(0)) {
                    case '0':
                        result.SetValue(0L);
                        return;
                    case '1':
                        result.SetValue(1L);
                        return;
                }
                break;
            }
        }

        if (StringUtils.isDecimal(value)) {
            if (isDouble) {
                if (bTryLong && StringUtils.isInteger(value, 18)) {
                    result.SetValue(Long.parseLong(value));
                } else {
                    result.SetValue(Double.parseDouble(value));
                }
            } else {
                // In BigDecimal mode bTryLong has no effect: only "", "0" and "1" become longs, so
                // the long-long path is taken only for those operands.
                result.SetValue(new BigDecimal(value));
            }
        } else {
            c_expr_error = true;
        }
    }

    /**
     * Operands arrive right operand first: oper1 was popped first and is the right side, oper2 is
     * the left side. So MINUS computes oper2 - oper1, and c_expr("3", "10", MINUS) means 10 - 3.
     */
    private synchronized String c_expr(String oper1, String oper2, CoreOperator oper) {
        /*
        - если 1 и 2 оба числа, то использовать тип Double.
        - если один из операндов строка, то для '+' возвращать конкатенацию.
        - определяется как идет операция с числами - если PrecFlag==-1, то работаем с числами Double иначе BigDecimal ограниченностью по Prec
        */
        statCountOperator.incrementAndGet();

        // Concatenation skips number parsing. The left operand goes first and the result is
        // wrapped in single quotes.
        if (CoreOperator.CONCAT.equals(oper)) {
            return "'" + zRemS(oper2) + zRemS(oper1) + "'";
        }

        // Two empty operands count as equal. Arithmetic on them yields an empty string, non-strict
        // comparisons "1", and strict comparisons and inequality "0".
        if (oper1.length() + oper2.length() == 0)
        {
            switch (oper) {
                case PLUS:
                case MINUS:
                case DIVISION:
                case MULTIPLICATION: 
                case DEGREE: return "";
                case EQUAL:
                case GREATER_AND_EQUAL:
                case LESS_AND_EQUAL: return "1";
                case GREATER:
                case LESS:
                case NON_EQUAL:
                case NON_EQUAL2: return "0";
                default:
                break;
            }
        }

        // PrecFlag -1 selects double arithmetic. Any other value selects BigDecimal, with PrecFlag
        // as the number of decimals.
        if (PrecFlag == -1) {
            c_expr_convert(oper1, c_expr_value1, true, true);

            if (!c_expr_error) {
                // The second operand is tried as a long only if the first became one. A fractional
                // first operand therefore sends both operands down the non-long path.
                c_expr_convert(oper2, c_expr_value2, true, c_expr_value1.bLongValue);

                if (!c_expr_error) {
                    // c_exprt_long receives only the operator. A null from it, like any numeric
                    // case not returned below, ends in the error message at the bottom.
                    if (c_expr_value1.bLongValue && c_expr_value2.bLongValue) {
                        String result = c_exprt_long(oper);
                        if (result != null) {
                            return result;
                        }
                    } else {
                        double doper1 = c_expr_value1.getDoubleValue();
                        double doper2 = c_expr_value2.getDoubleValue();

                        switch (oper) {
                            case PLUS: return getDoubleValue(doper1 + doper2);
                            case MINUS: return getDoubleValue(doper2 - doper1);
                            case DIVISION:
                                // Division by zero yields "0", or "-0" for a negative dividend,
                                // instead of an infinity or an error.
                                if (doper1 != 0) {
                                    if (doper2 == 0) {
                                        return "0";
                                    } else {
                                        return getDoubleValue(doper2 / doper1);
                                    }
                                } else {
                                    return (doper2 < 0) ? "-0" : "0";
                                }
                            case MULTIPLICATION: return getDoubleValue(doper2 * doper1);
                            case DEGREE: return getDoubleValue(Math.pow(doper2, doper1));
                            case EQUAL: return (doper2 == doper1) ? "1" : "0";
                            case GREATER_AND_EQUAL: return (doper2 >= doper1) ? "1" : "0";
                            case LESS_AND_EQUAL: return (doper2 <= doper1) ? "1" : "0";
                            case GREATER: return (doper2 > doper1) ? "1" : "0";
                            case NON_EQUAL:
                            case NON_EQUAL2: return (doper2 != doper1) ? "1" : "0";
                            case LESS: return (doper2 < doper1) ? "1" : "0";
                            case BIT_AND:
                            case BIT_OR: {
                                long loper1 = (long) doper1;
                                long loper2 = (long) doper2;

                                // The sum test detects fractional parts. For 1.5 and 0 the doubles
                                // sum to 1.5 but the truncated longs sum to 1, so the case breaks
                                // out and ends as "$Error$".
                                if (doper1 + doper2 == loper1 + loper2) { // в аргументах могли быть дробные части
                                    // Only two operands that are each 0 or 1 get a logical AND.
                                    // Any other pair falls through to the OR test, so 2 AND 1
                                    // gives 2|1 = 3 and therefore "0". The result is "1" only when
                                    // the OR is exactly 1.
                                    if (oper == CoreOperator.BIT_AND && (loper1 == 1 || loper1 == 0) && (loper2 == 1 || loper2 == 0)) {
                                        return (loper1 & loper2) == 1 ? "1" : "0";
                                    }
                                    return (loper1 | loper2) == 1 ? "1" : "0";
                                }
                                break;
                            }
                            default:
                            break;
                        }
                    }
                }
            }
        } else {
            c_expr_convert(oper1, c_expr_value1, false, true);

            if (!c_expr_error) {
                c_expr_convert(oper2, c_expr_value2, false, c_expr_value1.bLongValue);

                if (!c_expr_error) {
                    if (c_expr_value1.bLongValue && c_expr_value2.bLongValue) {
                        String result = c_exprt_long(oper);
                        if (result != null) {
                            return result;
                        }
                    } else {
                        BigDecimal a = c_expr_value1.getBigDecimalValue();
                        BigDecimal b = c_expr_value2.getBigDecimalValue();

                        switch (oper) {
                            case PLUS: return getBigDecimalValue(b.add(a));
                            case MINUS: return getBigDecimalValue(b.subtract(a));
                            case DIVISION:
                                if (a.signum() != 0) {
                                    if (b.signum() == 0) {
                                        return "0";
                                    } else {
                                        // The quotient keeps PrecFlag decimals, e.g. with PrecFlag
                                        // 2, 1/3 becomes 0.33.
                                        return getBigDecimalValue(b.divide(a, PrecFlag, RoundingMode.HALF_UP));
                                    }
                                } else {
                                    return (b.signum() < 0) ? "-0" : "0";
                                }
                            case MULTIPLICATION: return getBigDecimalValue(b.multiply(a));
                            // The power is computed to 50 significant digits and then rounded to
                            // PrecFlag by getBigDecimalValue.
                            case DEGREE: return getBigDecimalValue(BigDecimalMath.pow(b, a, MATHCONTEXT_PRECISION));
                            case EQUAL: return (b.compareTo(a) == 0) ? "1" : "0";
                            case GREATER_AND_EQUAL: return (b.compareTo(a) >= 0) ? "1" : "0";
                            case LESS_AND_EQUAL: return (b.compareTo(a) <= 0) ? "1" : "0";
                            case GREATER: return (b.compareTo(a) > 0) ? "1" : "0";
                            case NON_EQUAL:
                            case NON_EQUAL2: return (b.compareTo(a) == 0) ? "0" : "1";
                            case LESS: return (b.compareTo(a) < 0) ? "1" : "0";
                            case BIT_AND:
                            case BIT_OR: {
                                // Precision 1 with scale 0 admits only single-digit integers.
                                // Values like 10 or 0.5 break out and end as "$Error$".
                                if (a.precision() == 1 && a.scale() == 0 && b.precision() == 1 && b.scale() == 0) {
                                    long loper1 = a.longValue();
                                    long loper2 = b.longValue();

                                    if (oper == CoreOperator.BIT_AND && (loper1 == 1 || loper1 == 0) && (loper2 == 1 || loper2 == 0)) {
                                        return (loper1 & loper2) == 1 ? "1" : "0";
                                    }
                                    return (loper1 | loper2) == 1 ? "1" : "0";
                                }
                                break;
                            }
                            default:
                            break;
                        }
                    }
                }
            }
        }

        // Reached on a non-numeric operand, or on any numeric case that returned nothing above.
        // Text operands support only concatenation and (in)equality; every other operator is
        // reported through MakeMessage.
        if (c_expr_error) {
            String oper1rs = zRemS(oper1);
            String oper2rs = zRemS(oper2);

            switch (oper) {
                case PLUS: return oper2rs + oper1rs;
                case EQUAL: return oper2rs.equals(oper1rs) ? "1" : "0";
                case NON_EQUAL:
                case NON_EQUAL2: return oper2rs.equals(oper1rs) ? "0" : "1";
                default:
                break;
            }
        }

        MakeMessage(String.format("Ошибка операции '%s' '%s' '%s'", oper2, oper, oper1), "c_expr");
        return "$Error$";
    }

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
			case MULTIPLICATION -> BigDecimal.valueOf(c_expr_value2.longValue).multiply(BigDecimal.valueOf(c_expr_value1.longValue)).toPlainString();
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
			return getDoubleValue(vd);
		}
		catch (NumberFormatException e) {
			return "0";
		}
	}

	private static String zZerom(List<String> params) {
		String res = zRemS(params.get(0));
		if(!res.isEmpty() && res.charAt(0) == '-')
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

    /**
     * Returns "0" when either date is empty or fails to parse. Whole days are truncated toward
     * zero by integer division, so a 23-hour gap gives "0" and a negative gap gives a negative
     * count.
     */
    private static String zMinusD(String date1, String date2) {
        if (date1.isEmpty() || date2.isEmpty()) return "0";
        Calendar cal1 = Calendar.getInstance();
        if (!parseDate(date1, cal1)) return "0";
        Calendar cal2 = Calendar.getInstance();
        if (!parseDate(date2, cal2)) return "0";
        long days = (cal1.getTimeInMillis() - cal2.getTimeInMillis()) / (3600 * 24 * 1000L);
        return String.valueOf(days);
    }

    private static String zMinusS(List<String> params) { // разность в секундах
        String sarg1 = params.get(0);
        String sarg2 = params.get(1);
        // Both arguments must be 19 characters long. This matches the "yyyy-MM-dd HH:mm:ss" layout
        // that zDTSpan reads and writes. Any other length yields "0" without parsing.
        if (sarg1.length() != 19 || sarg2.length() != 19) return "0";
        Calendar cal1 = Calendar.getInstance();
        if (!parseTime(sarg1, cal1)) return "0";
        Calendar cal2 = Calendar.getInstance();
        if (!parseTime(sarg2, cal2)) return "0";
        long sec = (cal1.getTimeInMillis() - cal2.getTimeInMillis()) / 1000L;
        return String.valueOf(sec);
    }

    /**
     * Shifts a 19-character timestamp by params 1..4 (days, hours, minutes, seconds); offsets may
     * be negative. Overflow carries through the lenient Calendar. Example: "2024-01-31 23:59:50"
     * plus 15 seconds gives "2024-02-01 00:00:05".
     */
    private static String zDTSpan(List<String> params) {
        String sarg1 = params.get(0);
        if (sarg1.length() != 19) return "0";
        int RD2 = to_int(params.get(1));
        int Rh2 = to_int(params.get(2));
        int Rm2 = to_int(params.get(3));
        int Rs2 = to_int(params.get(4));
        int RY1 = to_int(sarg1.substring(0, 4));
        int RM1 = to_int(sarg1.substring(5, 7));
        int RD1 = to_int(sarg1.substring(8, 10));
        int Rh1 = to_int(sarg1.substring(11, 13));
        int Rm1 = to_int(sarg1.substring(14, 16));
        int Rs1 = to_int(sarg1.substring(17, 19));
        Calendar cal = Calendar.getInstance();
        // Clearing first zeroes the milliseconds and every field not set below, so the current
        // time does not leak into the result.
        cal.clear();
        // Calendar months are zero-based, hence RM1 - 1.
        cal.set(RY1, RM1 - 1, RD1, Rh1, Rm1, Rs1);
        cal.add(Calendar.DATE, RD2);
        cal.add(Calendar.HOUR_OF_DAY, Rh2);
        cal.add(Calendar.MINUTE, Rm2);
        cal.add(Calendar.SECOND, Rs2);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.getTime());
    }

    private String zGetPostfixStrCode(List<String> params) {
        // This local list shadows the field, so evaluating here leaves the field untouched.
        List<Element> elements = parse(params.get(0), "GetPostfixStrCode", CoreFunc.GETPOSTFIXSTRCODE);
        Map<String, String> colMap = var2Map(params.get(1));
        return CalculateM(elements, colMap);
    }

    /**
     * Looks up the ApArea code for the first five characters of params 0. sw 1 returns its first
     * character, sw 2 its second, and any other sw returns "". A missing code counts as "00".
     */
    private String zGetAP(List<String> params, int sw) { // получение признака АП
        {
            String sarg1 = params.get(0);
            if (sarg1.length() >= 5) {
                Map<String, Map<String, String>> strMap = zLoadBufSvSpr();
                String snum = strLeft(sarg1, 5);
                String ap = dataModel.getColumnValue(strMap, snum, "ApArea");
                if (ap.isEmpty()) ap = "00";
                if (sw == 1) {
                    return strLeft(ap, 1);
                } else if (sw == 2) {
                    return strMid(ap, 1, 1);
                }
            }
            return "";
        }
    }

    /**
     * The $SvSpr$ buffer is filled from the database only while it is empty, so later calls reuse
     * the cached map.
     */
    private Map<String, Map<String, String>> zLoadBufSvSpr() {
        String kds = dataModel.getKdsBase();
        String dt = dataModel.getDt();
        Map<String, Map<String, String>> strMap = dataModel.getStrMap(kds, dt, "$SvSpr$", "$empty$", true);
        if (strMap.size() == 0) {
            if (CtrlDebug)
                WriteDebugFile("\tБаза %s %s $SvSpr$", kds, dt);
            MetaDAO.querySvsprAprGAAP(dataModel, new MetaDAO.ConsumerGAAP() {
                @Override
                public void accept(String bs2, String ap, String area, String part, String dclose) {
                    Map<String, String> colMap = dataModel.getColMap(strMap, bs2, true);
                    String apArea;
                    if (colMap.size() == 0) {
                        // The first row for an account stores '1' for the Cyrillic letter А,
                        // otherwise '2', followed by the area. Its part and arrcode are kept.
                        apArea = (ap.equals("А") ? "1" : "2") + area;
                        colMap.put("part", part);
                        colMap.put("arrcode", dclose);
                    } else {
                        // A later row with the opposite sign turns the first character into '4',
                        // taking that row's area. Rows with the same sign, or rows for an account
                        // already marked '4', leave it unchanged.
                        char type = colMap.get("ApArea").charAt(0);
                        if (type == '4' || type == (ap.equals("А") ? '1' : '2')) return;
                        apArea = "4" + area;
                    }
                    colMap.put("ApArea", apArea);
                }
            });
        }
        return strMap;
    }

    //------------------------------------------------------------------------------
    private String zGetDayInfo(List<String> params) {
        String date = params.get(1);
        // The date must be 8 characters in ddMMyyyy order, as type 0 shows.
        if (date.length() != 8) return "Неправильный формат даты";
        int type = to_int(params.get(2));
        String pref = params.get(0);
        if (type == 0) return pref + " " + date.substring(0, 2) + "." + date.substring(2, 4) + "." + date.substring(4) + "г.";
        // The day count is taken from the month digits; the year is read only for February.
        if (type == 1)
            switch (to_int(date.substring(2, 4))) {
                case 1, 3, 5, 7, 8, 10, 12:
                    return "31";
                case 2:
                    return Year.isLeap(to_int(date.substring(4))) ? "29" : "28";
                default:
                    return "30";
            }
        if (type == 2) {
            int mon = to_int(date.substring(2, 4));
            if (mon >= 1 && mon <= 12) return pref + " " + monthNames[mon - 1] + " " + date.substring(4) + " г.";
            else return pref + " неправильный месяц";
        }
        if (type == 3) {
            int day = to_int(date.substring(0, 2));
            if (day % 5 == 0) {
                int mon = to_int(date.substring(2, 4));
                String tail;
                if (mon >= 1 && mon <= 12) tail = monthGenitive[mon - 1] + " " + date.substring(4) + " г.";
                else tail = "неправильный месяц";
                return pref + " " + String.valueOf(day / 5) + "-ю пятидневку " + tail;
            } else return pref + " неправильную пятидневку";
        }
        if (type == 4) {
            int month = to_int(date.substring(2, 4)) - 1;
            String year = date.substring(4);
            // January steps back to December of the previous year.
            if (month == 0) {
                year = String.valueOf(to_int(year) - 1);
                month = 12;
            }
            if (month >= 1 && month <= 12) return pref + " " + monthNames[month - 1] + " " + year + " г.";
            else return pref + " неправильный месяц";
        }
        if (type == 5) return pref + "01." + date.substring(2, 4) + "." + date.substring(4) + " г.";
        if (type == 6) {
            // Uses the month after the given one, so December (13) becomes quarter 1 of the next
            // year. Example: "15032024" gives "2 квартал 2024 г.".
            int mon = to_int(date.substring(2, 4)) + 1;
            String year = date.substring(4);
            switch (mon) {
                case 1, 2, 3:
                    return pref + " 1 квартал " + year + " г.";
                case 4, 5, 6:
                    return pref + " 2 квартал " + year + " г.";
                case 7, 8, 9:
                    return pref + " 3 квартал " + year + " г.";
                case 10, 11, 12:
                    return pref + " 4 квартал " + year + " г.";
                case 13:
                    year = String.valueOf(to_int(year) + 1);
                    return pref + " 1 квартал " + year + " г.";
                default:
                    return pref + " неправильный квартал";
            }
        }
        // Only quarter-start months are accepted. Each names the quarter just ended.
        if (type == 7) {
            int mon = to_int(date.substring(2, 4));
            String year = date.substring(4);
            switch (mon) {
                case 1:
                    return pref + " 4 квартал " + String.valueOf(to_int(year) - 1) + " г.";
                case 4:
                    return pref + " 1 квартал " + year + " г.";
                case 7:
                    return pref + " 2 квартал " + year + " г.";
                case 10:
                    return pref + " 3 квартал " + year + " г.";
                default:
                    return pref + " неправильный квартал";
            }
        }
        if (type == 8) return pref + " " + String.valueOf(to_int(date.substring(4)) - 1) + " г.";
        if (type == 9) {
            int mon = to_int(date.substring(2, 4));
            String year = date.substring(4);
            if (mon == 12) {
                mon = 0;
                year = String.valueOf(to_int(year) + 1);
            }
            String tail;
            // Index mon (not mon - 1) selects the following month. December was already reset to 0
            // with the year advanced.
            if (mon >= 0 && mon <= 12) tail = monthGenitive[mon] + " " + year + " г.";
            else tail = "неправильный месяц";
            return pref + " 1 " + tail;
        }
        if (type == 100) {
            int mon = to_int(date.substring(2, 4));
            String year = date.substring(4);
            if (mon >= 2 && mon <= 12) return pref + " " + monthPeriod[mon - 2] + " " + year + " г.";
            else if (mon == 1) {
                year = String.valueOf(to_int(year) - 1);
                return pref + " год " + year + " г.";
            } else return "";
        }
        // Unknown types return the date unchanged.
        return date;
    }

    //------------------------------------------------------------------------------
    private String zBalSum(String area, String ap, String name) {
        // An empty $CodeBal4Valid$ falls back to "BAL".
        String code = zRemS(zGetVar("$CodeBal4Valid$"));
        code = code.isEmpty()? "BAL" : code;
        BigDecimal res = BigDecimal.ZERO;
        // Indexed codes are summed from the in-memory rows. All others are summed by a database
        // query.
        if (ValueIndex.contains(code)) {
            Map<String, Map<String, String>> strMap = dataModel.getStrMap(code, "$empty$");
            if (strMap != null && strMap.size() > 0) {
                Map<String, Map<String, String>> strMapSvSpr = zLoadBufSvSpr();
                for (Map.Entry<String, Map<String, String>> strMapEntry : strMap.entrySet()) {
                    Map<String, String> colMap = strMapEntry.getValue();
                    if (colMap != null) {
                        String out = colMap.get(name);
                        if (out != null && out.length() > 0) {
                            String snum = strLeft(strMapEntry.getKey(), 5);
                            String apArea = dataModel.getColumnValue(strMapSvSpr,snum,"ApArea");
                            // For an account marked '4', the row's own AP column supplies the sign
                            // character. A missing AP becomes a space.
                            if (apArea.isEmpty()) apArea = "  ";
                            else if (strLeft(apArea, 1).equals("4")) {
                                String tmp = colMap.get("AP");
                                if (tmp == null || tmp.isEmpty()) tmp = " ";
                                apArea = tmp + strMid(apArea, 1, 1);
                            }
                            // A row counts only when both the sign character and the area
                            // character match.
                            if (strLeft(apArea, 1).equals(ap) && strMid(apArea, 1, 1).equals(area))
                                res = res.add(new BigDecimal(out));
                        }
                    }
                }
            }
        } else {
            // The holder lets the anonymous consumer accumulate into a value; a captured local
            // cannot be reassigned.
            final ValueByPtr<BigDecimal> res__ = new ValueByPtr<>(res);
            MetaDAO.querySvsprAprData(dataModel, area, ap, code, new MetaDAO.ConsumerVal() {
                @Override
                public void accept(String val) {
                    res__.value = res__.value.add(new BigDecimal(MainLogic.f_ldv_get_add_info(val, name)));
                }
            });
            res = res__.value;
        }
        // toPlainString avoids exponent notation, for example "1000" rather than "1E+3".
        return res.toPlainString();
    }

    private String zBalSum_V(List<String> params) {
        try {
            String col;
            // Numbers 4..15 select a column. Any other number passes an empty column name.
            int num = Integer.parseInt(params.get(2));
            switch (num) {
                case 4:
                    col = "I_SUM_R";
                    break;
                case 5:
                    col = "I_SUM_V";
                    break;
                case 6:
                    col = "I_SUMM";
                    break;
                case 7:
                    col = "O_ACT_R";
                    break;
                case 8:
                    col = "O_ACT_V";
                    break;
                case 9:
                    col = "O_ACT";
                    break;
                case 10:
                    col = "O_PAS_R";
                    break;
                case 11:
                    col = "O_PAS_V";
                    break;
                case 12:
                    col = "O_PAS";
                    break;
                case 13:
                    col = "SUM_R";
                    break;
                case 14:
                    col = "SUM_V";
                    break;
                case 15:
                    col = "SUMM";
                    break;
                default:
                    col = "";
            }
            return zBalSum(params.get(0), params.get(1), col);
        } catch (NumberFormatException e) {
            log.error("zBalSum_V.{}: {}", params, e.getMessage());
            return "";
        }
    }

	// Вызов функции по её коду
	@SuppressWarnings("IfCanBeSwitch")
	private String c_func(CoreFunc funcName, List<String> p) {
		// The counter is bumped before dispatch, so unknown codes and calls that fail on a missing
		// argument are counted too. Handlers read arguments by position, and too few arguments
		// raise IndexOutOfBoundsException rather than return an error string.
		statCountFunction.incrementAndGet();
		switch (funcName) { // Выбор варианта реализации
			case GETVAR:
				return zGetVar(p.get(0));
			case UNIS:
				return zUnisK(p.get(0), p.get(1), p.get(2), "$empty$");
			case LEN:
				return String.valueOf(p.get(0).length());
			case CONCAT:
				return zConCat(p);
			case SUBSTR:
			case MID:
				return z_substr(p);
			case SETVAR:
				return zSetVar(p);
			case IIF:
			case IF:
				return zIIF(p);
			case INSTR:
				// The list in the first argument must carry tildes at both ends. "~A~B~" with "B"
				// gives "1", while "~A~B" with "B" gives "0".
				return p.get(0).contains("~" + p.get(1) + "~") ? "1" : "0";
			case D2N:
				return zD2N(p.get(0));
			case STRING:
				return z_string(p);
			case POS:
				return zPos(p, to_int(p.get(2)));
			case OINSTR:
				return zPos(p, 1);
			case A$C:
				return zAC(p);
			case ADDCOUNTER:
				return zAddCounter(p);
			case UNIV:
				return zUniv(p);
			case SETCELL:
				return zSetCell(p);
			case REPLACE:
				return zReplace(p);
			case GETCHAR:
				return zGetChar(p.get(0));
			case LDVMAKELM:
				return zldvMakeLM(p);
			case LDVMAKELMC:
				return zldvMakeLMC(p.get(0));
			case LDVMAKELE:
				return zldvMakeLE(p);
			case EXMAKEROW:
			case EXSETCELLS:
			case EXDELROW:
			case EXGETROW:
			case EXSETSHEET:
			case EXMAKERANGE:
			case EXMAKEARRAY:
			case EXMAKEROWS:
			case EXSETROWSAX:
			case EXSETNAMEROW:
			case EXMAKECOLUMN:
			case EXGETCOLUMN:
			case EXSETTITLE:
			case EXSETROW:
			case EXOPENTMP:
			case EXSETDIRECT:
			case EXSETROWSAX2:
			case EXCELLSMERGE:
			case EXCOPYREGIONSAX:
			case EXSETSHAPES:
			case EXCREATESHEETSAX:
			case EXSETRANGE:
			case EXSETPAGEHEADER:
			case EXSETCELLSCOLOR:
			case EXSETCELLSCOM:
			case EXDELSHEET:
			case EXSETCOLSIZE:
			case EXCLOSE:
			case EXOPEN:
			case EXCOPYREGION:
			case EXSETSHEETNAME:
			case EXCOPYSHEET:
			case EXDELCELLSNAME:
			case LOADEXCEL:
				return doXlsFunc(funcName, p);
			case ROUND:
				return zBigDig(p.get(0), "1", "1", p.get(1), false);
			case DECODE:
				return zDecode(p);
			case LEFT:
				return z_left(p);
			case RIGHT:
				return z_right(p);
			case GETEL:
				return dataModel.getColumnValueBase(p.get(0), p.get(1), "$empty$", p.get(2));
			case SETEL:
				dataModel.setColMapValueBase(p.get(0), p.get(1), "$empty$", p.get(2), p.get(3));
				return "";
			case BIGDIG:
				return zBigDig(p.get(0), p.get(1), p.get(2), p.get(3), false);
			case GETDATE:
				return DATEFORMAT_ddMMyyyy.format(dataModel.getDtBaseAsDate());
			case GETSTRPARM:
				return zGetStrParm(p);
			case ISNUMBER:
				return StringUtils.isDecimal(p.get(0)) ? "1" : "0";
			case GETBNKINFO:
				return zGetBnkInfo(p.get(0));
			case GETFILLCHAR:
				return zGetFillChar(p);
			case NS:
				return zUniv("BAL", p.get(0), "SUMM");
			case COMMENT:
				return "";
			case UNIVK:
				return zUnivK(p);
			case NSR:
				return c_expr(zUniv("RASH", p.get(0), "sum_r"), zUniv("RASH", p.get(0), "sum_v"), CoreOperator.PLUS);
			case TO_NUMBER:
			case NUMBER:
				return p.get(0);
			case GETCTRLGROUP:
				return zGetCtrlGr(p.get(0), p.get(1), true);
			case MAKEUPPER:
				return p.get(0).toUpperCase();
			case CTRLADDPARSEEL:
				return zCtrlAddParseEl(p);
			case CTRLADDPARSEELEX:
				return zCtrlAddParseElEx(p);
			case CTRLCLEARPARSELIST:
				return zCtrlClearParseList();
			case ABS:
				return zAbs(p.get(0));
			case SETVARLOCAL:
				return zSetVarLocal(p);
			case GETVARLOCAL:
				return zGetVarLocal(p.get(0));
			case NCOUNT:
				return zNCount(p.get(0), p.get(1));
			case PRINTAPP:
				return zPrintApp(p.get(0));
			case TRANSDATE:
				return TransDate.execute(p);
			case ISEMPTY:
				return zIsEmpty(p);
			case VALID:
				return zValid(p);
			case NSUM:
				return zNSum(p);
			case STRNORM:
				return ALPHA_NUMBER_PATTERN.matcher(p.get(0)).replaceAll("").toLowerCase();
			case ARRAYCOMPARE:
				return zArrayCompare(p);
			case CLEARBUF:
				return zClearBuf(p.get(0));
			case CLEARROWAPPL:
				return zClearRowAppl(p);
			case LOADBUF:
				return zLoadBuf(p.get(0));
			case RETBUF:
				return zRetBuf(p);
			case AMASK:
				return zAMask(p);
			case XMLADDKA:
			case XMLOPEN:
			case XMLCLOSE:
			case XMLFILEOPEN:
			case XMLFILECLOSE:
			case XMLLOADGROUP:
			case XMLOPENSAX:
			case XMLCHLOAD:
			case XMLCHCLOSE:
			case XMLCLOSESAX:
			case XMLMAKEELSAX:
			case XMLSTARTWRITEELSAX:
			case XMLENDWRITEELSAX:
			case XMLWRITEDOM2SAX:
			case XMLCHTEST:
			case XMLMAKEEL:
			case XMLCHTESTFW:
			case XMLGETNODEADDR:
			case XMLADDPARSEEL:
			case XMLCLEARPARSELIST:
			case XMLLOADNODE:
			case XMLFILEOPENSAX:
			case XMLXSLT:
			case XMLLOADGROUPSAX:
			case XMLPROTOCOLCONTROL:
			case XMLMAKECANON:
			case XMLDOPATTRSAX:
				return doXmlFunc(funcName, p);
			case EQUALS:
				// This is an exact, case-sensitive comparison with no trimming or numeric
				// equality, so "1.0" and "1" differ.
				return p.get(0).equals(p.get(1)) ? "1" : "0";
			case CTRLRUNGROUP:
				return zCtrlRunGroup(p);
			case GETCOLMAP:
				return zGetColMap(p);
			case D2ODBC:
				return zD2ODBC(p.get(0));
			case MAKECBCLIST:
				return zMakeCbcList(p);
			case LOADBUFFIC:
				return zLoadBufFic(p.get(0));
			case EVALUATE:
				return zEvaluate(p);
			case NS_V:
				return zNS_V(p);
			case GETUID:
				return UUID.randomUUID().toString().toUpperCase();
			case GETUSERINFO:
				return zGetUserInfo(p.get(0));
			case GETSYSDATETIME:
				return zGetSysDateTime();
			case MAKELOWER:
				return p.get(0).toLowerCase();
			case ISNULL:
				// True only for the empty string; whitespace counts as content.
				return p.get(0).isEmpty() ? "1" : "0";
			case GETVERSION:
				return zGetVersion(p.get(0));
			case NOEQUALS:
				return p.get(0).equals(p.get(1)) ? "0" : "1";
			case MINUS:
				return zMinus(p.get(0));
			case GETRATE:
				return zGetRate(p);
			case GETINIINFO:
				return zGetIniInfo(p);
			case SETBIGPREC:
				return zSetBigPrec(p.get(0));
			case DIVS:
				return zDivs(p);
			case ADDDAY: {
				return zAddDay(p);
			}
			case PROF:
				return zUniv("F102", p.get(0), "SUMM");
			case LTRIM: {
				return z_ltrim(p.get(0));
			}
			case CHECKVALUEFORMAT:
				return zCheckValueFormat(p);
			case LOADBUFS:
				return zLoadBufS(p);
			case GETFILEINFO:
				return zGetFileInfo(p);
			case STR2APPL:
				return zStr2appl(p);
			case MINUSD:
				return zMinusD(p.get(0), p.get(1));
			case NA1:
				return zKwaziN(p.get(0), "1", "SUMM");
			case NP1:
				return zKwaziN(p.get(0), "2", "SUMM");
			case UNIV_P:
				return zUnivP(p);
			case UNIS_P:
				return zUnisP(p);
			case BSTYPE:
				return zGetAP(p, 1);
			case BSAREA:
				return zGetAP(p, 2);
			case LOADSUMM: {
				return zLoadSumm();
			}
			case SYSDATE:
				return zGetSysDate();
			case GETLISTELEMENT:
				return zGetListElement(p);
			case MINUSS:
				return zMinusS(p);
			case GETHASH:
				return Hash.get(p.get(0), p.get(1));
			case DELFILE:
				return zDelFile(p.get(0));
			case RENAMEFILE:
				return zRenameFile(p);
			case TRIM:
				return z_trim(p);
			case GETDAYINFO:
				return zGetDayInfo(p);
			case ZEROM:
				return zZerom(p);
			case GETPATHSTORE:
				// With exactly one argument, that argument is used as the code. With none or
				// several, the code field is used and the arguments are ignored.
				return p.size() == 1 ? ReportFileService.getPath(bik, date, p.get(0)) : ReportFileService.getPath(bik, date, code);
			case OPF:
				return zOpf(p);
			case EXP:
				return zExp(p.get(0));
			case POW:
				return zPow(p.get(0), p.get(1));
			case STOPPROCESS:
				return zStopProcess(p.get(0));
			case CTRLADDPARSECOL:
				return zCtrlAddParseCol(p);
			case RTRIM:
				return z_rtrim(p.get(0));
			case STRNORMOKTMO:
				return zStrNormOKTMO(p);
			case DELTADATE:
				return zDeltaDate(p);
			case GETPREVDATE:
				return zGetPrevDate(p.get(0), true);
			case LOADRATE:
				return zLoadRate(p.get(0));
			case GETCONTROL:
				return zGetControl(p.get(0));
			case NVL:
				return zNvl(p);
			case WORKDAY:
				return zWorkDay(p);
			case BAL:
				return zBalSum(p.get(0), p.get(1), "SUMM");
			case NSCOUNT:
				return zNSCount(p.get(0));
			case GETCTRLSTATUS:
				return zGetCtrlStatus();
			case CTRLRUNGROUPBREAK:
				return zCtrRunGroupBreak(p.get(0));
			case DO:
				return zDo(p);
			case WHILE:
				return zWhile(p);
			case FOR:
				return zFor(p);
			case PRILCOMPARE:
				return zPrilCompare(p);
			case GETDATESHIFT:
				// Unlike GETDATE, which formats getDtBaseAsDate, this formats getDtAsDate.
				return DATEFORMAT_ddMMyyyy.format(dataModel.getDtAsDate());
			case XSDCHECK:
				return zXSDCheck(p);
			case XSDPARSE:
				return zXSDParse(p);
			case DIV:
				return zDiv(p);
			case BAL_V:
				return zBalSum_V(p);
			case MAKESUMM:
				return zMakeSumm(p);
			case ADDCOUNTERLOCAL:
				return zAddCounterLocal(p);
			case SAVEAPPL:
				return zSaveAppl(p);
			case CLEARGRID:
				return zClearGrid(p.get(0));
			case COPYFILE:
				return zCopyFile(p);
			case ISFIELDTABLE:
				return zIsFieldTable(p);
			case EXISTDATA:
				return zExistData(p);
			case ZIPMAKE:
			case CABMAKE:
			case CABEXTRACT:
			case ZIPEXTRACT:
				return doZipFunc(funcName, p);
			case LOADDIR:
				return zLoadDir(p);
			case BASE64MAKEFILE:
				return PsdBase64Funcs.doBase64MakeFile(p);
			case BASE64MAKE:
				return PsdBase64Funcs.doBase64Make(p);
			case BASE64LOAD:
				return PsdBase64Funcs.doBase64Load(p);
			case BASE64LOADFILE:
				return PsdBase64Funcs.doBase64LoadFile(p);
			case SHOWERROR:
				return zShowError(p);
			case INITPARM:
				return zInitParm(p.get(0));
			case SYSTIME:
				return zGetSysTime();
			case EKN:
				return zUniv("EKN", p.get(0), "summ");
			case ISMATCH:
				// String.matches requires the whole string to match, not just a part of it. An
				// invalid pattern throws PatternSyntaxException.
				return p.get(0).matches(p.get(1)) ? "1" : "0";
			case MESSAGEBOX2:
			case MESSAGEBOX:
				return zMessageBox(p);
			case BETWEEN:
				return zBetween(p);
			case FINDS:
				return zFindS(p);
			case GETADDINFO:
				return zGetAddInfo(p);
			case ADDMESSAGE:
				return zAddMessage(p.get(0));
			case MAX:
				return zMaxMin(p, 2);
			case MIN:
				return zMaxMin(p, 1);
			case GETPOSTFIXSTRCODE:
				return zGetPostfixStrCode(p);
			case NP1_V:
				return zNAP_V(p, "2");
			case NA1_V:
				return zNAP_V(p, "1");
			case DTSPAN:
				return zDTSpan(p);
			case SAVE:
				return zSave(p);
			case TRANSFORMSQL:
				return zTransformSQL(p);
			case RELOADBUF:
				return zReloadBuf(p.get(0));
			case GETELK:
				// GETELK and SETELK put their fourth argument where GETEL and SETEL put "$empty$",
				// and move the third argument after it.
				return dataModel.getColumnValueBase(p.get(0), p.get(1), p.get(3), p.get(2));
			case SETELK:
				dataModel.setColMapValueBase(p.get(0), p.get(1), p.get(3), p.get(2), p.get(4));
				return "";
			case GETCALCGROUP:
				return zGetCalcGr(p.get(0), p.get(1), true);
			case TXTMAKEROW:
			case TXTFILEOPEN:
			case TXTFILECLOSE:
			case TXTFILELOADALL:
			case TXTFILESHOW:
			case TXTFILELOAD:
			case TXTSETTRAFARET:
			case TXTSETCOLUMN:
			case TXTOUTSTRING:
				return doTxtFunc(funcName, p);
			case UNISK:
				return zUnisK(p.get(0), p.get(1), p.get(2), p.get(3));
			case SETVARSPEC:
				return zSetVarSpec(p);
			case GETVARSPEC:
				return zGetVarSpec(p.get(0));
			case LOADNSI:
			case DESCRIBENSI:
			case PRINTNSI:
			case GETSTRNSI:
			case SETSTRNSI:
			case CHECKSTRNSI:
			case NOCHECKSTRNSI:
				return doNSIFunc(funcName, p);
			default:
				// Unknown codes do not throw; the caller receives the literal "$Error$".
				log.error("c_func: неизвестная функция '{}'", funcName);
				return "$Error$";
		}
	}

	String c_func(CoreFunc coreFunc, CoreFunc coreFuncAlien, String... p) {
		String result = "";
		try {
			// When an alien function is given, a second statistic_begin is opened. The finally
			// block mirrors this with statistic_alien for the extra begin, then statistic_end, and
			// it runs even when the called function throws.
			if (stats) {
				statistic_begin();
				if (coreFuncAlien != null)
					statistic_begin();
			}
			// Arrays.asList wraps the varargs array as a fixed-size list, so handlers may read or
			// set elements but cannot add or remove them.
			result = c_func(coreFunc, Arrays.asList(p));
			// Callers never see null; a null from a handler becomes "". If the handler throws, the
			// statistics still record "" as the result.
			if (result == null) result = "";
		} finally {
			if (stats) {
				if (coreFuncAlien != null)
					statistic_alien(coreFuncAlien);
				statistic_end(coreFunc, result);
			}
		}
		return result;
	}

	String c_func(CoreFunc coreFunc, String... p) {
		return c_func(coreFunc, (CoreFunc)null, p);
	}

	private String doXmlFunc(CoreFunc funcName, List<String> p) {
		// Each helper is created on first use and kept, so whatever it holds carries over to later
		// calls on this instance. The Excel file returned by getXlsFilePath is one example.
		if (exPsdXmlFuncs == null) exPsdXmlFuncs = new PsdXmlFuncsX(this);
		return exPsdXmlFuncs.doFunc(funcName, p);
	}

	private String doXlsFunc(CoreFunc funcName, List<String> p) {
		if (exPsdXlsFuncs == null) {
			exPsdXlsFuncs = new PsdXlsFuncs(new PsdFuncHelper(this));
			// This is logged only once, when the Excel helper is first created.
			log.info("Version POI: {}", Version.getVersion());
		}
		return exPsdXlsFuncs.doFunc(funcName, p);
	}

	// Returns null until an Excel function has created the helper and that helper has a file.
	public String getXlsFilePath() {
		return exPsdXlsFuncs != null && exPsdXlsFuncs.getFile() != null
				? exPsdXlsFuncs.getFile().getAbsolutePath()
				: null;
	}

	private String doTxtFunc(CoreFunc funcName, List<String> p) {
		if (exPsdTxtFuncs == null) exPsdTxtFuncs = new PsdTxtFuncs(this);
		return exPsdTxtFuncs.doFunc(funcName, p);
	}

	private String doTxtFunc(CoreFunc funcName, String s) {
		// List.of rejects null, so a null string fails here with NullPointerException.
		return doTxtFunc(funcName, List.of(s));
	}

	private String doZipFunc(CoreFunc funcName, List<String> p) {
		if (exPsdZipFuncs == null)
			exPsdZipFuncs = new PsdZipFuncs(this);
		return exPsdZipFuncs.doFunc(funcName, p);
	}

	private String doNSIFunc(CoreFunc funcName, List<String> p) {
		if (dynamicNSI == null)
			dynamicNSI = new DynamicNSI();
		String result = "0";
		try {
			switch (funcName) {
				case LOADNSI:
					dynamicNSI.load(p.get(0), p.get(1));
					break;
				case NOCHECKSTRNSI:
					// NOCHECKSTRNSI reuses the CHECKSTRNSI branch and flips only a one-character
					// answer: "1" becomes "0" and any other single character becomes "1". A check
					// that failed and was caught below as "0" therefore comes back as "1". Longer
					// results pass through unchanged.
					result = doNSIFunc(CoreFunc.CHECKSTRNSI, p);
					if (result.length() == 1) {
						result = result.charAt(0) == '1' ? "0" : "1";
					}
					break;
				case CHECKSTRNSI:
					// Arguments from the fourth on are passed as a list view. Fewer than three
					// arguments throw, and the result ends up as "0".
					result = dynamicNSI.check(p.get(0), p.get(1), p.get(2), p.subList(3, p.size()));
					break;
				case SETSTRNSI:
					dynamicNSI.set(p.get(0), p.get(1), p.get(2), p.get(3), p.subList(4, p.size()));
					break;
				case GETSTRNSI:
					result = dynamicNSI.get(p.get(0), p.get(1), p.get(2), p.get(3));
					break;
				case PRINTNSI:
					dynamicNSI.print(p.get(0), jdebug);
					break;
				case DESCRIBENSI:
					dynamicNSI.describe(p.get(0), p.subList(1, p.size()).toArray(String[]::new));
					break;
				default:
					PsdBaseFunc.funcNotFound(funcName);
			}
		} catch (Exception e) {
			log.error(StackTrace.getPrintStackTrace(e, this.getClass()));
			result = "0";
		}
		return result;
	}

	
	private String zGetBnkInfo(String sarg1)
	{
		EloBnk eloBnk;

		// Keys are lowercased, so matching ignores case. The keys checked before the profile
		// lookup work even when the bank is missing from the profile.
		sarg1 = sarg1.toLowerCase();
		if(sarg1.equals("$kod$"))
			return "'"+dataModel.getKds()+"'";
		if(sarg1.equals("$repdate$"))
		{
			return "'"+dataModel.getDt()+"'";
		}
		if(sarg1.equals("$userid$"))
		{
			return "TODO";
		}
		if(sarg1.equals("$getdate$"))
		{
			DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
			return "'"+df.format(Calendar.getInstance().getTime())+"'";
		}
		if(sarg1.equals("$gettime$"))
		{
			DateFormat df = new SimpleDateFormat("HH:mm:ss");
			return "'"+df.format(Calendar.getInstance().getTime())+"'";
		}
		eloBnk = profile.getEloBnk(dataModel.getKds());
		// From here on, a bank missing from the profile yields the quoted marker '$Error$' for
		// every key.
		if (eloBnk == null) {
			log.error("zGetBnkInfo: в профиле не определена КО с кодом '{}'", dataModel.getKdsInt());
			return "'$Error$'";
		}
		if(sarg1.equals("$bik$") ||
			sarg1.equals("$biksender$") )
			return "'"+eloBnk.getReal_bik()+"'";
		if(sarg1.equals("$linkbik$"))
			return "'"+eloBnk.getLink_bik().toString()+"'";
		if(sarg1.equals("$regnom$"))
			return "'"+eloBnk.getRegnom()+"'";
		if (sarg1.equals("$firmname$") || sarg1.equals("$fullname$"))
			return "'" + eloBnk.getFname() + "'";
		if(sarg1.equals("$address$"))
			return "'"+eloBnk.getAddr()+"'";
		if(sarg1.equals("$okpo$"))
			return "'"+eloBnk.getOkpo()+"'";
		if(sarg1.equals("$soato$"))
			return "'"+eloBnk.getOkato()+"'";
		if(sarg1.equals("$pzn$"))
			return "'"+eloBnk.getBnk_pzn().toString()+"'";
		if (sarg1.equals("$tu$"))
			return "'" + eloBnk.getTu() + "'";
		if(sarg1.equals("$org_head$"))
		{
			log.error("zGetBnkInfo: {} не определена в профиле", sarg1);
			return "'$Error$'";
		}
		if(sarg1.equals("$ogrn$"))
			return "'"+eloBnk.getOgrn()+"'";
		if(sarg1.equals("$inn$"))
			return "'"+eloBnk.getInn()+"'";
		if(sarg1.equals("accname"))
			return "'"+eloBnk.getAccName()+"'";
		if(sarg1.equals("accpost"))
			return "'"+((eloBnk.getAccPost().isEmpty())?"Главный бухгалтер":
				eloBnk.getAccPost())+"'";
		if(sarg1.equals("chiefcontrolname"))
			return "'"+eloBnk.getChiefControlName()+"'";
		if(sarg1.equals("chiefcontrolpost"))
			return "'"+((eloBnk.getChiefControlPost().isEmpty())?"Руководитель службы вн.контроля":
				eloBnk.getChiefControlPost())+"'";
		if(sarg1.equals("chiefname"))
			return "'"+eloBnk.getChiefName()+"'";
		if(sarg1.equals("chiefpost"))
			return "'"+((eloBnk.getChiefPost().isEmpty())?"Руководитель":
				eloBnk.getChiefPost())+"'";
		if(sarg1.equals("$kodsender$"))
			return "'"+dataModel.getKds().toString()+"'";
		String regnom = eloBnk.getRegnom();
		regnom = regnom.replace(",", ".").replace("-", "").replace("?", "").replace("\u0420", "").replace("\u041a", "").replace("*", "")
							.replace("\u0414", "").replace("\u041c\u0413", "").replace("\u0413", "");

		regnom = MainLogic.zldvMakeLE(regnom, 4, 4).replace(".", "");

		if(sarg1.equals("$regnom$2"))
			return "'"+regnom+"'";
		String pzn = eloBnk.getBnk_pzn().toString();
		// The first matching prefix wins, so the order of these checks decides the result. Unlike
		// the other keys, this result is not quoted. If no check matches, control falls through to
		// the warning and "" is returned.
		if(sarg1.equals("$newkod$"))
		{
			String c1 = "r."+regnom;
			if(strLeft(pzn, 3/*Len("-30")*/).equals("-30"))
				return c1;
			if(strLeft(pzn, 2/*Len("74")*/).equals("74"))
				return c1;
			if(strLeft(pzn, 1/*Len("3")*/).equals("3"))
				return c1;
			if(pzn.equals("10"))
				return eloBnk.getReal_bik();
			if(pzn.equals("-1"))
				return "kp." + eloBnk.getRegnom();
			if(pzn.equals("-13"))
				return "kcoi." + eloBnk.getRegnom();
			if(strLeft(pzn, 1/*Len("7")*/).equals("7"))
				return c1.substring(0, 7);
			if(strLeft(pzn, 1/*Len("2")*/).equals("2"))
				return c1.substring(0, 7);
			if(strLeft(pzn, 2/*Len("22")*/).equals("22"))
				return c1;
			if(strLeft(pzn, 2/*Len("32")*/).equals("32"))
				return c1;
			if(strLeft(pzn, 2/*Len("37")*/).equals("37"))
				return c1;
		}
		else if(sarg1.equals("$cfokod$"))
		{
			String p="1234567890/";
			String outs="";
			// оставляет только цифры и '/'
			outs = pzn.chars()
		        .filter(i -> p.chars()
		                .filter(t -> t == i)
		                .findFirst()
		                .isPresent()
		        )
		        .mapToObj(ic -> (char) ic)
		        .map(String::valueOf)
		        .collect(Collectors.joining());
			// Example: pzn "-30" filters to "30". It has no '/', so the result is "30/0".
			if((strLeft(pzn, 3/*Len("-30")*/).equals("-30")) &&
				(outs.indexOf("/") == -1))
				outs+="/0";
			return outs;
		}
		log.warn("zGetBnkInfo: параметр '{}' не определён", sarg1);
		return "";
	}

	/**
	 * The name is split on commas: four parts are code, row code, column and key; three parts use
	 * the key "$empty$"; any other count makes the whole name a column under code "$" and row "$".
	 */
	private String zVarEngine(final String name, final String value,final boolean bSet) {
	    String varName = zRemS(name);
		String code;
		String strcode;
		String colcode;
		String keyr;
		boolean quickly = false;
		String[] arr = varName.split(",");
		if (arr.length == 4) {
			code = arr[0];
			strcode = arr[1];
			colcode = arr[2];
			keyr = arr[3];
		} else {
			keyr = "$empty$";
			if (arr.length == 3) {
				code = arr[0];
				strcode = arr[1];
				colcode = arr[2];
			} else {
				code = "$";
				strcode = "$";
				colcode = varName;
				quickly = true;
			}
		}
		// If any part is empty, nothing is read or written and "" is returned.
		if (!code.isEmpty() && !strcode.isEmpty() && !keyr.isEmpty() && !colcode.isEmpty()) {
			// The application map is loaded once, from the base code and base date, and then
			// reused for every later call.
			if (zVarEngine_appMap == null)
				zVarEngine_appMap = dataModel.getAppMap(dataModel.getKdsBase(), dataModel.getDtBase(), true);
			StoreDataModel.StoreCodeMap codeMap = dataModel.getCodeMap(zVarEngine_appMap, code, bSet);
			if (codeMap != null) {
				Map<String, String> colMap;
				// For the single-part form the column map is fetched once and cached, so later
				// calls skip the lookup. It stays uncached while the fetch returns null.
				if (quickly) {
					if (zVarEngine_colMap$$ == null)
						zVarEngine_colMap$$ = dataModel.getColMap(codeMap, strcode, keyr, bSet);
					colMap = zVarEngine_colMap$$;
				}
				else
					colMap = dataModel.getColMap(codeMap, strcode, keyr, bSet);
				if (colMap != null) {
					// A read of an absent column gives "". A write always returns "".
					if (!bSet)
						return colMap.getOrDefault(colcode, "");
					colMap.put(colcode, value);
				}
			}
		}
		else
			return "";
		return "";
	}

	
    private String zSetVar(final String name, final String value, final boolean local)
    {
		if(name.isEmpty())
			return "";
		if (local)
		    tv.Var(name, value);
		else
		{
			// Only the special names are matched case-insensitively. All other names go to the
			// variable store unchanged.
			String nameLowerCase = name.toLowerCase();
			if(nameLowerCase.equals("%date"))
			{
				if(value.equals("$base$"))
				    dataModel.setDt(dataModel.getDtBase());
				else
				if(value.length() == 8)
					dataModel.setDt(zD2ODBC(value));
				else
				if(value.length() == 10)
					dataModel.setDt(value);
				else
					tv.dopErrStr("Невозможно преобразовать в дату строку "+value);
			}
			else if(nameLowerCase.equals("%bik"))
			{
				if(value.equals("$base$"))
				    dataModel.setKds(dataModel.getKdsBase());
				else
				    dataModel.setKds(String.valueOf(to_int(value)));
			}
			else if (nameLowerCase.startsWith("$appl"))
			{
				// Each comma-separated row code is registered with the key "$empty$". The code map
				// is created from the base data on first need.
				StoreDataModel.StoreCodeMap codeMap = dataModel.getCodeMap(dataModel.getKdsBase(), dataModel.getDtBase(), name);
				for (String strcode: value.split(","))
				{
					if (codeMap == null)
						codeMap = dataModel.getCodeMapBase(name, true);
					dataModel.getColMap(codeMap, strcode, "$empty$", true);
				}
			}
			else
				zVarEngine(name, value, true);
		}
		return "";
	}

	
    private String zSetVar(final String name,final String value){return zSetVar(name, value, false);}

    private String zSetVarLocal(final String name,final String value){return zSetVar(name, value, true);}

    private String zSetVar(final List<String> params, final boolean local) {
		int size = params.size();
		// Arguments are name/value pairs. With an odd count, the last argument is dropped, so the
		// loop condition i != size is always reached.
		if (size % 2 != 0) {
			log.warn("zSetVar: нечётное количество аргументов: {}", params);
			size--;
		}
		int i = 0;
		while(i != size)
			zSetVar(params.get(i++), params.get(i++), local);
		return "0";
	}

    private String zSetVar(final List<String> params) {return zSetVar(params, false);}

    private String zSetVarLocal(final List<String> params) {return zSetVar(params, true);}

	/**
	 * Выбирает в зависимости от режима
	 */
    private String zSetVarSpec(final List<String> params) {return zSetVar(params, !mainLogicMultiThreads.isMainThread());}

    /**
     * Outside the main thread, writes go only to thread-local variables, so the shared store is
     * not touched concurrently.
     */
    private void zSetVarSpec(final String name,final String value){zSetVar(name, value, !mainLogicMultiThreads.isMainThread());}

    
    private String zGetVar(final String name)
	{
		return name.isEmpty() ? "" : zVarEngine(name, null, false);
	}

	private String zGetVarLocal(final String name) {return tv.Var(name);}

	/**
	 * Выбирает в зависимости от режима
	 */
	private String zGetVarSpec(final String name) {return mainLogicMultiThreads.isMainThread() ? zGetVar(name) : zGetVarLocal(name);}

	private String zGetIniInfo(final List<String> params)
    {
        // At least two parameters are required. Fewer throws.
        final String sarg1 = params.get(0).toLowerCase();
        final String sarg2 = params.get(1).toLowerCase();
        if(sarg1.equals("path"))
		{
			if((sarg2.equals("outpost")) || (sarg2.equals("tmp")))
				return getTempPath().getPath();
			if(sarg2.equals("form"))
				return Config.getFormsListPathPsd();
		}
		if((sarg1.equals("postmodule")) && (sarg2.equals("tps_sod")))
			return "1";
		// These two checks ignore the first parameter.
		if(sarg2.equals("codekey_r"))
			return zGetVar("$current$segment");
		if(sarg2.equals("gu"))
			return "0";
		log.error("zGetIniInfo: неизвестные параметры: {}.{}", params.get(0), params.get(1));
		return "";
	}

	/**
	 * @param isNested вложенный вызов
	 */
	private String zGetCalcGr(final String code, final String group, final boolean isNested)
	{
		if (CtrlDebug && isNested)
			WriteDebugFile("\r\n   ВЛОЖЕННЫЙ ВЫЗОВ - GetCalcGroup(%s,%s)\r\n", new Object[]{code, group});
		// Group "-1" skips the calculation but still resets the debug mode.
		if (!"-1".equals(group))
		{
			CtrlFlag ctrlFlagOld = this.ctrlFlag;
			try {
				this.CalcFromCtrl(code, group, false);
			}
			finally {
				// The flag is restored even if the calculation throws, so a nested call does not
				// leave the caller's flag changed.
				this.ctrlFlag = ctrlFlagOld;
			}
		}
		// Only the outermost call resets debug mode from whether jdebug is present.
		if (!isNested)
			CtrlDebug = (jdebug != null);
		return "1";
	}

	/**
	 * @param isNested вложенный вызов
	 */
	private String zGetCtrlGr(final String code, final String group, final boolean isNested)
	{
		if (CtrlDebug && isNested)
			WriteDebugFile("\r\n   ВЛОЖЕННЫЙ ВЫЗОВ - GetCtrlGroup(%s,%s)\r\n", new Object[]{code, group});
		CtrlFlag ctrlFlagOld = this.ctrlFlag;
		try {
			this.ctrlFlag = CtrlFlag.CONTROL;
			this.CalcFromCtrl(code, group, true);
		}
		finally {
			this.ctrlFlag = ctrlFlagOld;
		}
		if (!isNested)
			CtrlDebug = (jdebug != null);
		return "0";
	}

	/**
	 * запуск контроля и формирования файла
	 */
	public KRet Cpt() {
		final OperationTime ot = OperationTime.now();
		// The resources close in reverse order: the progress log closes first, then thread
		// priority is restored.
		try (final HighPriorityThread highPriorityThread = new HighPriorityThread()) {
			try (ProgressLog progressLog = new ProgressLog(new Supplier<Progress>() {
														@Override
														public Progress get() {return progress;}},
	                                                   tlErrStrA)) {
				ctrlFlag = CtrlFlag.CONTROL;
				bCreateProgress = true;

				final Map<String, Object> resList = MetaDAO.getColumnFromLdvFinApplByCodeAndBdate(code, dataModel.getDt());
				final Map<String, String> add_info = var2Map(getMapValue(resList, "ADD_INFO"), true);

				String ctrl_code = add_info.get("Control");
				if (this.CtrlDebug)
					jdebug.parameter(ctrl_code, jdebugFilter);

				if ((ctrl_code == null) || ctrl_code.isEmpty()) {
					log.warn("Форма не содержит правил контроля!");
					return new KRet("Форма не содержит правил контроля!");
				}
				this.zGetCtrlGr(ctrl_code, "0", false);
				// The time is fixed before saving, so the protocol time covers only the control
				// run.
				ot.finish();
				final Date dateProtocol = new Date();
				final EloBnk eloBnk = profile.getEloBnk(dataModel.getKds());
				// The error lines are taken here, before the finally block clears the per-thread
				// lists.
				final ListFC values = tlErrStrA.detach();

				FrmCtrlEngine.save(code, date, bik, zGetVar("$current$segment"), dateProtocol, values);
				
				log.info("{}: время обработки='{}'", StackTrace.getFuncName(), ot);
				return new KRet(FileInfoPagePWin.create(code, date, bik, ()-> getUserName(), ot.toString(), getMapValue(resList, "NAME"), (eloBnk != null)?eloBnk.getFname():"", getTempPath(), values));
			}
		}
		catch(final SQLException e)
		{
			MainLogic.log.error(StackTrace.getPrintStackTrace(e, getClass()));
			// The SQL failure is rethrown unchecked, carrying its message.
			throw new InvalidParameterException(e.getMessage());
		}
		finally {
			// This runs on every exit, including the early return when the form has no control
			// rules.
			tlErrStrA.clear();
			closeJDebug();
		}
	}

	public KRet Cpt(final String code) {
		// Parameters must be set before the run, since Cpt reads code and the data model.
		init_params(code);
		return Cpt();
	}

	private static String getAddInfo(final String code, final String dt, final String variable) {
		return f_ldv_get_add_info(MetaDAO.getAddInfoFromLdvFinApplByCodeAndBdate(code, dt), variable);
	}

	private static String getAddInfoExcel(final String code, final String dt) {return getAddInfo(code, dt, "Excel");}

	private static String getAddInfoText(final String code, final String dt) {return getAddInfo(code, dt, "Text");}

	private static String getAddInfoControl(final String code, final String dt) {return getAddInfo(code, dt, "Control");}

	/**
	 * Тип даты по месяцу
	 * </br><ul>
	 * <li>0 - нет разделителей</li>
	 * <li>3 - полугодие, квартал, месяц</li>
	 * <li>4 - год</li>
	 * <li>5 - неделя</li>
	 * <li>6 - декада</li>
	 * </ul>
	 */
	private int getDateType(String date) {
		// '.', '/' and '-' are treated alike. The second field is the month. Example: "dd.07.yyyy"
		// gives month 7, which returns 5.
		date = date.replace('.', '-').replace('/', '-');
		int begin = date.indexOf('-');
		if ((begin >= 0)) {
			++begin;
			int end = date.indexOf('-', begin);
			if (end >= 0) {
				int value;
				try {
					value = Integer.valueOf(date.substring(begin, end));
		            switch (value) {
		               case 1:
		            	   return 6;
		               case 2:
		               case 3:
		               case 5:
		               case 6:
		               case 8:
		               case 9:
		               case 11:
		               case 12:
		            	   return 3;
		               case 4:
		               case 10:
		            	   return 4;
		               case 7:
		            	   return 5;
		            }
		            // A month outside 1..12 is returned as the number itself. A non-numeric field,
		            // or fewer than two separators, gives 0.
		            return value;
				}
				catch(NumberFormatException ex) {}
			}
		}
		return 0;
	}

	private String getOrgType(String kds) {
		EloBnk eloBnk = profile.getEloBnk(kds);
		if (eloBnk != null) {
			Integer bnk_pzn;
			bnk_pzn = eloBnk.getBnk_pzn();
			if(bnk_pzn == 10)
				return "R";
			if(bnk_pzn == -1)
				return "T";
			if(bnk_pzn == 139)
				return "P";
			if(bnk_pzn == 140)
				return "D";
			String tmp = bnk_pzn.toString();
			// "74" must be tested before "7", and "22", "32" and "37" before "2" and "3", because
			// the first matching prefix decides the type.
			if(tmp.startsWith("74"))
				return "F";
			if((tmp.startsWith("7")) || ( bnk_pzn == 138))
				return "N";
			if(tmp.startsWith("22"))
				return "S";
			if(tmp.startsWith("32"))
				return "S";
			if(tmp.startsWith("37"))
				return "S";
			if(tmp.startsWith("2"))
				return "B";
			if(tmp.startsWith("3"))
				return "F";
			if(tmp.startsWith("-30"))
				return "G";
		}
		// An unknown bank, or a pzn matching none of the checks, is treated as "B".
		return "B";
	}

	// Holder for values shared between the load callbacks of zLoadBuf
	private class ValueByRefLoadBuf {
		public Map<String, String> colMap;
		public String strcode;
		public String key_r;

		public ValueByRefLoadBuf() {}
	}

	private String zPrintApp(String sarg1) {
		if (!CtrlDebug)
			return "";
		if (sarg1.equals("\u0002")) {
			final String fname = String.format("%06d", cntPrintAppJson++) + ".json";
			try(final OutputStreamWriter outputStreamWriter = getFileWriterUTF8(Paths.get(getTempPath().getPath(),fname).toString(), false); final JsonWriter jsonWriter = new JsonWriter(outputStreamWriter)) {
                final Map<String, Map<String, Map<String, StoreDataModel.StoreCodeMap>>> map = this.dataModel.getAllMap();
                final Gson gson = new Gson();
				gson.toJson(map, map.getClass(), jsonWriter);
			} catch (IOException e) {
				log.error("WriteJsonFile from PrintApp", e);
			}
			WriteDebugFile("\r\n	Старт PrintApp/%s/%s/%s\r\n", dataModel.getKds(), dataModel.getDt(),
								sarg1);
			WriteDebugFile("	%s\r\n", Paths.get(getTempPath().getPath(),fname).toString());
			WriteDebugFile("\r\n	Стоп PrintApp/%s/%s/%s	", dataModel.getKds(), dataModel.getDt(), sarg1);
			return "";
		}
		WriteDebugFile("\r\n	Старт PrintApp/%s/%s/%s\r\n", dataModel.getKds(), dataModel.getDt(), sarg1);

		final StoreDataModel.StoreCodeMap c = dataModel.getCodeMap(sarg1);
		if (c != null) {
			try {
				
				c.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(keyrMap -> {
					keyrMap.getValue().entrySet().stream().sorted(Map.Entry.comparingByKey())
					.forEach(strMap -> {																
						WriteDebugFile("	%s\\%s\\", keyrMap.getKey(), strMap.getKey());
						strMap.getValue().entrySet().stream().sorted(Map.Entry.comparingByKey())
							.forEach(colMap -> WriteDebugFile("%s=%s;", colMap.getKey(), colMap.getValue()));
						WriteDebugFile("\r\n");
					});
				});
				
			} catch (Exception eo) {
				log.error("zPrintApp", eo);
				return "0";
			}
		}
		WriteDebugFile("\r\n	Стоп PrintApp/%s/%s/%s	", dataModel.getKds(), dataModel.getDt(), sarg1);
		return "0";
	}

	private String zSetCell(List<String> params) {
		dataModel.setColMapValue(params.get(0), params.get(1), params.get(3), params.get(2), params.get(4));
		return "0";
	}

	private String zEvaluate(List<String> params) {
		String ret = Evaluate(params.get(2),
				var2Map(new String[] { "%date", DATEFORMAT_ddMMyyyy.format(dataModel.getDtAsDate()) }));
		if (CalcFlag == 0 && ret.equals("0"))
			ret = "";
		dataModel.setColMapValue("$Calc$", params.get(0), "$empty$", params.get(1), ret);
		return ret;
	}

	boolean createPath(String code)
	{
		if (this.ValueIndex.add(code)) {
			return true;
		}
		return false;
	}

	private String zLoadBufFic(String code)
	{
		createPath(code);
		return "0";
	}

	
	private String zLoadBuf(String code, String codeNew, boolean noCheckExist)
	{
		if (createPath(codeNew) || noCheckExist)
		{
			final String filter = this.getVar("$loadcolumns$");
			final Set<String> columns;
			
			if (!filter.isBlank())
			{
				columns = new HashSet<>();
			    Collections.addAll(columns,  filter.toLowerCase().split(","));
			    }
			else 
			{
				columns = null;
			}
			
			final ValueByRefLoadBuf byRef = new ValueByRefLoadBuf();
		
			final MainLogicBase.ConsumerKeyValue consumer = new MainLogicBase.ConsumerKeyValue() {
			
			@Override
			public void accept(String key, String value) {
						
				if (value.length() > 0 && (columns == null || columns.contains(key.toLowerCase())))
				{
						if (byRef.colMap != null )
							byRef.colMap.put(key, value);			
						else
							byRef.colMap = MainLogic.this.dataModel.setColMapValue(codeNew, byRef.strcode, byRef.key_r, key, value);
				}
			}
		};
		
		MetaDAO.queryLdvFinDatalByBikAndDateAndCode(dataModel, code, new MetaDAO.ConsumerStrcodeKeyrVal() {
			
			@Override
			public void accept(String strcode, String key_r, String val) {
				
				byRef.strcode = strcode;
				byRef.key_r = key_r;
				byRef.colMap = null;
				MainLogicBase.var2Map(val, consumer);		
			}
		});
		
		final MainLogicBase.ConsumerKeyValue consumer$attrib$2 = new MainLogicBase.ConsumerKeyValue() {
			
			@Override
			public void accept(String key, String value) {
						
				if (byRef.colMap != null )
					byRef.colMap.put(key, value);			
				else
					byRef.colMap = MainLogic.this.dataModel.setColMapValue("$attrib$2", byRef.strcode, codeNew, key, value);
				
			}
		};
		
		
		MetaDAO.queryLdvFinDatalByBikAndDateAndCodeAndKeyR( dataModel, "$attrib$2", code, new MetaDAO.ConsumerStrcodeVal() {
			
			@Override
			public void accept(String strcode, String val) {
						
				byRef.strcode = strcode;
				byRef.colMap = null;
				MainLogicBase.var2Map(val, consumer$attrib$2);		
			}
		});
		
    }
		return "0";
}

	
	private String zLoadBuf(String code)
	{
		return zLoadBuf(code, code, false);
	}

	
	private String zReloadBuf(String code)
	{
		zClearBuf(code);
		return zLoadBuf(code, code, true);
	}

	private String zUnis(String sarg1, String sarg2, String sarg3) {
		return zUnisK(sarg1, sarg2, sarg3, "$empty$");
	}

	private String zUniv(String sarg1, String sarg2, String sarg3) {
		final String ret = zUnis(sarg1, sarg2, sarg3);
		return ret.isEmpty() ? "0" : ret;
	}

	private String zUniv(List<String> params) {
		return zUniv(params.get(0), params.get(1), params.get(2));
	}

	private String zUnivK(List<String> params) {
		final String ret = zUnisK(params.get(0), params.get(1), params.get(2), params.get(3));
		return ret.isEmpty() ? "0" : ret;
	}

	private String zUnisK(String code, String strcode, String colcode, String key_r) {
		String sum_b = dataModel.getColumnValue(code, strcode, key_r, colcode);

       if (sum_b.isEmpty() && !code.equals("$")) {
	      String val;
		   boolean bGetValFromLdvFinDatal = false;

		   if (key_r.equals("$empty$")) {
			   if (!ValueIndex.contains(code)) bGetValFromLdvFinDatal = true;
		   } else {
			   if (code.contains("$attrib$")) {
				   if (!ValueIndex.contains(code,key_r)) bGetValFromLdvFinDatal = true;
			   } else {
			   if (!ValueIndex.contains(code)) bGetValFromLdvFinDatal = true;
			   }
		   }

       	if (bGetValFromLdvFinDatal)
       	{
       	    val = MetaDAO.getValFromLdvFinDatal(dataModel, code, strcode, key_r);
       		if (CtrlDebug) {
       			WriteDebugFile("	База %s %s %s",
       					dataModel.getKds(), dataModel.getDt(), code);
       		}
       		
       			
       		if( val.isEmpty())
       			return "";
       	
       		sum_b = f_ldv_get_add_info( val, colcode);
       	}
		}
	       		
	
		if (!sum_b.isEmpty())
			CalcFlag = 1;
		return sum_b;
	}

	
	
	String LoadBuf(String bik, String dt, String code, String strcode, String colcode, String key_r, String sval)
	{
		dataModel.setColMapValue(bik, dt, code, strcode,  key_r, colcode, sval);
		return "0";
	}

	
    
	String LoadBuf(final LdvBuffer buffer)
	{
		dataModel.setColMapValue(buffer.bik, buffer.dt, buffer.code, buffer.strcode,  buffer.key_r, buffer.colcode, buffer.sval);
		return "0";
		
	}

	
	
	private String zMakeCbcList(List<String> params) {
		String sql = params.get(2);
		
		if (sql.isEmpty()) {
   		 log.warn("MakeCbcList: отсутствует sql-запрос '{}'", params);
			return "0";
		}
		
		final String cbcDopCode;
		final String cbcDopStrcode;
		final String cbcDopKeyR;
		final Map<String, String> specMap = dataModel.getColMap("$", "$", "$empty$", false);

		if (specMap != null) {
			String cbcDopCodeTemp = specMap.remove("$CbcDopCode$");
			if(cbcDopCodeTemp != null && cbcDopCodeTemp.length() > 0) {
				String cbcDopStrcodeTemp = specMap.remove("$CbcDopStrcode$");
				if(cbcDopStrcodeTemp != null && cbcDopStrcodeTemp.length() > 0) {
					String cbcDopKeyRTemp = specMap.remove("$CbcDopKey_r$");
					cbcDopCode = cbcDopCodeTemp;
					cbcDopStrcode = cbcDopStrcodeTemp;
					cbcDopKeyR = (cbcDopKeyRTemp != null)? cbcDopKeyRTemp: "$empty$";
				} else {
					cbcDopCode = null;
					cbcDopStrcode = null;
					cbcDopKeyR = null;
				}
			} else {
				cbcDopCode = null;
				cbcDopStrcode = null;
				cbcDopKeyR = null;
			}
		} else {
			cbcDopCode = null;
			cbcDopStrcode = null;
			cbcDopKeyR = null;
		}

		String code = params.get(0);
		final List<Element> codeList;
		if (code.contains("{")) {
			codeList = parse(code);
		} else {
			if (isMetadata(code))
				codeList = storageElements.get(code);
			else {
				codeList = null;
				this.ValueIndex.add(code);
			}
		}
		
		sql = sql.replace("%date", "{d '" + dataModel.getDt() + "'}");
		sql = sql.replace("%bik", dataModel.getKds());

		final boolean pCtrlDebug = CtrlDebug;
		try {
			CtrlDebug = false;
			
			final String cbcDopSqlAlias = (specMap != null)? specMap.remove("SQL$alias"): null;
			final Map<String, String> sqlAlias;
			if  (cbcDopSqlAlias != null) {
				final String[] SQLalias = cbcDopSqlAlias.split(",");
				Map<String, String> sqlAlias__ = null;
				for (final String entr : SQLalias) {
					final int p = entr.indexOf('=');
					if (p > 0) {
						if (sqlAlias__ == null)
							sqlAlias__ = new HashMap<>();
						sqlAlias__.put(entr.substring(0, p),  entr.substring(p + 1));
					}	
				}
				sqlAlias = sqlAlias__;
			} else {
				sqlAlias = null;
			}
			
			final String SQLaliasErase = (specMap != null)? specMap.remove("SQL$alias$erase"): null;
			
			final String sarg2 = params.get(1);
			final int sarg2type;
			final List<Element> elements;
			if (sarg2.startsWith("{")) {
				sarg2type = 1;
				elements = parse(sarg2, "MakeCbcList", CoreFunc.MAKECBCLIST);
			} else  {
				if (isMetadata(sarg2)) {
					sarg2type = 1;
					elements = storageElements.get(sarg2);
				} else	if (!sarg2.equals("$empty$")) {
					sarg2type = 2;
					elements = null;
				} else {
					sarg2type = 0;
					elements = null;
				}
			}

			final String filter = this.getVar("$loadcolumns$");
			final Set<String> columns;
			
			if (!filter.isBlank())
			{
				columns = new HashSet<>();
			    Collections.addAll(columns,  filter.toLowerCase().split(","));
			} else {
				columns = null;
			}
			
			final ValueByPtr<String> strcodeByPtr =  new ValueByPtr<String>("");
			
	        MetaDAO.queryByRow(sql, sarg2type != 1 ? 
					(id, name) -> {
						switch (id) {
							case 1:
								return "$strcode$";
							case 2:
								return "$name$";
							default:
								final String col = name.toLowerCase();
								return (sqlAlias != null)? sqlAlias.getOrDefault(col, col): col;
						}
					}
				: null,
				(elements == null) ? strcode -> strcodeByPtr.value = strcode : null, columns, oneRowValue -> {
					
					for (ThreadVariable.ParseCol parseCol : tv.CtrlCol()) {	
			                String tmp = zRemS(CalculateM(parseCol.frm, oneRowValue, CoreFunc.MAKECBCLIST));
							oneRowValue.put(parseCol.id, tmp);
					}

					if (cbcDopCode != null) {
						String tmpval = oneRowValue.get(cbcDopStrcode);
						if (tmpval != null && !dataModel.isData(dataModel.getKds(), dataModel.getDt(), cbcDopCode, tmpval, cbcDopKeyR)) {
							return;
						}
					}
					
					String codeOrCodeCalculated = (codeList != null)? zRemS(CalculateM(codeList, oneRowValue, CoreFunc.MAKECBCLIST)): code;
					if (sarg2type == 2) {
						codeOrCodeCalculated = codeOrCodeCalculated + "_" +  sarg2;
					}	
					final String strcode = (elements != null)? zRemS(CalculateM(elements, oneRowValue, CoreFunc.MAKECBCLIST)): strcodeByPtr.value;

					if (SQLaliasErase != null && SQLaliasErase.length() > 0)
						oneRowValue.keySet().removeIf(key -> SQLaliasErase.contains(key));

					dataModel.setColMap(codeOrCodeCalculated, strcode,  "$empty$", oneRowValue);
				
				}, false);
			
		} catch (Exception e) {
			 log.error("zMakeCbcList", e);
			return "0";
		}
		finally
		{
			CtrlDebug = pCtrlDebug;
		}
		return "0";	
	}

	
	private synchronized String zConCat(List<String> params)
	{
		if (var_zConCat == null)
			var_zConCat = new StringBuilder(1024);
		else
			var_zConCat.setLength(0);
		
		var_zConCat.append('[');

		for(int i = 0; i<params.size(); i++)
			var_zConCat.append(params.get(i));
		return var_zConCat.append(']').toString();
	}

	private String zClearBuf(String code)
	{
		dataModel.removeCodeMap(code);
		return "0";
	}

			
	private String zCtrlAddParseEl(List<String> params)
	{
		tv.CtrlEl().add(new ThreadVariable.ParseEl(params.get(0), params.get(1), params.get(2)));
		return "";
	}

	private String zCtrlAddParseElEx(List<String> params)
	{
		tv.CtrlEl().add(new ThreadVariable.ParseEl(params.get(0), params.get(1), params.get(2), params.get(3)));
		return "";
	}

	private String zCtrlAddParseCol(List<String> params)
	{
		tv.CtrlCol().add(new ThreadVariable.ParseCol(params.get(0), params.get(1)));
		return "";
	}

	
	private <T> void zCtrlClearParseList(List<T> list)
	{
		if (list.size() > 0) {
			
			boolean isParseCol =  	list.get(0) instanceof ThreadVariable.ParseCol;
			for(T t: list) {
				String frm = (isParseCol)?((ThreadVariable.ParseCol)t).frm:((ThreadVariable.ParseEl)t).frm;
				storageElements.remove(frm);
			}
			list.clear();
		}
	}

	
	private String zCtrlClearParseList()
	{
		zCtrlClearParseList(tv.CtrlCol());
		zCtrlClearParseList(tv.CtrlEl());
		return "";
	}

	/**
	 * Runs the control formulas for every row of data source params[0] that passes the row
	 * predicate params[2]. If the sort formula params[1] is set, rows are buffered and visited in
	 * order of their computed key, compared as strings. params[3] is the row caption. An empty
	 * source returns "0" at once.
	 */
	private String zCtrlRunGroup(List<String> params) {
		// прерывание цикла обхода строк
		class BreakException extends RuntimeException {
		}

		String code = params.get(0);
		if ("".equals(code)) return "0";

		List<Element> sort = storageElements.get(params.get(1));
		List<Element> rowpred = params.get(2).isEmpty() ? null : parseOrGet(params.get(2));
		String strtext = params.get(3);
		List<Element> strtextList = isMetadata(strtext) ? storageElements.get(strtext) : null;

		try {
			if (CtrlDebug) WriteDebugFile("\r\n\tСтарт PrintApp CtrlRunGroup\r\n");
			ThreadVariable.CtrRunGroup ctrRunGroup = tv.CtrRunGroupLock();
			List<ThreadVariable.ParseCol> ctrlCol = tv.CtrlCol();
			List<ThreadVariable.ParseEl> ctrlEl = tv.CtrlEl();
			StringBuilder out = new StringBuilder(256);
			BiConsumer<String, Map<String, String>> consumer = new BiConsumer<String, Map<String, String>>() {
				private int index = 0;

				@Override
				public void accept(String strcode, Map<String, String> colMap) {
					if (strcode == null) {
						// Rows without a code are numbered in visiting order, so index 7 becomes
						// "000000007".
						strcode = String.format("%09d", index++);
					}

					if (progress != null) {
						progress.setInfo(StringUtils.strip(strcode));
					}

					if (CtrlDebug) {
						WriteDebugFile("\r\n ВЛОЖЕННЫЙ ВЫЗОВ - GetControl(%s)", strcode);
						WriteDebugFile("\r\nФормула - strval - %s", colMap.toString());
					}

					// Computed columns go into the row map before the formulas run, so the
					// formulas can refer to them. They are removed again after the row.
					for (ThreadVariable.ParseCol parseCol : ctrlCol) {
						String tmp = zRemS(CalculateM(parseCol.frm, colMap, CoreFunc.CTRLRUNGROUP));
						colMap.put(parseCol.id, tmp);
					}

					int formulaNumber = 0;
					// One buffer is reused for every row, so it must be emptied first.
					out.setLength(0);
					for (ThreadVariable.ParseEl parseEl : ctrlEl) {
						List<Element> elements = MainLogicFunc.isMetadata(parseEl.frm) ? storageElements.get(parseEl.frm) : null;
						// Counted before the predicate check, so the number in an error message is
						// the formula's position in the list, skipped formulas included.
						formulaNumber++;
						if (CtrlDebug) WriteDebugFile("\r\nФормула - %s\r\n", String.valueOf(formulaNumber));

						if (parseEl.predicat != null) { // строковый предикат
							List<Element> predicat = MainLogicFunc.isMetadata(parseEl.predicat) ? storageElements.get(parseEl.predicat) : null;
							if (CtrlDebug) WriteDebugFile("\tRowPredicat\r\n");
							String tmp = predicat != null ? zRemS(CalculateM(predicat, colMap, CoreFunc.CTRLRUNGROUP)) : parseEl.predicat;
							// Only the literal "0" skips the formula. Any other predicate result
							// lets it run.
							if ("0".equals(tmp)) {
								if (CtrlDebug) WriteDebugFile("\r\n\tStopRowPredicat\t0\r\n");
								continue;
							} else {
								if (CtrlDebug) WriteDebugFile("\r\n\tStopRowPredicat\t1\r\n");
							}
						}

						// значение формулы контроля
						String tmp = elements != null ? zRemS(CalculateM(elements, colMap, CoreFunc.CTRLRUNGROUP)) : parseEl.frm;

						// вычисление условия и его результата
						boolean error;
						String txt;
						if (tmp.equals("1")) {
							txt = parseEl.txton;
							error = false;
						} else {
							txt = parseEl.txtoff;
							error = tmp.equals("$Error$");

							// ошибку формируем только в случае ошибки формулы (вернулся $Error$).
							if (error && txt.isEmpty()) txt = parseEl.txton;
							if (CtrlDebug && !txt.isEmpty()) WriteDebugFile("\tНЕ ВЫПОЛНЕНО");
						}

						// формирование текста контроля
						if (isMetadata(txt)) {
							tmp = zRemS(CalculateM(storageElements.get(txt), colMap, CoreFunc.CTRLRUNGROUP));
						} else {
							tmp = txt;
						}

						// не добавляем пустые строки
						if (!tmp.isEmpty() || error) {
							out.append("\r\n\t");
							// сообщение об ошибке вычисления формулы
							if (error) {
								int start = out.length();
								out.append("!Арифметическая ошибка расчета выражения #").append(formulaNumber);
								// Only the message just appended is logged, not the text gathered
								// from earlier formulas.
								log.error(out.substring(start));
							}
							if (!tmp.isEmpty()) {
								// после сообщения об ошибке добавляем пробел перед текстом
								if (error) out.append(' ');
								out.append(tmp);
							}
						}

						// The break flag is set by zCtrRunGroupBreak while a formula runs. The
						// remaining formulas are skipped, and the row is still recorded before the
						// consumer throws.
						if (ctrRunGroup.isBreak) break;
					}

					// Messages are stored only in control mode. In calculation mode the formulas
					// run only for their effects.
					if (out.length() != 0 && ctrlFlag == CtrlFlag.CONTROL) {
						String str = out.toString();
						String tmp = strtextList != null ? zRemS(CalculateM(strtextList, colMap, CoreFunc.CTRLRUNGROUP)) : strtext;
						tlErrStrA.add(ProtocolControlStatus.GetErrStat(str, "") + tv.tmpCode() + " - " + tmp + str);
					}

					if (CtrlDebug) WriteDebugFile("\r\nGetCtrlGroup(%s)", strcode);
					for (ThreadVariable.ParseCol parseCol : ctrlCol) {
						colMap.remove(parseCol.id);
					}

					if (ctrRunGroup.isBreak) throw new BreakException();
				}
			};

			boolean useDb = MetaDAO.isQuery(code);
			// Rows from a database query carry the code in column "strcode", and other sources
			// carry it in "$strcode$".
			String strcodeName = useDb ? "strcode" : "$strcode$";

			List<Map<String, String>> colMapList = sort != null ? new ArrayList<>(10240) : null;
			Consumer<Map<String, String>> callbackRowPredicate = colMap -> {
				if (rowpred == null || CalculateM_NoJDebug(rowpred, colMap, CoreFunc.CTRLRUNGROUP).equals("1")) {
					if (colMapList != null) {
						colMapList.add(colMap);
					} else {
						consumer.accept(colMap.get(strcodeName), colMap);
					}
				}
			};

			if (useDb) {
				MetaDAO.queryByRow(dataModel.prepare(code), callbackRowPredicate, false);
			} else {
				dataModel.forEach(code, callbackRowPredicate, false);
			}

			if (colMapList != null && colMapList.size() > 0) {
				colMapList.stream()
						.map(colMap -> new Pair<>(CalculateM_NoJDebug(sort, colMap, CoreFunc.CTRLRUNGROUP), colMap))
						.sorted((obj1, obj2) -> obj1.getT1().compareTo(obj2.getT1()))
						.forEach(obj -> {
							Map<String, String> colMap = obj.getT2();
							String strcode = colMap.get(strcodeName);
							if (strcode == null) {
								// In sorted order a row without a code is identified by its sort
								// key, so the consumer's counter is not used here.
								strcode = obj.getT1();
							}
							consumer.accept(strcode, colMap);
						});
			}

		} catch (SQLException e) {
			log.error("zCtrlRunGroup: {}", e.getMessage());
		} catch (BreakException breakException) {
			log.warn("zCtrlRunGroup({}): break", code);
		} finally {
			// Always paired with CtrRunGroupLock, including after a break or SQL error.
			tv.CtrRunGroupFree();
			// освобождение структуры контроля
			if (CtrlDebug) WriteDebugFile("\r\n\tСтоп PrintApp CtrlRunGroup\t");
		}

		return "0";
	}

	/**
	 * The condition may be inline "{...}", a stored formula, or a literal. Only "1" requests the
	 * break, and the call always returns "0".
	 */
	private String zCtrRunGroupBreak(String condition) {
		// вычисляем условие отмены цикла, если оно задано
		if (condition.startsWith("{")) {
			condition = zRemS(CalculateM(parse(condition)));
		} else if (isMetadata(condition)) {
			condition = zRemS(CalculateM(storageElements.get(condition)));
		}

		if ("1".equals(condition)) {
			tv.CtrRunGroupBreak();
		}
		return "0";
	}

	/**
	 * Converts a trimmed date string to ODBC form by position, without checking the separator
	 * characters: "DD.MM.YYYY" gives "YYYY-MM-DD", "DDMMYYYY" gives "YYYY-MM-DD", "YYYYMMDDhhmmss"
	 * gives "YYYY-MM-DD hh:mm:ss", "DD.MM.YYYY hh:mm" gets ":00" appended, and "DD.MM.YYYY
	 * hh:mm:ss" is reordered. Any other length returns "0".
	 */
	private String zD2ODBC(final String date) {
		String sarg1 = date.trim();
		switch (sarg1.length()) {
			case 10: {
				char[] chars = sarg1.toCharArray();
				return new StringBuilder().append(chars, 6, 4).append('-').append(chars, 3, 2).append('-').append(chars, 0, 2).toString();
			}
			case 8: {
				char[] chars = sarg1.toCharArray();
				return new StringBuilder().append(chars, 4, 4).append('-').append(chars, 2, 2).append('-').append(chars, 0, 2).toString();
			}
			case 14: {
				char[] chars = sarg1.toCharArray();
				return new StringBuilder().append(chars, 0, 4).append('-').append(chars, 4, 2).append('-').append(chars, 6, 2).append(' ').append(chars, 8, 2).append(':').append(chars, 10, 2).append(':').append(chars, 12, 2).toString();
			}
			case 16: {
				char[] chars = sarg1.toCharArray();
				return new StringBuilder().append(chars, 6, 4).append('-').append(chars, 3, 2).append('-').append(chars, 0, 2).append(' ').append(chars, 11, 5).append(":00").toString();
			}
			case 19: {
				char[] chars = sarg1.toCharArray();
				return new StringBuilder().append(chars, 6, 4).append('-').append(chars, 3, 2).append('-').append(chars, 0, 2).append(' ').append(chars, 11, 2).append(':').append(chars, 14, 2).append(':').append(chars, 17, 2).toString();
			}
		}
		return "0";
	}

	private String zGetSysDateTime() {
		// Produces the 14-character form that zD2ODBC also accepts. It uses the default time zone.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
	}

	private String zReplace(List<String> params) {
		return f_ldv_replace2(params.get(0), params.get(1), params.get(2), to_int(params.get(3)));
	}

	/**
	 * Only "$fil$" is handled. Any other type, or an empty profile list, gives an empty list.
	 */
	private List<EloBnk> getBikList(String type) {
		if ("$fil$".equals(type)) {
			List<EloBnk> eloBnks = new ProfileComponent().getEloBnks();
			if (eloBnks.size() > 0) {
				String kds = dataModel.getKds();
				int kdsInt = dataModel.getKdsInt();
				// отобрать бик, связанные с текущим бик, у которых Bnk_pzn!=8,
				// кроме самого текущего бик
				return eloBnks.stream().filter(
						eloBnk -> eloBnk.getLink_bik().intValue() == kdsInt
								&& eloBnk.getBnk_pzn().intValue() != 8
								&& !eloBnk.getBik().equals(kds)
				).collect(Collectors.toList());
			}
		} else {
			log.warn("getBikList: Неподдерживаемый тип: {}", type);
		}
		return Collections.emptyList();
	}

	
	private List<StoreDataModel.CtrlBuf> LoadCtrlBuf(String lcode, String group, String dt) {
		// загрузка буфера контролей группы
		List<StoreDataModel.CtrlBuf> result = new ArrayList<>();
		String error = MetaDAO.queryCtrlGroup(lcode, group, dt, new MetaDAO.ConsumerLogCtrlData() {
			// ctrlFlag is captured when the consumer is created. If it is still UNKNOWN, no
			// process parameters are set in the parsed formulas.
			private final boolean ctrlFlagReady = ctrlFlag != CtrlFlag.UNKNOWN;
			private final String CONTROL_PROCESS = ctrlFlag == CtrlFlag.CONTROL ? "1" : "0";
			private final String CALCULATE_PROCESS = ctrlFlag == CtrlFlag.CONTROL ? "0" : "1";

			public void accept(String scode, String sdesc, String formula, String add_info) {
				// Заполняем очередной элемент буфера контроля
				StoreDataModel.CtrlBuf ctrlEl = new StoreDataModel.CtrlBuf();
				ctrlEl.scode = scode;
				ctrlEl.sdesc = nvl(sdesc);
				// если формулы нет, то плохо, но это не критично
				if (formula != null && formula.length() != 0) {
					int pos = formula.indexOf('@');
					// Anything from the first '@' onward is not part of the formula.
					if (pos >= 0) formula = formula.substring(0, pos);
					ctrlEl.elements = parseAndSetControlOrCalculate(formula, ctrlEl.scode);
					// The macro checks are case-insensitive substring matches on the formula text.
					String value = formula.toLowerCase();
					ctrlEl.bStrCodeExist = value.contains("%strcode");
					ctrlEl.bKeyRExist = value.contains("%key_r");
					ctrlEl.bStrBikExist = value.contains("%strbik");
					ctrlEl.bMacro = ctrlEl.bStrCodeExist || ctrlEl.bKeyRExist || ctrlEl.bStrBikExist;
					ctrlEl.bRetBufExist = CoreFactory.containsFunction(ctrlEl.elements, CoreFunc.RETBUF);
				}
				ctrlEl.add_info = var2Map(add_info, true);
				if (ctrlEl.add_info.size() != 0) {
					ctrlEl.predicat = getAddInfoFormula(ctrlEl, "predicat");
					ctrlEl.rowpredicat = getAddInfoFormula(ctrlEl, "rowpredicat");
					ctrlEl.rowfilter = getAddInfoFormula(ctrlEl, "rowfilter");
				}
				result.add(ctrlEl);
			}

			private List<Element> parseAndSetControlOrCalculate(String formula, String nameOnError) {
				List<Element> result = parse(formula, nameOnError, CoreFunc.__LOADCTRLBUF);
				if (result.size() != 0 && ctrlFlagReady) {
					CoreFactory.setParam(result, "$ControlProcess$", CONTROL_PROCESS);
					CoreFactory.setParam(result, "$CalculateProcess$", CALCULATE_PROCESS);
				}
				return result;
			}

			private List<Element> getAddInfoFormula(StoreDataModel.CtrlBuf ctrlEl, String name) {
				String predicate = ctrlEl.add_info.get(name);
				if (predicate != null && predicate.length() > 0) {
					return parseAndSetControlOrCalculate(predicate, ctrlEl.scode + "." + name);
				}
				return null;
			}
		});
		// On a query error the rows collected so far are still returned, together with a protocol
		// message.
		if (error != null) {
			log.error("LoadCtrlBuf: lcode={}; group={}; dt={}", lcode, group, dt);
			zAddMessage(ProtocolControlStatus.ERROR + "LoadCtrlBuf - !" + error);
		}
		return result;
	}

  /**
   * <p>Обработка правил
   * @param lcode код правил
   * @param group группа для выборки
   * @param doControl выполнять контроль, а не расчет
   */
  private void CalcFromCtrl(String lcode, String group, boolean doControl) {

    List<Element> elements;
    String tmp,orgtypelim,recorgtypelim,recdatelim,dcode,kds,date;
    int datelim;

    kds = dataModel.getKds();
    date = dataModel.getDt();

    boolean comma;
    StringBuilder sb;
    try {
      // An empty rule code resets the flag and does nothing.
      if (lcode.isEmpty()) {
        ctrlFlag = CtrlFlag.UNKNOWN;
        return;
      }

      // A flag already set by an outer call is kept.
      if (ctrlFlag==CtrlFlag.UNKNOWN) {
        ctrlFlag = CtrlFlag.CALCULATE;
      }

      if (progress !=null)
        progress.setInfo(lcode + ";" + group);

      // The org type is computed once per kds and then cached in the data model.
      tmp = dataModel.getColumnValueBase("$CtrlAttr$", "OrgTypeLim", "$empty$", kds);
      if (tmp.isEmpty()) {
        dataModel.setColMapValueBase("$CtrlAttr$", "OrgTypeLim", "$empty$", kds, (orgtypelim = getOrgType(kds)));
      } else
        orgtypelim = tmp;

      datelim = getDateType(date);

      List<StoreDataModel.CtrlBuf> ctrlList;
      // Rule lists are cached per date, rule code and group, so loading happens once per key.
      if ((ctrlList = dataModel.getCtrlList(dataModel.getDt(), lcode, group)) == null) {
        try {
          if (stats) statistic_begin();
          ctrlList = LoadCtrlBuf(lcode, group, date);         // загружаем правила
        } finally {
          if (stats) statistic_end(CoreFunc.__LOADCTRLBUF);
        }

        dataModel.putCtrlList(dataModel.getDt(), lcode, group, ctrlList);
      }

      // The progress indicator is created once, and not for a single rule.
      if (bCreateProgress && asyncProcessReport !=null && progress ==null && ctrlList.size() != 1) {
        progress = new Progress(asyncProcessReport, lcode, group, ctrlList.size());
        bCreateProgress = false;
      }

    l1:
      for (StoreDataModel.CtrlBuf ctrlBuf : ctrlList) {
        if (progress !=null) {
          progress.stepIt(lcode, group);                      // индикатор исполнения
          progress.setInfo(ctrlBuf.scode);
        }

        // Multi-level exit: each nested CalcFromCtrl call uses up one level of GradusStop, resets
        // ctrlFlag and returns, so a value of N unwinds N nesting levels.
        if (GradusStop > 0) {                     // многоуровневый выход для формул контроля
          GradusStop--;
          ctrlFlag = CtrlFlag.UNKNOWN;
          return;
        }

        tv.tmpCode(ctrlBuf.scode);

        if (jdebugFilter !=null)
          CtrlDebug = jdebugFilter.contains(ctrlBuf.scode);

        try {
          if (CtrlDebug) {
            WriteDebugFile("\r\nПравило - %s %s", ctrlBuf.scode, ctrlBuf.sdesc);
            WriteDebugFile("\r\nФормула - %s\r\n", CoreFactory.toLine(ctrlBuf.elements));
          }

          // Each rule starts from the kds and date read on entry.
          dataModel.setKds(kds);
          dataModel.setDt(date);

          // A null list means the part is absent; only an empty list counts as a syntax error, and
          // the rule is then skipped with a message.
          boolean empty = (ctrlBuf.elements != null && ctrlBuf.elements.isEmpty());
          boolean emptyPredicat = (ctrlBuf.predicat != null && ctrlBuf.predicat.isEmpty());
          boolean emptyRowPredicat = (ctrlBuf.rowpredicat != null && ctrlBuf.rowpredicat.isEmpty());

          if (empty || emptyPredicat || emptyRowPredicat) {
            comma = false;
            sb = new StringBuilder(64).append("синтаксическая ошибка в ");
            if (empty) {sb.append("правиле"); comma = true;}
            if (emptyPredicat) {if (comma) sb.append(", "); sb.append("predicat"); comma = true;}
            if (emptyRowPredicat) {if (comma) sb.append(", "); sb.append("rowpredicat");}

            final String message = sb.toString();
            if (CoreFactory.isPARSE_EXCEPTION()) zAddMessage(String.format("%s%s - !%s", ProtocolControlStatus.ERROR.toString(), ctrlBuf.scode, message));
            log.error("CalcFromCtrl.skipped({}): {}",ctrlBuf.scode, message);
            if (CtrlDebug) {
              jdebug.writeLocalTime();
              WriteDebugFile("\tВНИМАНИЕ! Ошибка исполнения формулы. См. delta-ko.log\tНЕ ВЫПОЛНЕНО\r\n");
            }
            continue;
          }

          try {
            if (stats) statistic_begin();

            tv.beforeRule();

            // The rule runs only if its OrgType string contains the org type of kds. A missing
            // attribute falls back to the default list.
            recorgtypelim = ctrlBuf.add_info.getOrDefault("OrgType","NBFGSTRPD");

            if (!recorgtypelim.contains(orgtypelim)) continue;

            recdatelim = ctrlBuf.add_info.getOrDefault("DateType","M");           // M,K,H,Y (по умолчанию M)
            int cc;
            // Unknown DateType values give 0 and are never skipped by date. Example: a "K" rule
            // (4) is skipped when datelim is 3.
            if (recdatelim.equals("M")) cc = 3;
            else if (recdatelim.equals("K")) cc = 4;
            else if (recdatelim.equals("H")) cc = 5;
            else if (recdatelim.equals("Y")) cc = 6;
            else cc = 0;
            if (datelim < cc) continue;   // период даты меньше требуемого правилом

            if (ctrlBuf.predicat != null) {
              if (CtrlDebug) {
                WriteDebugFile("\tPredicat\r\n");
              }
              tmp = CalculateM(ctrlBuf.predicat);
              // Only the exact result "0" rejects the rule. Any other string, including an empty
              // one, lets it run.
              if ("0".equals(tmp)) {
                if (CtrlDebug) {
                  WriteDebugFile("\r\n\tStopPredicat\t0\r\n");
                }
                continue;
              }
              if (CtrlDebug) {
                WriteDebugFile("\r\n\tStopPredicat\t1\r\n");
              }
            }

            dcode = ctrlBuf.add_info.get("code");
            boolean code = dcode != null && dcode.length() > 0;       // наличие "Код"

            if (code) {
              if (!excludeDcodeSet.contains(dcode)) {            // код еще не признан нерасчетным
                elements = parse(dcode, ctrlBuf.scode + "#code");

                // If parsing yields nothing, or just the code's own name, the code is a literal.
                // It is remembered so later rules do not parse it again.
                if ( elements.isEmpty() || elements.get(0).getName().equals(dcode) ) {
                  excludeDcodeSet.add(dcode);
                } else {
                  tmp = zRemS(CalculateM(elements));
                  if (CtrlDebug) WriteDebugFile("\r\n");
                  // A result of "0" keeps the code text as written.
                  if (!tmp.equals("0")) dcode = tmp;
                }
              }
            } else {
              // Without a "code" attribute, the rule code itself selects the rows.
              dcode = lcode;
            }

            boolean pCalc = ctrlBuf.add_info.getOrDefault("pCalc","").equals("1");

            // === правило с макросами: расчет по каждой строке ===
            if ((code || ctrlBuf.add_info.containsKey("strbik")) && ctrlBuf.bMacro) {
              Map<String,Map<String,String>> keyrMap;

              eXclude = var2Set(ctrlBuf.add_info.get("exclude"));
              boolean oldCtrlDebug = CtrlDebug;
              try {
                // The old debug flag is restored in finally, even if row selection throws.
                CtrlDebug = false;              // на время выборки строк отладка отключена
                if (stats) statistic_begin();
                keyrMap = getSkbArray(lcode, dcode, ctrlBuf);
              } finally {
                if (stats) statistic_end(CoreFunc.__GETSKBARRAY);
                CtrlDebug = oldCtrlDebug;
              }

              for (Map.Entry<String,Map<String,String>> keyrMapEntry: keyrMap.entrySet()) {

                if (GradusStop > 0) {                     // многоуровневый выход для формул контроля
                  GradusStop--;
                  ctrlFlag = CtrlFlag.UNKNOWN;
                  return;
                }
                if (CtrlDebug) {
                  WriteDebugFile("\r\nКод строки:%s\r\n", keyrMapEntry.getKey());
                }

                Map<String,String> colMap = keyrMapEntry.getValue();

                // A row without strcode is compared as an empty string.
                if (eXclude != null && eXclude.contains(colMap.getOrDefault("strcode",""))) {
                  continue;
                }

                if (ctrlBuf.rowpredicat != null) {
                  if (CtrlDebug) {
                    WriteDebugFile("\tRowPredicat\r\n");
                  }
                  // Row values are substituted into the shared element list before each
                  // evaluation, so every row overwrites the previous row's values.
                  CoreFactory.setMacro(ctrlBuf.rowpredicat, colMap);
                  tmp = CalculateM(ctrlBuf.rowpredicat, colMap);
                  if ("0".equals(tmp)) {
                    if (CtrlDebug) {
                      WriteDebugFile("\r\n\tStopRowPredicat\t0\r\n");
                    }
                    continue;
                  }
                  if (CtrlDebug) {
                    WriteDebugFile("\r\n\tStopRowPredicat\t1\r\n");
                  }
                }

                CoreFactory.setMacro(ctrlBuf.elements, colMap);

                // False aborts the whole call, and the remaining rules are not processed.
                if (!CalcFromCtrlNext(pCalc, true, ctrlBuf.elements, doControl, ctrlBuf.scode, doControl ? ctrlBuf : null, colMap)) {
                  return;
                }
              }

              // A macro rule is done once its rows are processed. It must not also be calculated
              // once without a row.
              continue l1;
            }

            if (!CalcFromCtrlNext(pCalc, false, ctrlBuf.elements, doControl, ctrlBuf.scode, doControl ? ctrlBuf : null, null)) {
              return;
            }

          } finally {
            // Runs on every continue as well, so each beforeRule call is always paired with
            // afterRule.
            tv.afterRule();
            if (stats) statistic_end(ctrlBuf.scode);
          }
        } finally {
          // With a filter set, debug mode covers only the matching rule and never carries over to
          // the next one.
          if (jdebugFilter !=null)
            CtrlDebug = false;
        }
      }
    } catch (StopException | CancelByUserException breakException) {
      throw breakException;
    } catch (RuntimeException e) {
      log.error("Правило: {}; группа: {}", lcode, group);
      throw e;
    } finally {
      // Only thread id 0 waits for parallel work to finish, even when an exception is leaving the
      // method.
      if (MainLogicMultiThreads.isMultiThreads() && mainLogicMultiThreads.getId() == 0) {
        try {
          mainLogicMultiThreads.waitingCompleteParallelExecuting("CalcFromCtrl", "");
        } catch (InterruptedException e) {
          log.error(StackTrace.getPrintStackTrace(e, getClass()));
        }
      }
    }
  }

  /**
   * In calculation mode the list must hold code, strcode and colcode at 0..2, a UNI function at 3,
   * and more than 5 elements. Otherwise it returns false and resets ctrlFlag. The multiThread
   * argument receives the rule's pCalc flag.
   */
  private boolean CalcFromCtrlNext(boolean multiThread, boolean executeInLoop, List<Element> elements, boolean doControl, String strcode, StoreDataModel.CtrlBuf ctrlBuf, Map<String,String> colMap) {
    CalculateData data;
    if (doControl) {
      data = new CalculateData(elements, colMap, doControl);
      data.ctrlBuf = ctrlBuf;
    } else {
      Element elemFunc = null;
      if (elements.size() > 5 && CalcFromCtrlNext_ElementStartWithUNI(elemFunc = elements.get(3))) {
        // позиция удаляемого элемента зависит от наличия RETBUF
        Element elem = elements.get(5);
        // RETBUF at index 5 moves the element to drop from 4 to 6.
        int pos = (elem instanceof ElementFunction && ((ElementFunction)elem).getCoreFunc().equals(CoreFunc.RETBUF) ?  6 : 4);

        data = new CalculateData(CoreFactory.subListWithoutPenultimateElement(elements, pos), colMap, doControl);
        data.funcName = ((ElementFunction) elemFunc).getCoreFunc();
        data.code = zRemS(elements.get(0).getName());
        data.strcode = zRemS(elements.get(1).getName());
        data.colcode = zRemS(elements.get(2).getName());
      } else {
        log.error("CalcFromCtrlNext: Невозможно рассчитать строку {} невозможно определить ячейку - приемник", (executeInLoop ? colMap.get("strcode") : strcode));
        ctrlFlag = CtrlFlag.UNKNOWN;
        return false;
      }
    }
    Calculate(multiThread, executeInLoop, data);

    return true;
  }

  /*
  * Является ли элемент функцией, имя которой начинается с UNI
  */
  private boolean CalcFromCtrlNext_ElementStartWithUNI(Element element) {
    if (element instanceof ElementFunction) {
      return element.getName().startsWith("UNI");
    }
    return false;
  }

  /**
   * Builds "status + scode[/strcode] - description + ErrMessProc" and adds it to the error list.
   */
  private void zMakeErrMess(String scode, String strcode, String sdesc, boolean retBufExist) {
    final String dopErrStr = tv.dopErrStr();

    String sdesc_ex = dopErrStr.isEmpty() ? sdesc : (sdesc + " "+dopErrStr);

    if (retBufExist) {
      // подстановка значений RETBUF в описание
      final Map<String,String> retValueMap = tv.BufVarForRetBuf();
      if (retValueMap.size() > 0) {
        for (Map.Entry<String,String> entry : retValueMap.entrySet()) {
          // Each RETBUF key is replaced as literal text wherever it occurs in the description.
          sdesc_ex = sdesc_ex.replace(entry.getKey(), entry.getValue());
        }
      } else {
        log.warn("zMakeErrMess: Отсутствуют подстановки для R%; scode={}; strcode={}; sdesc={}", scode, strcode, sdesc);
      }
    }

    final String ErrMessProc = tv.ErrMessProc();
    final StringBuilder sb = new StringBuilder();
    sb.append(ProtocolControlStatus.GetErrStat(sdesc_ex, ErrMessProc)).append(scode);
    if (strcode != null) {
      sb.append('/').append(strcode);
    }
    sb.append(" - ").append(sdesc_ex);

    tlErrStrA.add(sb.append(ErrMessProc).toString());
  }

	/**
	 * Строит набор строк Map<String,Map<String,String>> skb для кода данных dcode
	 */
	private Map<String, Map<String, String>> getSkbArray(String lCode, String dcode, StoreDataModel.CtrlBuf ctrlBuf) {
		// если код данных $strcode или задан параметр code.DataOnly,
		// берутся только имеющиеся данные
		String codeDataOnly = ctrlBuf.add_info.get("code.DataOnly");

		// Data-only path. The rows are the cached maps themselves, mutated in place, and are keyed
		// by strcode only, so an equal strcode under another key_r replaces the earlier row.
		// Insertion order is kept unless there is more than one row and "NoSort" is not set.
		if ("$strcode".equals(dcode) || codeDataOnly != null) {
			Map<String, Map<String, String>> skbMap = new LinkedHashMap<>();
			StoreDataModel.StoreCodeMap codeMap = dataModel.getCodeMap(dcode);
			if (codeMap != null) {
				for (Map.Entry<String, Map<String, Map<String, String>>> keyrMapEntry : codeMap.entrySet()) {
					for (Map.Entry<String, Map<String, String>> strMapEntry : keyrMapEntry.getValue().entrySet()) {
						Map<String, String> colMap = strMapEntry.getValue();
						if (ctrlBuf.rowfilter != null) {
							String result = CalculateM(ctrlBuf.rowfilter, colMap);
							// A row passes the filter only when it evaluates to exactly "1".
							if (!"1".equals(result))
								continue;
						}
						colMap.put("strcode", strMapEntry.getKey());
						colMap.put("key_r", keyrMapEntry.getKey());
						skbMap.put(strMapEntry.getKey(), colMap);
					}
				}

				if (skbMap.size() > 1 && !"NoSort".equals(codeDataOnly)) {
					skbMap = new TreeMap<>(skbMap);
				}
			}
			return skbMap;
		}

		Map<String, Map<String, String>> skbMap = new TreeMap<>();
		Map<String, Map<String, String>> sMap = new TreeMap<>();
		
		// Alias for use inside the anonymous callbacks below. sMap is reassigned later, so it
		// cannot be captured directly, but both callbacks finish before that reassignment.
		Map<String, Map<String, String>> sMap__ = sMap;
		 
		final Set<String> keyrSet = new HashSet<String>();
				// сначала проверяем на существование каких-либо strcode
		if (ctrlBuf.bStrCodeExist) {
			// данные берутся из кэша, если код в нём есть, иначе из БД
			if (ValueIndex.contains(dcode)) {
			  StoreDataModel.StoreCodeMap codeMap = dataModel.getCodeMap(dcode);
			  
			  if (codeMap != null) {
				 
			    for (Map.Entry<String, Map<String, Map<String, String>>> keyrMapEntry : codeMap.entrySet()) {
                    for (Map.Entry<String, Map<String, String>> strMapEntry : keyrMapEntry.getValue().entrySet()) {
                          // "$prevdt$" is the name zGetPrevDate caches its value under, so it is
                          // not treated as a data row.
                          if (!"$prevdt$".equals(strMapEntry.getKey())) {
                              Map<String, String> colMap = strMapEntry.getValue();
                              colMap.put("strcode", strMapEntry.getKey());
                              colMap.put("key_r", keyrMapEntry.getKey());
                              sMap.put(strMapEntry.getKey(), colMap);
                              
                              keyrSet.add(keyrMapEntry.getKey());
                          }
                    }
			    }
			    
			  }
			} else {
				MetaDAO.queryLdvFinDatalByBikAndDateAndCode(dataModel, dcode, new MetaDAO.ConsumerStrcodeKeyr() {					
					@Override
					public void accept(String strcode, String key_r) {
						Map<String, String> hstr = new HashMap<>();
						hstr.put("strcode", strcode);
						hstr.put("key_r", key_r);
						sMap__.put(strcode, hstr);
						
						keyrSet.add(key_r);
					}
				});
			}
			
			MetaDAO.queryLdvFinStringForSkbArray(dataModel.getDtAsDate(), dcode, new MetaDAO.ConsumerStrcode() {				
				@Override
				public void accept(String strcode) {
					// Strings known for the date but absent from the data are added with key_r
					// "$empty$".
					if (!sMap__.containsKey(strcode)) {
						Map<String, String> sstr = new HashMap<String, String>();
						sstr.put("strcode", strcode);
						sstr.put("key_r", "$empty$");
						sMap__.put(strcode, sstr);
					}
				}
			});
		}

		if (ctrlBuf.bKeyRExist) {			
			if (keyrSet.isEmpty()) {
				// данные берутся из кэша, если код в нём есть, иначе из БД
				if (ValueIndex.contains(dcode)) {
				  StoreDataModel.StoreCodeMap codeMap = dataModel.getCodeMap(dcode);
				  
				  if (codeMap != null) {				 
				    for (Map.Entry<String, Map<String, Map<String, String>>> keyrMapEntry : codeMap.entrySet()) {
				      Map<String, Map<String, String>> strMap = keyrMapEntry.getValue();	
				      // A key_r counts only if it holds some row other than "$prevdt$".
				      if (strMap.size() > 1 || (strMap.size() == 1 && !strMap.containsKey("$prevdt$"))) {
				        keyrSet.add(keyrMapEntry.getKey());
				      }
				    }
				    
				  }
				} else {
					keyrSet.addAll(MetaDAO.queryKEYRinLdvFinDatalByBikAndDateAndCode(dataModel, dcode));
				}
			}


			// With no strcode rows, each key_r becomes its own row with an empty strcode.
			if (sMap.isEmpty()) {
				for (String key_r : keyrSet) {
					if (!sMap.containsKey(key_r)) {
						Map<String, String> sstr = sMap.get(key_r);
						if (sstr == null) {
							sstr = new HashMap<String, String>();
						}
						sstr.put("strcode", "");
						sstr.put("key_r", key_r);
						sMap.put(key_r, sstr);
					}
				}
			} else {
				// Cross product of every strcode with every key_r, keyed strcode + separator +
				// key_r. For example, 2 strcodes and 3 key_r give 6 rows. The new maps hold only
				// strcode and key_r, not the column values collected above.
				Map<String, Map<String, String>> kMap = new TreeMap<>();

				for (Map.Entry<String, Map<String, String>> entry : sMap.entrySet()) {
					String InDex = entry.getKey();
					for (String key_r : keyrSet) {
						String skey = InDex + _cn_ + key_r;
						if (!sMap.containsKey(skey)) {
							Map<String, String> sstr = sMap.get(skey);
							if (sstr == null) {
								sstr = new HashMap<String, String>();
							}
							sstr.put("strcode", InDex);
							sstr.put("key_r", key_r);
							kMap.put(skey, sstr);
						}
					}
				}
				sMap = kMap;
			}
		}

		if (sMap.size() > 0) {

			String frmSort = ctrlBuf.add_info.get("sort");
			List<Element> elementSort = null;
			if (frmSort != null && !frmSort.isEmpty()) {				
				 elementSort = parse(frmSort);
			}

			String frmDist = ctrlBuf.add_info.get("code.distinct");
			List<Element> elementCodeDistinct = null;
			if (frmDist != null && !frmDist.isEmpty()) {
				 elementCodeDistinct = parse(frmDist);
			}

			for (Map.Entry<String, Map<String, String>> entry : sMap.entrySet()) {
				Map<String, String> sol = entry.getValue();
				String InDex = entry.getKey();
				String tmp;
				
				if (elementSort != null) {
					CoreFactory.setMacro(elementSort, sol);					
					tmp = zRemS(CalculateM(elementSort, sol)); 
					sol.put("$sort$", tmp);														
					// Prefixing the sort value makes the TreeMap order rows by it first, then by
					// the old key. For example, sort "05" and key "A" give "05_A". The comparison
					// is by string, so "10" sorts before "9".
					InDex = tmp + "_" + InDex;
				}

				if (elementCodeDistinct != null) {			
					CoreFactory.setMacro(elementCodeDistinct, sol);	
					
					tmp = zRemS(CalculateM(elementCodeDistinct, sol));
					sol.put("$dist$", tmp);
					// The key becomes the distinct value alone, so rows with an equal value
					// overwrite each other and the last one in key order wins. This also drops any
					// sort prefix.
					InDex = tmp;
				}

				// Rows whose key evaluates to an empty string are dropped.
				if (!InDex.isEmpty()) {
					skbMap.put(InDex, sol);
				}
				
			}
		}

		if (ctrlBuf.bStrBikExist) {
			String kds = dataModel.getKdsBase();

			if (skbMap.size() > 0) {
				Map<String, Map<String, String>> tmpMap = new TreeMap<>();
				
				for (Map.Entry<String, Map<String, String>> skbEntry : skbMap.entrySet()) {
					Map<String, String> scol = skbEntry.getValue();
					// Each key gets separator + kds appended. The column name carries the
					// separator here but is plain "strbik" in the empty case below.
					scol.put(_cn_ + "strbik", kds);
					tmpMap.put(skbEntry.getKey() + _cn_ + kds, scol);
				}
				 
				skbMap.clear();
				skbMap.putAll(tmpMap);
			} else {
				Map<String, String> hstr = new HashMap<String, String>();
				hstr.put("strbik", kds);
				skbMap.put(kds, hstr);
			}
		}

		return skbMap;
	}

	private String zIIF(List<String> params) {

		String tmp, tmp1;
		return (params.get(0).equals("1"))
				? ((isMetadata(tmp = params.get(1)) ? CalculateM(storageElements.get(tmp), null, CoreFunc.IIF) : tmp))
				: ((isMetadata(tmp1 = params.get(2)) ? CalculateM(storageElements.get(tmp1), null, CoreFunc.IIF)
						: tmp1));

	}

	// sarg1 = Код Данных
	// sarg2 = Код показателя
	private String zNSum(List<String> params) {

		String sarg1 = params.get(0);
		String sarg2 = params.get(1);
		String sarg3 = params.get(2);

		List<Element> elements = parseOrGet(sarg3);

		boolean pCtrlDebug = CtrlDebug;
		// Debug output is suppressed while the filter runs per row. The finally block restores it
		// on every exit, including the early "0" returns.
		CtrlDebug = false;

		try {
			BigDecimal dRes = BigDecimal.ZERO;
			String result, value;
			int iResCount = 0;

			// A constant-true filter skips evaluation, and every row is summed.
			boolean bOnlySum = elements != null
					? (elements.equals(ELEMENTS_ONE_EQUAL) || elements.equals(ELEMENTS_ONE_EQUAL_ONE))
					: false;

			boolean bCompExist = bOnlySum ? false : CoreFactory.containsComp(elements);

			if (ValueIndex.contains(sarg1)) {
			  StoreDataModel.StoreCodeMap codeMap = dataModel.getCodeMap(sarg1);
			  
			  if (codeMap != null) {
				for (Map.Entry<String, Map<String, Map<String, String>>> keyrMapEntry : codeMap.entrySet()) {
				  Map<String, Map<String, String>> strMap = keyrMapEntry.getValue();
				  if (strMap != null) {
					for (Map.Entry<String, Map<String, String>> strMapEntry : strMap.entrySet()) {
				      Map<String, String> colMap = strMapEntry.getValue();
					  if (colMap != null) {

						result = null;
						
						if(!bOnlySum)
						  result = bCompExist ? CalculateM2(elements, colMap, strMapEntry.getKey(), keyrMapEntry.getKey())
								: CalculateM(elements);
							

						// Only a result of "0" rejects a row; any other value, including empty,
						// accepts it.
						if (bOnlySum || !zRemS(result).equals("0")) {

							value = colMap.get(sarg2);
							if (value != null && !value.isEmpty()) {
								try {
									dRes = dRes.add(new BigDecimal(value));
									// In this branch only rows with a non-empty parsable value are
									// counted.
									iResCount++;
								} catch (NumberFormatException e) {
									MakeMessage("Ошибка преобразования строки в число '" + value + "': " + e.getMessage(), "NSum");
									// One unparsable value makes the whole sum "0".
									return "0";
								}
							}
							CalcFlag = 1;
						}
					  }
					}
				  }
				}
			  }
			} else {
                for (String[] row : MetaDAO.queryLdvFinDatalByBikAndDateAndCode(dataModel, sarg1)) {

					Map<String, String> colMap = var2Map(row[2]);

					result = bCompExist ? CalculateM2(elements, colMap, row[0], row[1]) : CalculateM(elements);

					if (!zRemS(result).equals("0")) {
						value = colMap.get(sarg2);
						if (value != null) {
							try {
								dRes = dRes.add(new BigDecimal(value));
							} catch (NumberFormatException e) {
								log.error("zNSum: Ошибка преобразования строки в число '{}': {}", value,
										e.getMessage());
								return "0";
							}
						}

						CalcFlag = 1;
						// In this branch every accepted row is counted, even one without a value.
						iResCount++;
					}
				}
			}

			String SumMode = zRemS(zGetVar("$SumMode$"));
			// With SumMode "1", no counted rows yields "" rather than "0".
			if (SumMode.equals("1") && iResCount == 0) {
				return "";
			}
			return getBigDecimalValue(dRes);
		} finally {			
			CtrlDebug = pCtrlDebug;
		}

	}

	private String zNCount(final String sarg1, final String sarg2) {

		boolean pCtrlDebug = CtrlDebug;
		CtrlDebug = false;

		try {
			List<Element> elements;

			boolean bOnlyCount, bCompExist;

			// Without a filter every row is counted, and the count query is used when the code is
			// not cached.
			if (sarg2 == null) {
				elements = null;
				bOnlyCount = true;
				bCompExist = false;

			} else {
				elements = parseOrGet(sarg2);

				bOnlyCount = (elements.equals(ELEMENTS_ONE_EQUAL) || elements.equals(ELEMENTS_ONE_EQUAL_ONE));

				bCompExist = bOnlyCount ? false : CoreFactory.containsComp(elements);
			}
			String result;
			long nCount = 0;

			if (ValueIndex.contains(sarg1)) {
			  StoreDataModel.StoreCodeMap codeMap = dataModel.getCodeMap(sarg1);
			  
			  if (codeMap != null) {
				for (Map.Entry<String, Map<String, Map<String, String>>> keyrMapEntry : codeMap.entrySet()) {
				  Map<String, Map<String, String>> strMap = keyrMapEntry.getValue();
				  if (strMap != null) {

					if (bOnlyCount) {
						nCount += strMap.size();
					} else {
						for (Map.Entry<String, Map<String, String>> strMapEntry : strMap.entrySet()) {
                            Map<String, String> colMap = strMapEntry.getValue();
	                        if (colMap != null) {

                                result = bCompExist
                                        ? CalculateM2(elements, colMap, strMapEntry.getKey(), keyrMapEntry.getKey())
                                        : CalculateM(elements);

                                if (!zRemS(result).equals("0")) {
                                    nCount += 1;
                                }
                            }
						}
					}
				  }
				}
			  }
			} else if (bOnlyCount) {
				 nCount = MetaDAO.queryCountLdvFinDatalByBikAndDateAndCode(dataModel, sarg1);					
			} else {
                for (String[] row : MetaDAO.queryLdvFinDatalByBikAndDateAndCode(dataModel, sarg1)) {

					result = bCompExist ? CalculateM2(elements, var2Map(row[2]), row[0], row[1]) : CalculateM(elements);
					if (!zRemS(result).equals("0")) {
						nCount += 1;
					}
				}
			}

			return String.valueOf(nCount);

		} finally {
			CtrlDebug = pCtrlDebug;
		}

	}

	private String zMinus(String nmonth) {

		// A non-integer argument is taken as a data code, and its previous date is returned as
		// DDMMYYYY.
		if (!StringUtils.isInteger(nmonth)) {
			return zGetPrevDate(nmonth, true);
		}

		try {
			int monthsToSubtract = to_int(nmonth);

			String arg2;

			LocalDate date;
			if (monthsToSubtract == 0) {
				arg2 = zRemS(zGetVar("$DateForGetDate$"));
				if (!arg2.isEmpty()) {
					// An 8-character value is taken as DDMMYYYY and converted to the ISO form
					// LocalDate.parse expects.
					arg2 = (arg2.length() == 8) ? zD2ODBC(arg2) : arg2;

					date = LocalDate.parse(arg2);
				} else {
					date = LocalDate.parse(dataModel.getDtBase());
				}
			} else {
				// A negative count adds months. A day past the end of the target month is clamped,
				// so the 31st minus one month into a 30-day month gives the 30th.
				date = LocalDate.parse(dataModel.getDt()).minusMonths(monthsToSubtract);
			}

			return date.format(DATETIMEFORMATTER_ddMMyyyy);
		} catch (Exception e) {
			log.error("{}: {}", nmonth, StackTrace.getPrintStackTrace(e, this.getClass()));
		}

		// Any parse or format failure is logged and yields "".
		return "";
	}

	private String zGetPrevDate(String dcode, boolean ddmmyyyy) {
		String value = dataModel.getColumnValueBase("$prevdt$", "$prevdt$", "$empty$", dcode);
		if(value.isEmpty()) {
			// On a cache miss the date is read from the database with "1900-01-01" as the
			// fallback, and the result is cached even so.
			value = MetaDAO.getDateFromLdvFinDatalByCodeAndBdate(dcode, dataModel.getDtAsDate(), dataModel.getKdsInt(),
					"1900-01-01");
			dataModel.setColMapValueBase("$prevdt$", "$prevdt$", "$empty$", dcode, value);
		}
		
		switch (value.length()) {
		case 8:
			// DDMMYYYY
			if (ddmmyyyy)
				return value;
			return zD2ODBC(value);
		case 10:
			// YYYY-MM-DD
			if (ddmmyyyy) {
				char[] chars = value.toCharArray();
				// Reorders YYYY-MM-DD into DDMMYYYY by character positions.
				return new StringBuilder().append(chars, 8, 2).append(chars, 5, 2).append(chars, 0, 4).toString();
			}
			return value;
		default:
			log.error("zGetPrevDate: неизвестный формат даты '{}'", value);
		}

		// Any length other than 8 or 10 yields "$Error$".
		return "$Error$";
	}

	// sarg1 = Данные
	// sarg2 = Код
	private String zRetBuf(List<String> params) {
		String value = params.get(0);
		// Stores the value under the code in the thread variable buffer and passes it through
		// unchanged.
		tv.BufVarForRetBuf(params.get(1), value);
		return value;
	}

	// sarg1 = Данные
	// sarg2 = Код валидации
	private String zValid(List<String> params) {
		String value = null;
		try {
			String sarg1 = params.get(0);
			String sarg2 = params.get(1).toLowerCase();
			if (sarg2.equals("gosreg")) {
				value = Valid._gosreg(sarg1);

				// gosreg and isin return the message itself, or "" when there is none.
				return value == null ? "" : value;
			}
			if (sarg2.equals("isin")) {
				value = Valid._isin(sarg1);

				return value == null ? "" : value;
			}

			if (sarg2.equals("11")) {
				value = Valid._11(sarg1);
			} else if (sarg2.equals("4")) {
				value = Valid._4x(sarg1, true);
			} else if (sarg2.equals("44")) {
				value = Valid._4x(sarg1, false);
			} else if (sarg2.equals("9")) {
				value = Valid._9(sarg1, zLoadBufSvSpr(), new PsdFuncHelper(this));
			} else if (sarg2.equals("inn")) {
				// inn and innr return Valid's result directly, and the finally block appends
				// nothing because value is still null.
				return Valid._inn(sarg1, true);
			} else if (sarg2.equals("innr")) {
				return Valid._inn(sarg1, false);
			} else {
				log.warn("Неизвестный тип: '{}'", sarg2);
			}
		} finally {
			if (value != null) {
				// Any message from the other checks is appended to the accumulated error text.
				tv.ErrMessProc(tv.ErrMessProc() + value);
			}
		}

		// "1" means no message, including for an unknown type; "0" means a message was produced.
		return value == null ? "1" : "0";
	}

	private String zBigDig(String sarg1, String oper, String sarg2, String sprec, boolean nullIfError) {
		// A single empty operand counts as 0, and only both empty give "".
		if (sarg1.isEmpty() && sarg2.isEmpty())
			return "";

		BigDecimal a, b;

		sarg1 = sarg1.replace(',', '.');
		if (sarg1.isEmpty())
			sarg1 = "0";
		sarg2 = sarg2.replace(',', '.');

		if (sarg2.isEmpty())
			sarg2 = "0";

		try {
			a = new BigDecimal(sarg1);
		} catch (Exception e) {
			MakeMessage("Ошибка преобразования строки '" + sarg1 + "' в число, операция " + oper, "BigDig");
			return nullIfError ? null : "0";
		}

		try {
			b = new BigDecimal(sarg2);
		} catch (Exception e) {
			MakeMessage("Ошибка преобразования строки '" + sarg2 + "' в число, операция " + oper, "BigDig");
			return nullIfError ? null : "0";
		}

		// A multi-character operator becomes a tab character, which matches no code and ends in
		// the warning branch.
		char operator = (oper.length() == 1) ? oper.charAt(0) : (char) 9;

		int prec = to_int(sprec);

		BigDecimal res = null;

		if (operator == '1') {
			res = a.multiply(b);
		} else if (operator == '2') {
			// Division by zero gives 0. Otherwise the quotient is rounded HALF_UP to prec places.
			res = b.signum() == 0? BigDecimal.ZERO : a.divide(b, prec, RoundingMode.HALF_UP);
		} else if (operator == '3') {
			res = a.add(b);
		} else if (operator == '4') {
			res = a.subtract(b);
		}

		if (res != null) {
			if (operator != '2') {
				res = res.setScale(prec, RoundingMode.HALF_UP);
			}
			// Whole results lose trailing zeros. For example, 2.50 times 2 with prec 2 gives "5",
			// while 1/3 with prec 2 gives "0.33".
			if (res.remainder(BigDecimal.ONE).signum() == 0) {
				res = res.stripTrailingZeros();
			}
			sarg1 = res.toPlainString();
		} else {

			int compare = a.compareTo(b);

			if (operator == '5') {
				sarg1 = compare == 0 ? "1" : "0";
			} else if (operator == '6') {
				sarg1 = compare > 0 ? "1" : "0";
			} else if (operator == '7') {
				sarg1 = compare < 0 ? "1" : "0";
			} else if (operator == '8') {
				sarg1 = compare >= 0 ? "1" : "0";
			} else if (operator == '9') {
				sarg1 = compare <= 0 ? "1" : "0";
			} else {
				// For an unsupported operator, the first operand is returned with its comma turned
				// into a dot.
				log.warn("Неподдерживаемый оператор '{}'", oper);
			}
		}

		return sarg1;
	}

    /**
     * Formats a value as a quoted literal. One param quotes it as is. Two params pad the value
     * with leading zeros to the format's integer width and round it HALF_UP to the format's
     * fraction width. Example: "3.14159" with "000.00" gives '003.14'. Any other param count
     * yields ''.
     */
    private static String z_string(List<String> params) {
        switch (params.size()) {
            case 1:
                return "'" + (params.get(0)) + "'";
            case 2: {
                String value = params.get(0);
                String format = params.get(1);
                int scale = format.lastIndexOf('.');
                int leading;
                if (scale < 0 && value.indexOf('.') < 0) {
                    leading = format.length() - value.length();
                } else {
                    BigDecimal decimal;
                    try {
                        decimal = new BigDecimal(value);
                    } catch (NumberFormatException nfe) {
                        return value;
                    }
                    // Integer width is the position of the format's dot. It is the whole format
                    // length when there is no dot, and 1 when the format starts with the dot, so
                    // ".00" still keeps one integer digit: "0.5" gives '0.50'.
                    leading = scale == -1 ? format.length() :
                            scale == 0 ? 1 :
                                    scale;
                    scale = scale == -1 ? 0 :
                            format.length() - (scale + 1);
                    value = decimal.setScale(scale, RoundingMode.HALF_UP).toPlainString();
                    scale = value.lastIndexOf('.');
                    // Subtract the digits before the value's own dot, or its whole length if
                    // rounding left no dot.
                    leading -= scale >= 0 ? scale : value.length();
                }
                if (leading > 0) {
                    return "'" + "0".repeat(leading) + value + "'";
                } else {
                    return "'" + value + "'";
                }
            }
        }
        return "''";
    }

    private String zOpf(List<String> params) {
        EloBnk eloBnk = profile.getEloBnk(dataModel.getKds());
        // With no bank entry for the current code, the result is "0".
        return eloBnk != null ? eloBnk.getBnk_pzn().toString() : "0";
    }

    /**
     * sarg1 is the application code, and sarg2 selects the branches via getBikList. Returns "0" on
     * success and "1" on any error or mismatch.
     */
    private String zMakeSumm(List<String> params) {
        String sarg1 = params.get(0);
        String sarg2 = params.get(1);

        Object[] args = new Object[] {sarg1, dataModel.getDtAsDate()};

        List<Map<String, Object>> res = MetaDAO.executeCbcQuery(
                "select colcode, add_info, name, atype from ldv_fin_column where code= ? AND name!= '$empty$' and b_date=(select max(b_date) from ldv_fin_column d2 where d2.code=ldv_fin_column.code and d2.colcode=ldv_fin_column.colcode and b_date<=?) ORDER BY aorder"
                , args);
        if (res.isEmpty()) {
            MakeMessage("Невозможно получить набор колонок для приложения с кодом " + sarg1 + "!\nРасчет невозможен.", "MakeSumm");
            return "1";
        }
        Map<String, LdvBuffer> colArray = new HashMap<>(res.stream().map(row -> {
            Map<String, String> add_info = var2Map(row.get("add_info").toString(), true);
            String colcode = row.get("atype").toString();
            String noSumm = add_info.getOrDefault("NoSumm", "");
            // A column is kept when it is numeric or NoSumm=yes and not marked ExcludeField=yes,
            // or when it is S/M and NoSumm is not "no". toMap throws on duplicate ids.
            if (!(("yes".equals(noSumm) || "N".equals(colcode)) && !"yes".equals(add_info.get("ExcludeField")) ||
                    (!"no".equals(noSumm) && ("S".equals(colcode) || "M".equals(colcode))))) {
                return null;
            }
            LdvBuffer skb = new LdvBuffer();
            skb.sval = row.get("colcode").toString();
            skb.arrcode = row.get("name").toString();
            skb.colcode = colcode;
            skb.add_info = noSumm;
            return skb;
        }).filter(item -> item != null).collect(Collectors.toMap(LdvBuffer::getId, Function.identity())));
        // resArray accumulates across calls until zLoadSumm. Only the first call of a batch clears
        // it and, in CALCULATE mode, fixes the output file.
        if (!FffFlag) {
            FffFlag = true;
            resArray.clear();
            if (ctrlFlag == CtrlFlag.CALCULATE) {
                fileFffNum = Paths.get(getTempPath().getPath(), "reserv.txt").toString();
            }
        }
        List<EloBnk> bArray = getBikList(sarg2);
        if (bArray.size() == 0)
            return "1";

        StringBuilder bikIn = new StringBuilder(128);
        // Excluded BIKs are matched as "~bik~" tokens, so the variable must wrap each code in
        // tildes.
        String exKod = zRemS(zGetVar("$ExcludeBIK$"));

        for (EloBnk bikData : bArray) {
            if (!exKod.isEmpty()) {
                if (exKod.indexOf("~" + bikData.getBik() + "~") != -1)
                    continue;
            }
            if (bikIn.length() != 0) bikIn.append(',');
            bikIn.append(bikData.getBik());
        }
        // Every BIK was excluded.
        if (bikIn.length() == 0) {
            log.error("zMakeSumm: список биков для выборки пуст");
            return "1";
        }
        // The comma-joined BIK list is inlined before binding, so args still supplies exactly the
        // two placeholders (code, date) shared with the column query.
        res = MetaDAO.executeCbcQuery(
                "SELECT strcode, key_r, val, bik FROM ldv_fin_datal WHERE bik IN ( ?? ) AND code = ? AND date_ = ? ORDER BY strcode, key_r"
                        .replace("??", bikIn.toString()), args);

        // Missing branch data is an error only in CONTROL mode. Other modes continue and store
        // nothing.
        if (res.isEmpty() && ctrlFlag == CtrlFlag.CONTROL) {
            tv.dopErrStr(tv.dopErrStr() + ("\n   Нет данных по филиалам КО по приложению " + sarg1));
            return "1";
        }

        // The $attrib$2 path is registered only when the code's main path is new, so each code
        // adds it once.
        if (summCodeList.add(ValueIndex.createPath1(sarg1))) {
            summCodeList.add(ValueIndex.createPath2("$attrib$2", sarg1));
        }

        for (Map<String, Object> row : res) {
            String strcode = row.get("strcode").toString();
            String key_r = row.get("key_r").toString();
            String val = row.get("val").toString();
            String cBik = row.get("bik").toString();

            if (eXclude != null && eXclude.contains(strcode)) continue;

            for (LdvBuffer currBuffer : colArray.values()) {
                String tmp = f_ldv_get_add_info(val, currBuffer.sval);
                if (tmp.isEmpty()) continue;
                final LdvBuffer skb = new LdvBuffer();
                skb.add_info = "";
                // Key without the BIK, so the same cell from every branch lands on one entry and
                // is summed or compared there.
                String inDex = dataModel.getKds() + "." + dataModel.getDt() + "." + sarg1 + "." + strcode + "." + currBuffer.sval + "." + key_r;
                // S/M is checked before NoSumm, so these columns always compare: branches that
                // disagree turn the cell into $Error$.
                if (currBuffer.colcode.equals("S") || currBuffer.colcode.equals("M")) {
                    final LdvBuffer ldvBuffer = resArray.get(inDex);
                    String tmp2 = (ldvBuffer != null) ? ldvBuffer.sval : null;
                    if (tmp2 != null && !tmp2.isEmpty() && !tmp.equals(tmp2)) {
                        skb.sval = "$Error$";
                        skb.add_info = skb.add_info + "~coltype=S~;";
                    } else {
                        skb.sval = tmp;
                        skb.add_info = skb.add_info + "~coltype=S~;";
                    }
                } else if (currBuffer.add_info.equals("yes")) {
                    // Not summed: the last branch row read overwrites the value.
                    skb.sval = tmp;
                } else if (currBuffer.colcode.equals("N")) {
                    // суммирование чисел
                    final LdvBuffer ldvBuffer = resArray.get(inDex);
                    String tmp2 = (ldvBuffer != null) ? ldvBuffer.sval : "";
                    // Running total: the previous sum (empty on the first branch) plus this
                    // branch's value.
                    String result = zBigDig(tmp2, "3", tmp, "15", true);
                    if (result != null) {
                        skb.sval = zRoundStr(result);
                    } else {
                        MakeMessage("Ошибка суммирования. Организация: " + cBik + " Дата: " + dataModel.getDt() +
                                        " Приложение: " + sarg1 + " Строка:" + strcode + " Колонка:" + currBuffer.sval, "MakeSumm"
                        );
                    }
                    skb.add_info = skb.add_info + "~coltype=N~;";
                }
                skb.bik = dataModel.getKds();
                skb.dt = dataModel.getDt();
                skb.code = sarg1;
                skb.strcode = strcode;
                skb.colcode = currBuffer.sval;
                skb.key_r = key_r;
                skb.add_info = skb.add_info + "~colname=" + currBuffer.arrcode + "~;";
                resArray.put(inDex, skb);
            }
        }
        String ret = "0";
        if (ctrlFlag == CtrlFlag.CONTROL) {
            String flgZ = zRemS(zGetVar("$MakeSummFlag$"));
            // Comparison mode for numeric cells: 1 (default) equal, 2 entered >= calculated, 3
            // entered <= calculated. Any other value leaves res1 false, so every numeric cell is
            // reported.
            flgZ = flgZ.isEmpty() ? "1" : flgZ;
            zLoadBuf(sarg1);
            for (LdvBuffer skb : resArray.values()) {
                String tmp = dataModel.getColumnValue(skb.code, skb.strcode, skb.key_r, skb.colcode);
                boolean res1 = false;
                String delta = "";
                if (f_ldv_get_add_info(skb.add_info, "coltype").equals("N")) {
                    double vvla = to_double(tmp);
                    double vvlb = to_double(skb.sval);
                    // Absolute difference, with the sign stripped as text.
                    delta = zRoundStr(String.format(Locale.ENGLISH, "%f", vvla-vvlb)).replace("-", "");
                    if (flgZ.equals("1")) {
                        res1 = (vvla == vvlb);
                    } else if (flgZ.equals("2")) {
                        res1 = (vvla >= vvlb);
                    } else if (flgZ.equals("3")) {
                        res1 = (vvla <= vvlb);
                    }
                } else {
                    res1 = (tmp.equals(skb.sval));
                }
                if (!res1) {
                    String tmp2;
                    tmp2 = skb.key_r.equals("$empty$") ? "" : " Уточняющий код строки " + skb.key_r;
                    tv.dopErrStr(tv.dopErrStr() + "\n   Расчет суммы по своду: Приложение: " + skb.code +
                            " Cтрока: " + skb.strcode + " Колонка: " + skb.colcode + " (" + f_ldv_get_add_info(skb.add_info, "colname") + ") " + tmp2 +
                            " Введено: " + ((tmp.isEmpty()) ? "Пусто" : tmp) +
                            " Расчитано: " + skb.sval + ((delta.isEmpty() ? "" : " Расхождение: " + delta)));
                    ret = "1";
                }
            }

            // Second pass: entered cells in a summable column with no calculated counterpart. Mode
            // 2 skips this, as extra entered data still satisfies >=.
            StoreDataModel.StoreCodeMap bikMap = dataModel.getCodeMap(sarg1);
            if (bikMap != null) {
                for (Map.Entry<String, Map<String, Map<String, String>>> keyrMapEntry : bikMap.entrySet()) {
                    for (Map.Entry<String, Map<String, String>> strMapEntry : keyrMapEntry.getValue().entrySet()) {
                        if (eXclude != null && eXclude.contains(strMapEntry.getKey())) {
                            continue;
                        }
                        Map<String, String> colMap = strMapEntry.getValue();
                        for (String colcode : colMap.keySet()) {
                            final LdvBuffer ldvBuffer = colArray.get(colcode);
                            if (ldvBuffer == null) continue;

                            String inDex = dataModel.getKds() + "." + dataModel.getDt() + "." + sarg1 + "." + strMapEntry.getKey() + "." + colcode + "." + keyrMapEntry.getKey();
                            if (resArray.containsKey(inDex) || flgZ.equals("2")) continue;
                            String tmp2 = keyrMapEntry.getKey().equals("$empty$") ? "" : " Уточняющий код строки " + keyrMapEntry.getKey();
                            tv.dopErrStr(tv.dopErrStr() + "\n   Расчет суммы по своду: Приложение: " + sarg1 +
                                    " Cтрока: " + strMapEntry.getKey() + " Колонка: " + colcode + " (" + ldvBuffer.arrcode +
                                    ") " + tmp2 + " Отсуствует в данных по филиалам");
                            ret = "1";
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Flushes what zMakeSumm accumulated. Only CALCULATE and EXCEL use the results. Every mode
     * clears them and returns "0".
     */
    private String zLoadSumm() {
        ValueIndex.addAll(summCodeList);
        switch (ctrlFlag) {
            case CALCULATE:
                for (LdvBuffer ldvBuffer : resArray.values()) {
                    // One tab-separated record per cell, appended. The CRLF rides on the last
                    // field.
                    WriteAnyTxtFile(fileFffNum, String.join("\t",
                            dataModel.getKds(), dataModel.getDt(), ldvBuffer.code, ldvBuffer.strcode,
                            ldvBuffer.colcode, ldvBuffer.sval, ldvBuffer.key_r + "\r\n"),
                            true);
                }
                fileFffNum = null;
                // Only CALCULATE resets the batch flag. In other modes the next zMakeSumm keeps
                // the flag set but finds resArray already cleared below.
                FffFlag = false;
                // далее, как и для EXCEL, загрузка в буфер
            case EXCEL:
                for (LdvBuffer ldvBuffer : resArray.values()) {
                    LoadBuf(ldvBuffer);
                }
                break;
        }
        resArray.clear();
        return "0";
    }

    /**
     * Sums column sarg3 over BAL rows whose code starts with sarg1 and whose ApArea starts with
     * sarg2. An empty prefix matches every row.
     */
    private String zKwaziN(String sarg1, String sarg2, String sarg3) {
        Map<String, Map<String, String>> strMapSvSpr = zLoadBufSvSpr();
        if (!ValueIndex.contains("BAL")) {
            zLoadBuf("BAL");
        }
        Map<String, Map<String, String>> strMap = dataModel.getStrMap("BAL", "$empty$");
        if (strMap == null) return "0";

        double dtemp = 0.;
        for (Map.Entry<String, Map<String, String>> strMapEntry : strMap.entrySet()) {
            if (strMapEntry.getKey().startsWith(sarg1)) {
                String ap = dataModel.getColumnValue(strMapSvSpr, strMapEntry.getKey(), "ApArea");
                if (ap.startsWith(sarg2)) {
                    Map<String, String> colMap = strMapEntry.getValue();
                    dtemp += to_double(colMap.get(sarg3));
                }
            }
        }
        // Locale.ENGLISH keeps the dot as decimal separator.
        return zRoundStr(String.format(Locale.ENGLISH, "%f", dtemp));
    }

    /**
     * Note the order: sarg3 is the ApArea prefix and goes second to zKwaziN. Codes outside 4..15
     * give an empty column name.
     */
    private String zNAP_V(List<String> params, String sarg3) {
        String sarg1 = params.get(0);
        String sarg2 = params.get(1);
        String rr;
        if (sarg2.equals("4")) {
            rr = "I_SUM_R";
        } else if (sarg2.equals("5")) {
            rr = "I_SUM_V";
        } else if (sarg2.equals("6")) {
            rr = "I_SUMM";
        } else if (sarg2.equals("7")) {
            rr = "O_ACT_R";
        } else if (sarg2.equals("8")) {
            rr = "O_ACT_V";
        } else if (sarg2.equals("9")) {
            rr = "O_ACT";
        } else if (sarg2.equals("10")) {
            rr = "O_PAS_R";
        } else if (sarg2.equals("11")) {
            rr = "O_PAS_V";
        } else if (sarg2.equals("12")) {
            rr = "O_PAS";
        } else if (sarg2.equals("13")) {
            rr = "SUM_R";
        } else if (sarg2.equals("14")) {
            rr = "SUM_V";
        } else if (sarg2.equals("15")) {
            rr = "SUMM";
        } else {
            rr = "";
        }
        return zKwaziN(sarg1, sarg3, rr);
    }

    private String zNS_V(List<String> params) {
        String sarg1 = params.get(0);
        String sarg2 = params.get(1);
        String rr;
        if (sarg2.equals("4")) {
            rr = "I_SUM_R";
        } else if (sarg2.equals("5")) {
            rr = "I_SUM_V";
        } else if (sarg2.equals("6")) {
            rr = "I_SUMM";
        } else if (sarg2.equals("7")) {
            rr = "O_ACT_R";
        } else if (sarg2.equals("8")) {
            rr = "O_ACT_V";
        } else if (sarg2.equals("9")) {
            rr = "O_ACT";
        } else if (sarg2.equals("10")) {
            rr = "O_PAS_R";
        } else if (sarg2.equals("11")) {
            rr = "O_PAS_V";
        } else if (sarg2.equals("12")) {
            rr = "O_PAS";
        } else if (sarg2.equals("13")) {
            rr = "SUM_R";
        } else if (sarg2.equals("14")) {
            rr = "SUM_V";
        } else if (sarg2.equals("15")) {
            rr = "SUMM";
        } else {
            rr = "";
        }
        return zUniv("BAL", sarg1, rr);
    }

    private String zUnivP(List<String> params) {
        // 1900-01-01 means there is no previous date.
        String datePrev = zGetPrevDate(params.get(0), false);
        if (datePrev.equals("1900-01-01")) {
            return "0";
        }
        String dateOriginal = dataModel.getDt();
        // The date is switched only for the nested call. finally restores it even if zUniv throws.
        try {
            dataModel.setDt(datePrev);
            return zUniv(params);
        } finally {
            dataModel.setDt(dateOriginal);
        }
    }

    private String zUnisP(List<String> params) {
        String datePrev = zGetPrevDate(params.get(0), false);
        if (datePrev.equals("1900-01-01")) {
            return "";
        }
        String dateOriginal = dataModel.getDt();
        try {
            dataModel.setDt(datePrev);
            return zUnis(params.get(0), params.get(1), params.get(2));
        } finally {
            dataModel.setDt(dateOriginal);
        }
    }

    private String zGetStrParm(List<String> params) {
        String sarg1 = params.get(0);
        String sarg2 = params.get(1);
        String sarg3 = params.get(2).toLowerCase();

        // The constant table for sarg1 is loaded once. Later calls read it from the data model.
        if (ValueIndex.add("$Const$", sarg1)) {
            for (Map<String, Object> row : MetaDAO.queryLdvFinString(dataModel, sarg1, dataModel.getDtBaseAsDate())) {
                String strcode = (String) row.get("STRCODE");
                Map<String, String> colMap = dataModel.setColMapValue(dataModel.getKds(), dataModel.getDtBase(),
                        "$Const$." + sarg1, strcode, "$empty$", "$strcode$", strcode);
                colMap.put("$name$", row.get("NAME").toString());
                colMap.put("$arrcode$", nvl(row.get("ARRCODE")));
                colMap.put("$add_info$", nvl(row.get("ADD_INFO")));
                colMap.put("$refr$", nvl(row.get("REFR")));
                colMap.put("$aorder$", row.get("AORDER").toString());
            }
        }
        String ret = "";
        // Built-in fields are read directly. Any other name is looked up as a key inside
        // $add_info$.
        if (Arrays.asList("$strcode$", "$name$", "$arrcode$", "$add_info$", "$refr$", "$aorder$").contains(sarg3)) {
            ret = dataModel.getColumnValueBase("$Const$." + sarg1, sarg2, "$empty$", sarg3);
        } else {
            ret = dataModel.getColumnValueBase("$Const$." + sarg1, sarg2, "$empty$", "$add_info$");
            ret = f_ldv_get_add_info(ret, sarg3);
        }
        return ret;
    }

    private void setErrMessProc(String message) {
        tv.ErrMessProc(tv.ErrMessProc() + "\n\t" + message);
    }

    /**
     * Only mode "1" is handled. The condition picks param 2 (true) or 3. A non-empty result is
     * recorded as an error message and yields "1".
     */
    private String zAC(List<String> params) {
        if (params.get(0).equals("1")) {
            String sarg2 = params.get(1);
            // A "{...}" argument is parsed and evaluated. A metadata name is evaluated from
            // storage. Anything else is taken literally.
            if (sarg2.startsWith("{")) {
                sarg2 = zRemS(CalculateM(parse(sarg2)));
            } else if (isMetadata(sarg2)) {
                sarg2 = zRemS(CalculateM(storageElements.get(sarg2)));
            }
            String ret = sarg2.equals("1") ? params.get(2) : params.get(3);
            if (ret.startsWith("{")) {
                ret = zRemS(CalculateM(parse(ret)));
            } else if (isMetadata(ret)) {
                ret = zRemS(CalculateM(storageElements.get(ret)));
            }
            if (!ret.isEmpty()) {
                setErrMessProc(ret);
                return "1";
            }
        }
        return "0";
    }

    /**
     * Трансформация формы оцборов в текстовое представление
     * @param fileName   - полное имя исходного файла для трансформации
     * @param type       - тип файла в зависимости от формата данных XML, KLIKO, PSD ...
     * @param writeToFile - признак записи результатов трансформации в json файл
     * @return           - результат записи json или пустая строка
     */
    public String TransForm(String fileName, TransFormType type, boolean writeToFile) throws Exception {
        String outputName = fileName + ".json";

        // A fresh store is made on every call, so parts from an earlier transformation are not
        // reused.
        storeIntermediate = new SavePart(writeToFile, getTempPath());

        switch (type) {

            case XML:
            case KLIKO:

                String add_info = MetaDAO.getInfoFromPosttype(dataModel, code);
                if (add_info.isEmpty()) {
                    log.error("TransForm: add_info пустое для {}", code);
                    return "";
                }

                String loadFunc = f_ldv_get_add_info(add_info, type == TransFormType.XML ? "Load" : "КЛИКО.Load");
                if (loadFunc.isEmpty()) {
                    log.error("TransForm: Неопределено имя группы загрузки данных для {}", code);
                    return "";
                }

                if(type == TransFormType.XML) {
                    // The date question needs a user, so daemon mode skips it. KLIKO files are
                    // never date-checked.
                    if(!daemon) {
                        if(Thread.currentThread().isInterrupted())
                            throw new CancelByUserException();

                        checkReportDate(fileName);
                    }

                    if(Thread.currentThread().isInterrupted())
                        throw new CancelByUserException();

                    validateSchemaXSD(fileName, daemon);
                }

                // The load group reads the file path from this variable, so it must be set before
                // the group is calculated.
                zSetVar("$ExFilePath$", fileName);
                calcResultExtended("GetCalcGroup(" + loadFunc + ")");

                // The file is closed here only when the add-info value "xmlOpen" is not "no".
                if (type == TransFormType.XML && !f_ldv_get_add_info(add_info, "xmlOpen").equals("no"))
                    c_func(CoreFunc.XMLFILECLOSE);
                // Paired with the pop after the switch. Both are guarded by the same debug check.
                if (log.isDebugEnabled())
                    MemoryUsage.push();
                outCodeMap = dataModel.getOutCodeMap();
                break;

            case PSD:
                if (log.isDebugEnabled())
                    MemoryUsage.push();
                outCodeMap = new HashMap<>();
                try (   InputStream inputStream = new FileInputStream(fileName);
                        Reader inputStreamReader = new InputStreamReader(inputStream, SysUtils.csWindows1251);
                        BufferedReader reader = new BufferedReader(inputStreamReader))
                {
                    long nRow = 0;
                    // Counts down once per malformed line. The eleventh malformed line stops
                    // reading and leaves nErr at -1, which is how the message below reports that
                    // the load was cut short after the first 10 errors.
                    long nErr = 10; // первые N ошибок
                    StringBuilder sb = new StringBuilder(256);

                    String line;
                    while((line = reader.readLine()) != null) {
                        nRow++;

                        // String.split drops trailing empty fields, so a line whose last column is
                        // empty yields fewer than 7 parts and counts as malformed.
                        String[] arr = line.split("\t");
                        if(arr.length == 7) {
                            // Column 2 selects the code map, column 6 the inner key, column 3 the
                            // row and column 4 the column. Column 5 is the value.
                            StoreDataModel.StoreCodeMap codeMap = outCodeMap.get(arr[2]);
                            if (codeMap == null)
                                outCodeMap.put(arr[2], codeMap = new StoreDataModel.StoreCodeMap());

                            Map<String, Map<String, String>> strMap = (Map) codeMap.get(arr[6]);
                            if (strMap == null)
                                codeMap.put(arr[6], strMap = new HashMap<>());

                            Map<String, String> colMap = strMap.get(arr[3]);

                            // Blank or whitespace-only values are skipped, and their row map is
                            // not created. A repeated row and column pair keeps the last value
                            // read.
                            String value = arr[5].trim();
                            if (value.length() > 0) {
                                if (colMap == null)
                                    strMap.put(arr[3], colMap = new HashMap<>());

                                colMap.put(arr[4], value);
                            }
                        } else
                        if(nErr-- == 0) {
                            break;
                        } else {
                            if(sb.length() == 0) {
                                sb.append("Требуется 7 столбцов, разделённых символом табуляции:\r\n");
                            } else
                                sb.append(";\r\n");

                            sb.append("cтрока ").append(nRow).append(" столбцов ").append(arr.length);
                        }
                    }

                    // Well-formed lines are still collected, but any malformed line fails the
                    // whole load here.
                    if(sb.length() != 0) {
                        if(nErr == -1)
                            sb.append(".\r\nЗагрузка прервана после обнаружения первых ").append(10).append(" ошибок");

                        throw new IllegalArgumentException(sb.toString());
                    }
                }
                break;


            case UNEDIFACT:
                if (log.isDebugEnabled())
                    MemoryUsage.push();
                outCodeMap = UNEdifact.parse(dataModel.getKds(), dataModel.getDt(), fileName);
                break;

            default:
                throw new IllegalArgumentException("Неизвестный тип файла: " + type.toString());
        }

        if (log.isDebugEnabled())
            MemoryUsage.pop("outCodeMap");

        // With writeToFile, intermediate parts (if any were stored) are saved together with the
        // map. Otherwise the map alone goes to JSON. Without writeToFile nothing is written and ""
        // is returned.
        return writeToFile ? storeIntermediate.size() > 0
                ? storeIntermediate.save(outputName, outCodeMap)
                : putMap2Json(outputName, outCodeMap)
                : "";
    }

    /**
     * Трансформация формы оцборов в текстовое представление
     * @param fileName   - полное имя исходного файла для трансформации
     * @param code       - код POSTTYPE
     * @param type       - тип файла в зависимости от формата данных XML, KLIKO, PSD ...
     * @param writeToFile - признак записи результатов трансформации в json файл
     * @return           - результат записи json или пустая строка
     */
    public String TransForm(String fileName, String code, TransFormType type, boolean writeToFile) throws Exception {
        // Sets the posttype and related state before the shared overload uses it.
        init_params(code);
        return TransForm(fileName, type, writeToFile);
    }

    /**
     * T1 is the question, T2 the accept label, T3 the cancel label. The caller binds them to "OK"
     * and "CANCEL".
     */
    public static Triple<String, String, String>  getQueryTextForCheckDateByUpLoad(String date, String reportDate) {
        return new Triple<>(
                "Выбранная отчетная дата " + date + " не соответствует отчетной дате в загружаемом файле " + reportDate, // текст вопроса, например (проверка отчётной даты)
                "Загрузить",
                "Отменить"
        );
    }

    /**
     *    Проверка совпадения отчётной даты в файле с выбранной
     */
    private void checkReportDate(String fileName) throws Exception {

        String reportDate = nvl(XMLHelper.getReportDate(fileName));
        // The date field must already be set. Any answer other than "OK" cancels the load.
        if(!date.equals(reportDate)) {
            log.info("checkReportDate: date={}", reportDate);

            Triple<String, String, String> query = getQueryTextForCheckDateByUpLoad(date, reportDate);

            String result = this.zMessageBox(MessageBox.Status.WARNING, MessageBox.Status.WARNING.getName(),
                    query.getT1(), new String[]{ "OK", query.getT2(),
                                                 "CANCEL", query.getT3() });
            if(!"OK".equals(result)) {
                log.warn("checkReportDate: загрузка прервана пользователем");
                throw new CancelByUserException();
            }
        }
    }

    private class IgnoreException extends Exception { }

    /**
     * Ends in one of three ways: it passes, it throws, or it continues without the schema result.
     * An IgnoreException from the helper means continue quietly, and the helper's text is kept in
     * validateXsd.
     */
    private void validateSchemaXSD(String fileName, boolean daemon) throws Exception {
        OperationTime ot = OperationTime.now();
        try {
            String xmlnsRequired = null;
            String fileNameXSD = null;

            log.info("validateSchemaXSD.begin");

            try {
                xmlnsRequired = this.getXmlNsFromMeta(code);
                log.info("validateSchemaXSD.xmlns(required): {}", xmlnsRequired);

                fileNameXSD = XMLHelper.getXsdFileNameFromXmlNs(xmlnsRequired);
            } catch (Exception e) {
                validateSchemaXSD_MessageBox(e);
            }

            // Null when the namespace lookup failed and the helper returned without throwing. In
            // that case validation is skipped. When it is set, xmlnsRequired is also set, because
            // getXmlNsFromMeta either returns a value or throws.
            if(fileNameXSD != null) {
                String xmlnsDefined = null;

                try {
                    xmlnsDefined = XMLHelper.getXmlNsFromXml(fileName);
                } catch (Exception e) {
                    // ignore
                } finally {
                    // An unreadable namespace becomes "", which never matches and is reported as
                    // undefined.
                    if(xmlnsDefined == null)
                        xmlnsDefined = "";
                }

                log.info("validateSchemaXSD.xmlns(defined) : {}", xmlnsDefined);

                try {
                    if(!xmlnsRequired.equals(xmlnsDefined)) {
                        throw new Exception(
                                String.format("Неправильно указана xsd схема для выбранного отчётного периода!\n" +
                                                "Актуальная схема '%s'\n" +
                                                "схема в отчёте %s.\n" +
                                                "Возможно, загружаемая форма не соответствует выбранной",
                                        xmlnsRequired, xmlnsDefined.isEmpty() ? "не определена" : "'" + xmlnsDefined + "'")
                        );
                    }

                    log.info("validateSchemaXSD.xsd: {}", fileNameXSD);

                    validateXsd = XMLHelper.validateSchemaXSD(XMLHelper.getPathNameXSD(fileNameXSD),
                            fileName, xmlnsRequired, MetaDAO.getOkud(code), getTempPath(), xsdValidateError, xmlFile);

                    if (Thread.currentThread().isInterrupted())
                        throw new CancelByUserException();

                    if (!validateXsd.isEmpty())
                        throw new Exception(validateXsd);

                    // The finally block still logs the elapsed time.
                    return; // успешная загрузка
                } catch (CancelByUserException cancelByUserException) {
                    throw cancelByUserException;
                } catch (Exception e) {
                    validateSchemaXSD_MessageBox(e);
                }

            }

            // Reached only after the helper showed a message and returned.
            log.warn("validateSchemaXSD.query: загрузка продолжена без учёта результата контроля по схеме");

        } catch (CancelByUserException cancelByUserException) {
            log.warn("validateSchemaXSD.query: загрузка прервана пользователем");
            throw cancelByUserException;
        } catch (IgnoreException ignore) {
            log.warn("validateSchemaXSD.query: игнорирование ошибки проверки по xsd");
            return;
        } finally {
            log.info("validateSchemaXSD.finally: время обработки='{}'", ot);
        }
    }

    /**
     * Throws in every case except interactive mode without the ignore flag. A null message is
     * replaced by the stack trace text, so that case always fails the load.
     */
    private void validateSchemaXSD_MessageBox(Exception e) throws Exception {
        if(e.getMessage() == null) {
            throw new Exception(StackTrace.getPrintStackTrace(e, getClass()));
        } else
        if(this.ignoreXsdError) {
            this.validateXsd = e.getMessage();
            throw new IgnoreException();
        } else
        if (this.daemon) {
            throw e;
        } else
            zMessageBoxXSD(e.getMessage(), validateXsd != null ? validateXsd.startsWith("{") : false);
    }

    private String getXmlNsFromMeta(String code) throws Exception {
        // xmlns берётся из формулы контроля в LDV_LOGCTRL_DATA, где он задан в виде [urn:cbr-ru:...]

        String add_info = MetaDAO.getInfoFromPosttype(dataModel, code);
        // The "Make" value must be "group,number". A non-numeric number makes Integer.valueOf
        // throw.
        String[] sub = f_ldv_get_add_info(add_info, "Make").split(",");
        if (sub.length == 2) {
            ResultSet resultSet = null;
            try {
                // Built once per process and shared by all instances. The text depends only on the
                // database type, so a concurrent first build produces the same string.
                if(getXmlNsFromMetaSql == null) {
                    StringBuilder sb = new StringBuilder()
                            .append("select FORM from LDV_LOGCTRL_DATA LLD")
                            .append(" where CCODE=?");

                    if (Config.getDbType().equals(DbType.POSTGRES)) {
                        sb.append(" and FORM like '%[urn:cbr-ru:%'");
                    }

                    // For each CCODE and SCODE this takes the latest version dated on or before
                    // the report date.
                    sb.append(" and B_DATE=(select max(B_DATE) from LDV_LOGCTRL_DATA where CCODE=LLD.CCODE and SCODE=LLD.SCODE and B_DATE<=?)")
                            .append(" and DEACTIVATE!=1")
                            .append(" order by ");

                    switch (Config.getDbType()) {
                        case POSTGRES:
                        case H2:
                            // Rows whose CALCULATE equals the group number sort first under
                            // "desc", then the newest B_DATE, then SCODE.
                            sb.append("CALCULATE=?");
                            break;
                        case ORACLE:
                            sb.append("DECODE(CALCULATE, ?, 1, 0)");
                            break;
                        case MSSQL:
                            sb.append("case CALCULATE when ? then 1 else 0 end");
                            break;
                        default:
                            throw new Exception("Синтаксис БД неопределён");
                    }

                    getXmlNsFromMetaSql = sb.append(" desc, B_DATE desc, SCODE").toString();
                }

                resultSet = MetaDAO.freeQueryR(getXmlNsFromMetaSql, sub[0], dataModel.getDtAsDate(), Integer.valueOf(sub[1]));

                // The first row containing the marker decides. Rows without it are skipped, but a
                // marker with no closing bracket fails at once. For example, "a [urn:cbr-ru:x:1]
                // b" yields "urn:cbr-ru:x:1".
                while (resultSet.next()) {
                    String formula = resultSet.getString(1);
                    int beginIndex = formula.indexOf("[urn:cbr-ru:");
                    if (beginIndex != -1) {
                        int endIndex = formula.indexOf(']', beginIndex + "[urn:cbr-ru:".length());
                        if(endIndex != -1)
                            return formula.substring(beginIndex + 1, endIndex);
                        else throw new Exception("Неподдерживаемое описание атрибута xmlns: " + formula.substring(beginIndex, Math.min(beginIndex + 30, formula.length())));
                    }
                }

                throw new Exception("Отсутствует информация об XSD схеме");
            } finally {
                MetaDAO.Close(resultSet);
            }
        }

        throw new Exception("Отсутствует группа выгрузки XML");
    }

    private static String zGetVersion(String sarg1) {
        // $client$ | $meta$ | $plugin$
        sarg1 = sarg1.toLowerCase();
        if (sarg1.equals("$client$")) return "7.3";
        if (sarg1.equals("$meta$")) return Config.getMetaVersion();
        if (sarg1.equals("$plugin$")) return Config.getPluginVersion();
        if (sarg1.equals("?")) return "$client$|$meta$|$plugin$";
        return "";
    }

    private String zStopProcess(String value) {
        GradusStop = to_int(value);
        return "";
    }

    public String MakeXML(boolean writeControlProtocol){
        String add_info = MetaDAO.getInfoFromPosttype(dataModel, code);
        String loadFunc = f_ldv_get_add_info(add_info, "Make");

        String[] sub = loadFunc.split(",");
        // Nothing is built unless "Make" has exactly two comma-separated parts.
        if (sub.length == 2) {

            if (CtrlDebug) jdebug.parameter(code, this.jdebugFilter);

            try (HighPriorityThread highPriorityThread = new HighPriorityThread()) {
                this.writeControlProtocol = writeControlProtocol;
                // The bank code and date variables are loaded before the group runs, because the
                // group reads them.
                zLoadBufFic("$bik$");
                zSetVar("[$bik$," + dataModel.getKds() + ",c]", dataModel.getKds());
                zLoadBufFic("$dt$");
                zSetVar("[$dt$," + dataModel.getDt() + ",c]", dataModel.getDt());
                zGetCalcGr(sub[0], sub[1], false);
            }
            // Read after the high-priority scope is closed.
            return zGetVar("$XMLOutFile$"); // возвращет заданное имя файла
        }
        return "";
    }

    public String MakeXML(String code, boolean writeControlProtocol){
        init_params(code);
        return MakeXML(writeControlProtocol);
    }

    public String MakeXML(String code){
        init_params(code);
        return MakeXML(this.writeControlProtocol);
    }

    public String getRoute(String fileNameLDVBODY) {
        // Computed once and cached. Later calls ignore the file name argument.
        if (this.route == null) {
            zSetVar("$XMLOutFile$", fileNameLDVBODY);
            // Cleared so that a stop flag left by an earlier calculation does not affect the route
            // group.
            GradusStop = 0;
            zGetCalcGr("$Route", "10", true);
            this.route = zGetVar("$Ret");
        }
        return this.route;
    }

    public String Print(){
        String printCode = getAddInfoExcel(this.code, dataModel.getDt());
        if(CtrlDebug) jdebug.parameter(printCode, this.jdebugFilter);

        try (HighPriorityThread highPriorityThread = new HighPriorityThread()) {
            zGetCalcGr(printCode, "1", false);
            return getXlsFilePath(); // возвращет заданное имя файла
        } finally {
            // Runs even if printing fails.
            this.closeJDebug();
        }
    }

    public String Print(String code){
        init_params(code);
        return Print();
    }

    private String zIsEmpty(List<String> params){
        String sarg1, sarg2, sarg3, sarg4;
        switch (params.size()) {
            case 3:
            case 4:
                sarg1 = params.get(0);
                sarg2 = params.get(1);
                sarg3 = params.get(2);
                // With three parameters the fourth defaults to "$empty$". Any other count uses
                // empty strings for all four.
                sarg4 = params.size() == 3 ? "$empty$" : params.get(3);
                break;
            default:
                sarg1 = sarg2 = sarg3 = sarg4 = "";
        }

        String p = zRemS(zUnisK(sarg1, sarg2, sarg3, sarg4));
        //  '1' if isempty(val) else '0'
        if (p.isEmpty()) return "1";
        return "0";
    }

  /**
   * Команды в виде лямбда выражения. Используется в основном для файловой системы. В случае неудачи команда делает 10 попыток.
   */
  @FunctionalInterface
  private interface FileOperationCommand
  {
    /**
     * Выполнение файловой операции
     * @throws IOException данные исключения будут обработаны внутри вызываемых функций
     */
    void execute() throws IOException;
  }

  // проверка, допустимы ли значения списка (разделитель по умолчанию ",")
  private String zCheckValueFormat(List<String> params)
  {
    String check_values = params.get(1);
    if (check_values.isEmpty())
      return "";
    String dlm = params.get(2);
    if (dlm.isEmpty())
      dlm = ",";
    String code = params.get(0);
    Map<String, Map<String, String>> strMap = dataModel.getStrMap(dataModel.getKdsBase(), dataModel.getDtBase(), code, "$empty$");
    if (strMap == null)
      return "Неизвестное приложение " + code;

    // The whole dlm string is the delimiter here, not just its first character. split drops
    // trailing empty strings, so "a,b," gives no empty value while ",a" does.
    String[] values = check_values.split(Pattern.quote(dlm));
    // With a single value no duplicate check is needed, so no set is made.
    Set<String> dublicate = values.length > 1 ? new HashSet<>() : null;
    for (String value : values)
    {
      if (value.isEmpty())
        return "Встречается пустое значение";
      if (value.charAt(0) == ' ')
        return "Список начинается с недопустимого символа";
      if (value.charAt(value.length() - 1) == ' ')
        return "Список заканчивается недопустимым символом";
      if (!strMap.containsKey(value))
        return "Недопустимое значение " + value;
      if((dublicate != null) && !dublicate.add(value))
          return "Значение " + value + " встречается более одного раза";
    }

    return "";
  }

  // spr:zStr2appl
  private String zStr2appl(List<String> params)
  {
    String in_mas_comp = params.get(0);;
    String arg4 = params.get(1);
    if (in_mas_comp.isEmpty() || arg4.isEmpty())
      return "0";

    String arg3 = params.get(2);
    if (arg3.isEmpty())
      arg3 = "ms";
    String arg2 = params.get(3);
    String dlm = params.get(4);
    Integer k, index;
    // index counts every position, empty ones too, so keys keep their original places. k counts
    // only written values: "a,,b" with arg2 = "0" writes keys "0" and "2" and returns "2".
    index = k = 0;
    // нужен признак массив значений или списков: 1 или список значений
    boolean isValueArray = arg2.isEmpty() ? true : arg2.equals("1");
    // Only the first character of dlm is used as the delimiter.
    String quote = Pattern.quote(dlm.isEmpty() ? "," : Character.toString(dlm.charAt(0)));
    for (String value : in_mas_comp.split(quote))
    {
      if (!value.isEmpty())
      {
        dataModel.setColMapValueBase(arg4, isValueArray ? value : index.toString(),
          "$empty$", arg3, value);
        k++;
      }
      index++;
    }
    // вернуть количество записанных значений
    return k.toString();
  }

  private String zArrayCompare(List<String> params)
  {
    String mas_src = params.get(0);
    String mas_comp = params.get(1);
    if (mas_src.isEmpty() && mas_comp.isEmpty())
      return "";

    // разделитель
    String in_delim = params.get(4);
    // An empty parameter means ",". "1" means no delimiter, so each character is its own element
    // and the result is joined without a separator. Otherwise only the first character is used.
    in_delim = in_delim.isEmpty() ? "," : in_delim.equals("1") ? "" : in_delim.substring(0, 1);
    // разделитель экранируется через Pattern.quote()
    String quote = Pattern.quote(in_delim);
    // Only "s" or "S" gives exact comparison. Otherwise the TreeSet ignores case and the result
    // comes out sorted.
    boolean compareCaseSensitive = params.get(3).compareToIgnoreCase("s") == 0;
    Set<String> v_mas_src = compareCaseSensitive ? new HashSet<String>() :
                            new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    Collections.addAll(v_mas_src, mas_src.split(quote));
    Set<String> v_mas_comp = compareCaseSensitive ? new HashSet<String>() :
                            new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    Collections.addAll(v_mas_comp, mas_comp.split(quote));

    // Blank elements are dropped only when there is a delimiter. With an empty delimiter there are
    // none to drop.
    if (!in_delim.isEmpty())
    {
      v_mas_src.remove("");
      v_mas_comp.remove("");
    }
    String type = params.get(2);
    // тип сравнения: i - пересечение, s - симметрическая разность, u - объединение, иначе разность
    v_mas_src = arrayCompare(v_mas_src, v_mas_comp,
                             type.length() == 1 ? Character.toLowerCase(type.charAt(0)) : 'd');
    return v_mas_src.size() == 0 ? "" : String.join(in_delim, v_mas_src);
  }

  /**
   * Сравнить два множества.
   * @param setA первое множество
   * @param setB второе множество
   * @param type тип сравнения. i (Intersection) - Пересечение; u (Union) - Объединение; s (Symmetric difference) - Симметрическая разность; иначе - Разность B - A
   * @return результирующее множество
   */
  private static Set<String> arrayCompare(Set<String> setA, Set<String> setB, char type)
  {
    switch(type)
    {
      case 'u': setA.addAll(setB); break;
      case 'i': setA.retainAll(setB); break; // пересечение
      // tmp uses the same comparator as setA, so the common part is found case-insensitively when
      // setA is.
      case 's': Set<String> tmp = setA instanceof TreeSet ?
                                  new TreeSet<>(String.CASE_INSENSITIVE_ORDER) : new HashSet<>();
                tmp.addAll(setA);
                tmp.retainAll(setB); // если значение одновременно есть в обоих массивах убрать его
                setA.addAll(setB);
                setA.removeAll(tmp);
                break;
      // Returns setB, not setA, and setB is changed in place.
      default: setB.removeAll(setA); return setB; // разность B - A
    }

    return setA;
  }

  // rmfunc:zCopyFile
  private static String zCopyFile(List<String> params)
  {
    String sarg2 = SysUtils.getCrossPlatformFileName(params.get(1));
    // An empty target returns "", the same result as a successful copy.
    if (sarg2.isEmpty())
      return "";

    String sarg1 = SysUtils.getCrossPlatformFileName(params.get(0));

    Path src = Paths.get(sarg1).toAbsolutePath();
    // The target is the file's own name inside directory sarg2. Without REPLACE_EXISTING an
    // existing file gives a message instead of being overwritten.
    Path dest = Paths.get(sarg2, src.getFileName().toString());
    if (!(Files.exists(src.getParent()) && Files.exists(dest.getParent())))
      return "Системе не удается найти указанный путь";

    try
    {
      Files.copy(src, dest);
    }
    catch (UnsupportedOperationException e)
    {
      return "Неподдерживаемый параметр копирования";
    }
    catch (FileAlreadyExistsException e)
    {
      return "Такой файл уже существует";
    }
    catch (DirectoryNotEmptyException e)
    {
      return "Указан параметр REPLACE_EXISTING, но файл не может быть заменен, поскольку он является непустым каталогом";
    }
    catch (IOException e)
    {
      return "Не удается скопировать файл: " + e.getLocalizedMessage();
    }
    catch (SecurityException e)
    {
      return "Нет доступа к файлу";
    }
    return "";
  }

  /**
   * Runs a file command up to 10 times. The pause before the next try grows as count * 100 ms (0,
   * 100, …, 900 ms, 4.5 s in all), and the last pause also comes after the tenth failure. Returns
   * "1" on success and "0" after ten failures.
   */
  private String zFileOperation(FileOperationCommand command)
  {
    IOException exception = null;
    long count = 0;

    // если не пошло, повторяемся до 10 раз с увеличивающейся паузой
    while (true)
    {
      try
      {
        command.execute();
      } catch (IOException e)
      {
        exception = e;
        SysUtils.sleep(count * NUMBER_ATTEMPTS_TIMEOUT_MULTIPLIER);

        if (++count < 10)
          continue;
      }

      // A non-null exception alone does not mean failure: an earlier try may have failed before a
      // later one succeeded. Only count == 10 marks a final failure.
      if ((exception != null) && (count == 10))
      {
        log.error(StackTrace.getPrintStackTraceUpLevelOne(exception, this.getClass()));
        // Control characters are stripped so the stored message stays on one line.
        zSetVar("$RMFOriginMess$", exception.getMessage().replaceAll("\\p{Cntrl}", ""));
        return "0";
      }

      return "1";
    }
  }

  // переименование (перемещение) файла с заменой существующего
  private String zRenameFile(List<String> params)
  {
    // Both paths are made absolute, so a relative and an absolute spelling of the same path
    // compare equal.
    Path src = Paths.get(SysUtils.getCrossPlatformFileName(params.get(0))).toAbsolutePath();
    Path dest = Paths.get(SysUtils.getCrossPlatformFileName(params.get(1))).toAbsolutePath();

    // тот же путь - переименовывать нечего
    if (src.equals(dest))
        return "1";

    return zFileOperation(new FileOperationCommand()
    { @Override public void execute() throws IOException {
      Files.move(src, dest, StandardCopyOption.REPLACE_EXISTING);
    } });
  }

  // rmfunc:zGetFileInfo
  private static String zGetFileInfo(List<String> params) {
    String sarg1 = SysUtils.getCrossPlatformFileName(params.get(0));
    String sarg2 = params.get(1).toLowerCase();

    // Adding 1 turns "no separator" (-1) into 0, so a bare name is its own file name and $dir$
    // gives "".
    int iFileNameStartPosition = sarg1.lastIndexOf(File.separator) + 1;
    String fileName = sarg1.substring(iFileNameStartPosition);
    // получаем название файла без пути
    if (sarg2.equals("$filename$"))
      return fileName;
    // расширение файла
    if (sarg2.equals("$ext$"))
    {
      // The extension keeps its dot: "a.tar.gz" gives ".gz", and $fname$ gives "a.tar".
      int index = fileName.lastIndexOf(".");
      return index < 0 ? "" : fileName.substring(index);
    }
    // название файла без расширения
    if (sarg2.equals("$fname$"))
    {
      int index = fileName.lastIndexOf(".");
      return index < 0 ? fileName : fileName.substring(0, index);
    }
    // путь к файлу
    if (sarg2.equals("$dir$"))
      return iFileNameStartPosition < 0 ? "" : sarg1.substring(0, iFileNameStartPosition);
    try
    {
      if (sarg2.equals("$type$")) // тип файла
        return FileType.get(sarg1, true);
      if (sarg2.equals("$type2$")) // тип файла, второй вариант определения
        return FileType.get(sarg1, false);
      if (sarg2.equals("$lastmodified$")) // время последнего изменения в файловой системе
      {
        FileTime ft = Files.readAttributes(Paths.get(sarg1), BasicFileAttributes.class).lastModifiedTime();
        // Local time uses day-first order. The UTC variants below use "uuuu-MM-dd".
        return DateTimeFormatter.ofPattern("dd-MM-uuuu HH:mm:ss").withZone(ZoneId.systemDefault()).format(ft.toInstant());
      }
      if (sarg2.equals("$create$")) // время создания в файловой системе
      {
        FileTime ft = Files.readAttributes(Paths.get(sarg1), BasicFileAttributes.class).creationTime();
        return DateTimeFormatter.ofPattern("dd-MM-uuuu HH:mm:ss").withZone(ZoneId.systemDefault()).format(ft.toInstant());
      }
      if (sarg2.equals("$unclastmodified$")) // время последнего изменения в файловой системе в UTC
      {
        FileTime ft = Files.readAttributes(Paths.get(sarg1), BasicFileAttributes.class).lastModifiedTime();
        return DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC).format(ft.toInstant());
      }
      if (sarg2.equals("$unccreate$")) // время создания в файловой системе в UTC
      {
        FileTime ft = Files.readAttributes(Paths.get(sarg1), BasicFileAttributes.class).creationTime();
        return DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC).format(ft.toInstant());
      }
      if (sarg2.equals("$size$")) // размер файла
        return String.valueOf(Files.readAttributes(Paths.get(sarg1), BasicFileAttributes.class).size());
      if (sarg2.equals("$exist$")) // сейчас есть такой файл
        return new File(sarg1).exists() ? "1" : "0";
    }
    catch (IOException e)
    {
      log.error("zGetFileInfo." + params.toString() + ": " + e.getMessage());
      return "";
    }
    // sarg2 is already lowercased, hence equalsIgnoreCase. The suffix "free" gives unallocated
    // space, "total" gives total space, and anything else gives usable space.
    if ((sarg2.length() >= 14) && sarg2.substring(0, 14).equalsIgnoreCase("$GetDiskSpace$"))
      try
      {
        Path src = Paths.get(sarg1);
        if (sarg2.substring(14).equalsIgnoreCase("Free"))
          return String.valueOf(Files.getFileStore(src).getUnallocatedSpace());
        if (sarg2.substring(14).equalsIgnoreCase("Total"))
          return String.valueOf(Files.getFileStore(src).getTotalSpace());
        return String.valueOf(Files.getFileStore(src).getUsableSpace());
      }
      catch (IOException e) {
        log.error("zGetFileInfo." + params.toString() + ": " + e.getMessage());
        return "-1";
      }
    if (sarg2.equals("$attribfile$"))
      try
      {
        Path src = Paths.get(sarg1);
        DosFileAttributes attr;
        attr = Files.readAttributes(src, DosFileAttributes.class);

        // Строка флагов атрибутов: [0] - архивный, [2] - каталог, [4] - скрытый,
        // [7] - только чтение, [10] - системный; остальные позиции всегда 0
        StringBuilder str_attr = new StringBuilder("");
        // Example: an archived, read-only file gives "100000010000".
        str_attr.append(attr.isArchive() ? "1" : "0");
        str_attr.append("0");
        str_attr.append(attr.isDirectory() ? "1" : "0");
        str_attr.append("0");
        str_attr.append(attr.isHidden() ? "1" : "0");
        str_attr.append("0");
        str_attr.append("0");
        str_attr.append(attr.isReadOnly() ? "1" : "0");
        str_attr.append("0");
        str_attr.append("0");
        str_attr.append(attr.isSystem() ? "1" : "0");
        str_attr.append("0");
        return str_attr.toString();
      }
      catch (IOException e)
      {
        log.error("zGetFileInfo." + params.toString() + ": " + e.getMessage());
        return "";
      }
    // An unknown option returns the path itself.
    return sarg1; // не обрабатываем
  }

  // параметры - коды приложений; $SaveToBase$ в первом параметре пропускается
  private String zSaveAppl(List<String> pars)
  {
    for (int index = 0; index < pars.size(); index++)
    {
      String code = pars.get(index);
      // "$SaveToBase$" is skipped only at position 0. Anywhere else it is treated as an
      // application code.
      if (index != 0 || !code.equals("$SaveToBase$"))
      {
        // Old rows of the application and its attributes are deleted before the current data is
        // written again.
        MetaDAO.delFromDatal(code, "$empty$", dataModel.getKdsInt(), dataModel.getDtAsDate());
        MetaDAO.delFromDatal("$attrib$2", code, dataModel.getKdsInt(), dataModel.getDtAsDate());

        StoreDataModel.StoreCodeMap codeMap = dataModel.getCodeMap(code);
        if (codeMap != null)
        {
          for (Map.Entry<String, Map<String, Map<String, String>>> keyrMapEntry : codeMap.entrySet())
          {
            Map<String, Map<String, String>> strMap = keyrMapEntry.getValue();
            if (strMap != null)
            {
              for (Map.Entry<String, Map<String, String>> strMapEntry : strMap.entrySet())
              {
                Map<String, String> colMap = strMapEntry.getValue();
                if (colMap != null)
                {
                  StringBuilder val = new StringBuilder();
                  for (Map.Entry<String, String> colMapEntry : colMap.entrySet())
                    val.append('~').append(colMapEntry.getKey())
                       .append('=').append(colMapEntry.getValue()).append("~;");

                  if (val.length() != 0)
                    MetaDAO.ins2Datal(code, keyrMapEntry.getKey(), strMapEntry.getKey(), val.toString(),
                                      dataModel.getKdsInt(), dataModel.getDtAsDate());
                }
              }
            }
          }
        }
      }
    }
    return "0";
  }

  private String zGetUserInfo(String sarg1)
  {
    final String name = sarg1;
    sarg1 = sarg1.toLowerCase();
    // данные операционной системы
    if (sarg1.equals("$os$"))
      return "'" + (Config.isWindows() ? "Windows" : "Linux") + "'";

    if (sarg1.equals("$pathseparator$"))
      return "'" + File.separator + "'";

    if (sarg1.equals("$daemon$"))
      return "'" + (daemon ? '1' : '0') + "'";

    // текущий сегмент
    if (sarg1.equals("$key_r$"))
      return "'" + zGetVar("$current$segment") + "'";

    if (sarg1.equals("$menupath$"))
    {
      if (daemon)
      {
        log.error("zGetUserInfo: {}", sarg1);
        // In daemon mode the menu path is not available, so processing of the form stops.
        throw new StopException("Для данной формы потоковая обработка невозможна");
      }
      else
        return "'" + menuPath + "'";
    }

    if (sarg1.equals("$fulltime$"))
      return "'" + LocalDateTime.now().format(SysUtils.dtfDATETIME_FORMATTER) + "'";

    if (sarg1.equals("$fullsystime$"))
      return "'" + OffsetDateTime.now(ZoneOffset.UTC).format(SysUtils.dtfDATETIME_FORMATTER) + "'";

    // ZoneOffset.compareTo orders offsets in descending order, so the sign is reversed. At +03:00
    // this gives "-180" minutes.
    if (sarg1.equals("$timezone$"))
      return "'" + Integer.toString(OffsetDateTime.now().getOffset().compareTo(ZoneOffset.UTC) / 60) + "'";

    if (sarg1.equals("$dbtype$"))
      return "'" + Config.getDbType() + "'";

    if (sarg1.equals("$dbtypensi$"))
      return "'" + Config.getDbTypeNsi() + "'";

    // The key is matched in lower case, but the variable is looked up by the name as given:
    // "$env$PATH" reads "PATH".
    if (sarg1.startsWith("$env$"))
    {
      String value = System.getenv(name.substring(5));
      if (value != null)
        return "'" + value + "'";
    }
    else if (sarg1.startsWith("$exec") || sarg1.equals("$usernote$"))
    {
      User user = profile.getUser();

      if (user != null)
      {
        if (sarg1.equals("$exec$"))
          return "'" + user.getName() + "'";

        if (sarg1.equals("$exec$fam"))
        {
          String fio = user.getName();
          int pos = fio.indexOf(' ');
          // The text before the first space. A name that starts with a space is returned whole.
          return "'" + (pos > 0 ? fio.substring(0, pos) : fio) + "'";
        }

        if (sarg1.equals("$execmail$"))
          return "'" + user.getEmail() + "'";

        if (sarg1.equals("$exectlf$"))
          return "'" + user.getPhone() + "'";

        if (sarg1.equals("$execpost$"))
          return "'" + (user.getPost().isEmpty() ? "Исполнитель" : user.getPost()) + "'";

        if (sarg1.equals("$usernote$"))
          return "'" + user.getDescription() + "'";

        log.warn("GetUserInfo: неизвестный параметр: '{}'", sarg1);
      }
      else
        log.error("GetUserInfo: отсутствует информация о пользователе");
    }

    // Unknown keys, unset variables and a missing user give "" with no quotes. Every other result
    // is wrapped in single quotes.
    return "";
  }

  // статус контроля формы по списку ошибок
  private String zGetCtrlStatus()
  {
    FormStatus formStatus = FormStatus.GREEN;

    List<String> ErrStrA = tlErrStrA.get();
    for (int i = 0; i < ErrStrA.size(); i++)
    {
      // A "!" anywhere makes the status RED at once. An empty list stays GREEN.
      if (ErrStrA.get(i).contains("!"))
        return FormStatus.RED.toString();

      if (ErrStrA.get(i).contains("?"))
        formStatus = FormStatus.YELLOW;
    }

    // Жёлтый оставляем жёлтым, а в остальных случаях возвращаем зелёный
    return formStatus.toString();
  }

    private static final Pattern SQL_DATE_PATTERN = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

    // вывод накопленных ошибок между заголовком и итоговой строкой
    private String zShowError(List<String> args) {
        // An empty error list with a fourth argument of -1 still leaves stop at -1, so the method
        // returns before anything is written.
        String header = args.get(0);
        String footer = args.get(1);
        List<String> errors = tlErrStrA.get();
        int stop;
        if (args.size() == 4) {
            stop = to_int(args.get(3));
            if (stop > errors.size()) {
                stop = errors.size();
            }
        } else {
            stop = errors.size();
        }
        if (stop == 0) {
            stop = errors.size();
        }
        if (stop == -1) {
            return "";
        }
        // "~r~n" must be replaced before "~r"; in the other order the pair would turn into a line
        // separator followed by a stray "~n".
        header = header.replace("~r~n", System.lineSeparator());
        header = header.replace("~r", System.lineSeparator());
        footer = footer.replace("~r~n", System.lineSeparator());
        footer = footer.replace("~r", System.lineSeparator());
        // The header is always written, but the errors and the footer are written only when
        // TxtFileFlag is non-empty.
        doTxtFunc(CoreFunc.TXTMAKEROW, header);
        FormStatus status = FormStatus.GREEN;
        if (!TxtFileFlag.isEmpty()) {
            for (int i = 0; i < stop; i++) {
                // Once RED is set it is never lowered: "!" in any error gives RED, and "?" gives
                // YELLOW only while the status is still GREEN.
                if (status != FormStatus.RED) {
                    if (errors.get(i).contains("!")) {
                        status = FormStatus.RED;
                    }
                    if (status != FormStatus.RED && status != FormStatus.YELLOW && errors.get(i).contains("?")) {
                        status = FormStatus.YELLOW;
                    }
                }
                doTxtFunc(CoreFunc.TXTMAKEROW, errors.get(i));
            }
            doTxtFunc(CoreFunc.TXTMAKEROW, footer);
        }
        return "";
    }

    private String zLoadBufS(List<String> args) {
        return zLoadBuf(args.get(0), args.get(1), false);
    }

    private String zIsFieldTable(List<String> args) {
        return MetaDAO.isFieldTable(args.get(0), args.get(2), args.get(1).equals("$internal$"));
    }

    // загрузка курсов на дату формы: C - валюты, H - cur_seld, M - металлы
    private String zLoadRate(String type) {
        java.sql.Date rateDate = dataModel.getDtAsDate();
        String target;
        String query;
        switch (type) {
            case "C":
                target = "curcours";
                query = "select iso_dig, iso_lat3, dat, scale, curse, name_rush, pr_ecu from curd where dat=?";
                break;
            case "H":
                target = "cur_seld";
                query = "select CURRENCY, ID, DAT, CURSE_RUB, CURSE_USD, CUR_IN_RUB, CUR_IN_USD, ORDR_NUMB, ORDR_DAT from CUR_SELD where dat=?";
                break;
            case "M":
                target = "metcours";
                query = "select kod, dat, quote_buy, quote_sell, name_rus from metd where dat=?";
                break;
            default:
                log.error("zLoadRate: неизвестный аргумент: '{}'", type);
                return "0";
        }
        MetaDAO.queryNSI(query, new MetaDAO.ConsumerStrcodeColMap() {
            @Override
            public void accept(String strcode, Map<String, String> colMap) {
                MainLogic.this.dataModel.setColMap(target, strcode, "$empty$", colMap);
            }
        }, rateDate);
        createPath(target);
        return "";
    }

    // курс валюты или металла: 1 - масштаб, 2 - курс, иначе курс за единицу
    private String zGetRate(List<String> args) {
        String cur = args.get(0);
        String mode = args.get(1);
        // Codes are wrapped in "~" on both sides so only whole codes match, and "A2" does not
        // match "~A20~". Listed codes are metals: their scale is always 1 and their price is
        // quote_buy from metcours.
        final String tFlag = "~A20~A30~A33~A76~A90~A91~A92~A98~A99~A31~A34~B98~";
        String scale;
        String course;
        if (tFlag.contains("~" + cur + "~")) {
            scale = "1";
            course = dataModel.getColumnValue("metcours", cur, "$empty$", "quote_buy");
        } else {
            scale = dataModel.getColumnValue("curcours", cur, "$empty$", "scale");
            course = dataModel.getColumnValue("curcours", cur, "$empty$", "curse");
        }
        // Mode "1" returns the scale and mode "2" the raw rate; any other mode divides the rate by
        // the scale, e.g. curse 7550 with scale 100 gives 75.5.
        if (mode.equals("1")) {
            return scale;
        }
        if (mode.equals("2")) {
            return course;
        }
        return zRoundStr(zBigDig(course, "2", scale, "15", false));
    }

    private String zAddCounter(List<String> args) {
        String sum = args.get(1);
        String name = args.get(0);
        String current = zRemS(zGetVar(name));
        if (current.length() > 0) {
            sum = zRoundStr(zBigDig(sum, "3", current, "4", false));
        }
        zSetVar(name, sum);
        return sum;
    }

    private String zAddCounterLocal(List<String> args) {
        String sum = args.get(1);
        String name = args.get(0);
        String current = zRemS(zGetVarLocal(name));
        if (current.length() > 0) {
            sum = c_expr(current, sum, CoreOperator.PLUS);
        }
        zSetVarLocal(name, sum);
        return sum;
    }

    private String zDelFile(String fileName) {
        Path target = Paths.get(SysUtils.getCrossPlatformFileName(fileName));
        return zFileOperation(() -> Files.delete(target));
    }

    private String zMessageBox(List<String> args) {
        // для процесса демона сообщения недоступны
        if (!daemon) {
            String title = args.get(1);
            if (!title.isEmpty()) {
                // A title wrapped in "~" splits into lines, so "~a~b~" gives {"a","b"} because
                // split drops the trailing empty part. "~~" gives no lines and returns "0". Any
                // other title shows as one line, with "~" turned into spaces.
                String[] lines = title.startsWith("~") && title.endsWith("~") ? title.substring(1).split("~") : new String[]{title.replace('~', ' ')};
                if (lines.length != 0) {
                    // With two arguments, a single line is shown as INFO and always returns "1".
                    // Several lines return the pressed button only if it is an integer, otherwise
                    // "0".
                    if (args.size() == 2) {
                        if (lines.length == 1) {
                            zMessageBox(MessageBox.Status.INFO, args.get(0), lines[0], null);
                            return "1";
                        } else {
                            String result = zMessageBox(args.get(0), lines, null);
                            try {
                                Integer.parseInt(result); // принимаем лишь число, в качестве кнопки
                                return result;
                            } catch (NumberFormatException ex) {
                                return "0";
                            }
                        }
                    } else {
                        try {
                            String bArgs = args.get(3); // может быть пустым
                            String[] buttons = bArgs.isEmpty() ? null : bArgs.split(",");
                            // The status name is upper-cased before valueOf, and an unknown name
                            // gives the error text instead of an exception. An empty fourth
                            // argument passes null buttons.
                            return lines.length == 1
                                    ? zMessageBox(MessageBox.Status.valueOf(args.get(2).toUpperCase()), args.get(0), lines[0], buttons)
                                    : zMessageBox(args.get(0), lines, buttons);
                        } catch (IllegalArgumentException ex) {
                            return "Ошибка: Неизвестный статус '" + args.get(2) + "'";
                        }
                    }
                }
            }
            return "0";
        } else {
            log.error("zMessageBox: сообщения недоступны для процесса демона: {}", args);
            // A daemon process cannot show dialogs, so the whole processing is stopped rather than
            // continued with a default answer.
            throw new StopException("Для данной формы потоковая обработка невозможна");
        }
    }

    // сервис запроса сообщения
    private String zMessageBox(MessageBox.Status status, String title, String str, String[] buttons) {
        return MessageBox.query(asyncProcessReport, clientId, getUserName(), code, date, bik, status, title, str, buttons);
    }

    private String zMessageBox(String title, String[] messages, String[] buttons) {
        return MessageBox.query(asyncProcessReport, clientId, getUserName(), code, date, bik, title, messages, buttons);
    }

    /**
     * Запрос сообщения пользователю с признаком xsd
     * @param str текст сообщения
     * @param xsd признак xsd
     */
    private void zMessageBoxXSD(String str, boolean xsd) {
        MessageBox.query_xsd(asyncProcessReport, clientId, getUserName(), code, date, bik, str, xsd);
    }

    /**
     * Расчёт формы по правилам контроля; результат сохраняется в JSON-файл
     */
    public String Calc() throws IOException {
        if (CtrlDebug) {
            jdebug.parameter(code, jdebugFilter);
        }

        ctrlFlag = CtrlFlag.CALCULATE;

        String sForm = getAddInfoControl(code, dataModel.getDt());
        if (sForm.isEmpty()) {
            tlErrStrA.add("Форма не содержит правил контроля!");
        } else {
            zGetCalcGr(sForm, "", false);
        }
        return putMap2Json(new File(getTempPath(), "calc_" + UUID.randomUUID().toString() + ".json").getPath(), dataModel.getOutCodeMap());
    }

    public String Calc(String frm) throws IOException {
        init_params(frm);
        return Calc();
    }

    private String zDivs(List<String> args) {
        String arg1 = args.get(0);
        String arg2 = args.get(1);
        String result = args.get(3);
        // Both arguments empty returns the fourth argument. If only one is empty, BigDecimal
        // throws and the result is "0".
        if (arg1.isEmpty() && arg2.isEmpty())
            return result;
        try {
            BigDecimal v1 = new BigDecimal(arg1);
            BigDecimal v2 = new BigDecimal(arg2);
            // x/0 with non-zero x returns the fourth argument, and 0/0 returns "0". Only when the
            // divisor is non-zero does the division run, with the third argument passed to
            // zBigDig.
            if (v2.signum() == 0) {
                if (v1.signum() != 0)
                    return result; // x/0 - четвёртый аргумент
                else
                    return "0"; // 0/0 - ноль
            }
        } catch (NumberFormatException ex) {
            return "0"; // чтобы строки - не делились
        }
        return zBigDig(arg1, "2", arg2, args.get(2), false);
    }

    private void zMaxMin(List<Element> elements, Map<String, String> cMap, String val_elem, String key, String keyr, Pair<Double, String> d, boolean isM) {
        // If the row has no val_elem column, its value counts as 0.
        double dOne = 0;

        for(Map.Entry<String, String> eachers: cMap.entrySet()) {
            if(eachers.getKey().equals(val_elem)) {
                dOne = to_double(eachers.getValue());
                break;
            }
        }

        // A row is a candidate only when the condition does not evaluate to "0". Because of <= and
        // >=, on equal values the row met later wins.
        if(!zRemS(CalculateM2(elements,cMap,key,keyr)).equals("0")) {
            if (isM) {
                if (dOne <= d.getT1()) {
                    d.setT1(dOne);
                    d.setT2(key);
                }
            } else {
                if (dOne >= d.getT1()) {
                    d.setT1(dOne);
                    d.setT2(key);
                }
            }
            CalcFlag = 1;
        }
    }

    private String zMaxMin(List<String> args, int type) {
        String arg1 = args.get(0);
        String val_elem = args.get(1);
        // Type 1 looks for the minimum, starting from Double.MAX_VALUE; any other type looks for
        // the maximum, starting from -Double.MAX_VALUE. The key of the found row is returned, or
        // "" if no row passed the condition.
        boolean isM = type == 1;
        List<Element> elements = parseOrGet(args.get(2));

        boolean pCtrlDebug = CtrlDebug;
        // Debug output is switched off for the many per-row evaluations and restored in finally,
        // even if an evaluation throws.
        CtrlDebug = false;
        try {
                Pair<Double, String> d = new Pair<>(isM ? Double.MAX_VALUE : -Double.MAX_VALUE, "");
                if (ValueIndex.contains(arg1)) { // есть в кэше

                    Map<String, Map<String, Map<String, String>>> mapCodeMap = dataModel.getCodeMap(arg1);
                    if (mapCodeMap == null) return "";
                    for (Map.Entry<String, Map<String, Map<String, String>>> keyrEachers : mapCodeMap.entrySet()) {
                        for (Map.Entry<String, Map<String, String>> keyEachers : keyrEachers.getValue().entrySet()) {
                            zMaxMin(elements, keyEachers.getValue(), val_elem, keyEachers.getKey(), keyrEachers.getKey(), d, isM);
                        }
                    }
        
                } else { // в БД
                    // Each row gives the row key, the keyr and the serialized column map, in the
                    // same order as the cached branch passes them.
                    for (String[] row : MetaDAO.queryLdvFinDatalByBikAndDateAndCode(dataModel, arg1)) {
                        zMaxMin(elements, var2Map(row[2]), val_elem, row[0], row[1], d, isM);
                    }
                }
        
                return d.getT2();
        } finally {
            CtrlDebug = pCtrlDebug;
        }
    }

    // $ListName$ | Код Поля | Код строки | Код столбца
    private String zGetListElement(List<String> args) {
        if (args.size() == 4) {
            // The table name is the list name joined to the field code with "_". Column codes are
            // lower-cased before lookup.
            return dataModel.getColumnValue(args.get(0) + "_" + args.get(1), args.get(2), "$empty$", args.get(3).toLowerCase());
        }
        return "'$error$'";
    }

    // контроль другой формы с восстановлением дат и КДС текущей
    private String zGetControl(String cbase) {
            // zGetCtrlGr can change the dates and KDS of dataModel, so the current ones are saved
            // here and set back after the nested control.
            String tmp_dt = dataModel.getDt();
            String tmp_dt_base = dataModel.getDtBase();
            String tmp_kds =dataModel.getKds();
            String tmp_kds_base = dataModel.getKdsBase();
            zGetCtrlGr(cbase, "0", true);
        dataModel.setDt(tmp_dt);
        dataModel.setDtBase(tmp_dt_base);
            dataModel.setKds(tmp_kds);
        dataModel.setKdsBase(tmp_kds_base);
        return "1";
    }

    static String putMap2Json(String name_file, Object out) throws IOException {
        // try-with-resources closes the JsonWriter and the UTF-8 writer, so the file is complete
        // before its path is returned.
        try (OutputStreamWriter outSw = getFileWriterUTF8(name_file, false); JsonWriter outJw = new JsonWriter(outSw)) {
            new Gson().toJson(out, out.getClass(), outJw);
        }
        return name_file;
    }

    public String CalcGr(String frm) throws IOException {
        if (CtrlDebug) {
            jdebug.parameter(frm, jdebugFilter);
        }

        StrCode(parse(frm), null);
        return putMap2Json(new File(getTempPath(), "calc_" + UUID.randomUUID().toString() + ".json").getPath(), dataModel.getOutCodeMap());
    }

    /**
     * Вычисление дерева элементов в режиме расчёта
     * @param elements дерево элементов
     * @param cMap значения столбцов
     * @return строковое значение
     */
    public String StrCode(List<Element> elements, Map<String, String> cMap) {
        ctrlFlag = CtrlFlag.CALCULATE;
        return zRemS(CalculateM(elements, cMap));
    }

    // добавить или заменить значение переменной
    public void setVar(String cCode, String value) {
        zSetVar(cCode, value);
    }

    public String getVar(String cCode) {
        return zGetVar(cCode);
    }

    private String zLoadDir(List<String> args) {
        String cDir = args.get(0);
        if (!cDir.isEmpty()) {
            String cBase = args.get(1);
            createPath(cBase);

            // Any non-empty $Recursion$ value turns on recursion. The result is always "1", even
            // when LoadDir fails.
            LoadDir(cDir, cBase, zGetVar("$IdDir$"), !zGetVar("$Recursion$").isEmpty());
        } else {
            log.warn("zLoadDir: передан пустой каталог '{}'", args);
        }
        return "1";
    }

    // загрузка списка файлов каталога в dataModel
    private boolean LoadDir(String _dir, String cBase, String id, boolean recoursion) {
        File dir = new File(SysUtils.getCrossPlatformFileName(_dir));
        // A path that exists but is not a directory returns true with nothing loaded.
        if (!dir.exists()) {
            log.error("LoadDir: отсутствует каталог: '{}'", dir.getPath());
            return false; // Директория не существует
        } else if (dir.isDirectory()) {
            File[] files_dir = dir.listFiles();
            if (files_dir == null) {
                log.error("LoadDir: невозможно прочитать содержимое каталога: '{}'", dir.getPath());
                return false;
            }
                for(File fl:files_dir) {
                    if (fl.isDirectory()) {
                        if (recoursion) {
                            // The first subdirectory that fails stops the whole load, and files
                            // read before it stay in dataModel.
                            if(!LoadDir(fl.getPath(),cBase,id,recoursion)) {
                                return false;
                            }
                        }
                    } else {
                        // The full path is the row key, so loading the same file twice overwrites
                        // its row instead of adding a new one.
                        String sCodeKey = fl.getPath();
                        Map<String, String> cMap;
                        cMap = dataModel.getColMap(cBase, sCodeKey, "$empty$", true);
                        cMap.put("filename", sCodeKey);
                        cMap.put("purefilename", fl.getName());
                        // dirname is the directory that directly holds the file, not the starting
                        // directory.
                        cMap.put("dirname", dir.getPath());
                        if (!id.isEmpty()) // определена ли переменная?
                            cMap.put("$IdDir$", id);
                    }
                }
        }

        return true;
    }

    // количество записей: 1 - BAL, 2 - RASH, 3 - F102
    private String zNSCount(String _why) {
        if (_why.equals("1"))
            return zNCount("BAL", null);
        else if (_why.equals("2"))
            return zNCount("RASH", null);
        else if (_why.equals("3"))
            return zNCount("F102", null);
        return "0";
    }

    private String zWorkDay(List<String> args) {
        String arg1 = args.get(0);
        // Only 8-character (DDMMYYYY) or 10-character (DD.MM.YYYY) dates are accepted; any other
        // length returns "0".
        switch (arg1.length()) {
        case 8:
        case 10:
            String arg2 = args.get(1);
            switch (arg2.length()) {
            case 8:
            case 10:
                    arg1 = convertDateToGMT(arg1);
                    arg2 = convertDateToGMT(arg2);
                    // The pattern check runs after conversion and before the values are formatted
                    // into the SQL text, so only YYYY-MM-DD strings reach the query.
                    if (!SQL_DATE_PATTERN.matcher(arg1).matches() || !SQL_DATE_PATTERN.matcher(arg2).matches()) {
                        log.error("zWorkDay: неверный формат даты: {}", args);
                        return "0";
                    }
                    List<Map<String, Object>> recs = MetaDAO.queryMapListNSI(String.format("select count(*) as cnt from hd_list where day_dat>={d '%s'} and day_dat<={d '%s'} and day_type='W'", arg1, arg2));
                    // Both bounds are inclusive and only day_type 'W' is counted. An empty result
                    // gives "99999".
                    return recs == null || recs.size() == 0 ? "99999" : recs.get(0).get("cnt").toString();
            }
        }
        return "0";
    }

    /**
     * Преобразовать дату в формат YYYY-MM-DD
     * @param dateSqlStr дата в формате DDMMYYYY или DD.MM.YYYY
     * @return дата в формате YYYY-MM-DD
     */
    private static String convertDateToGMT(String dateSqlStr) {
        // The separators in the 10-character form are not checked here; the pattern check in
        // zWorkDay rejects bad results.
        if (dateSqlStr.length() == 8)
            return dateSqlStr.substring(4, 8) + '-' + dateSqlStr.substring(2, 4) + '-' + dateSqlStr.substring(0, 2);
        return dateSqlStr.substring(6, 10) + '-' + dateSqlStr.substring(3, 5) + '-' + dateSqlStr.substring(0, 2);
    }

    private String zClearGrid(String sGrid) {
        // currentStep starts at 1 and grows with every call, so each clearing gets its own row key
        // and none is overwritten.
        dataModel.setColMapValue("$$", "cleargrid", String.valueOf(currentStep++), "1", sGrid);
        return "";
    }

    private static String zStrNormOKTMO(List<String> args) {
        String str = args.get(0);
        // Empty input is returned as is, before the algorithm code is checked.
        if (str.isEmpty()) return str;
        String alg = args.get(1);
        if (alg.equals("1")) {
            str = str.replace("Муниципальный", "").replace("ЗАТО", "").replace("Городской","");
            final StringBuilder sb = new StringBuilder(str.length());
            // Algorithm 1 splits only on space, comma, period and semicolon, so a token can still
            // hold other punctuation. Such characters become spaces after the uppercase check of
            // the first character.
            StringTokenizer st = new StringTokenizer(str, " ,.;");
            while (st.hasMoreTokens()) {
                String any = st.nextToken();
                if (Character.isUpperCase(any.codePointAt(0))) { // берём только слова с заглавной буквы
                    // Both yo letters become capital Ie, so spelling with or without them gives
                    // the same result.
                    any = any.replace('\u0451', '\u0415').replace('\u0401', '\u0415');
                    any = any.replaceAll("[^\u0430-\u044f\u0410-\u042f0-9]"," ");
                    if (sb.length() != 0)
                        sb.append(' ');
                    sb.append(CLEAR_PATTERN.matcher(any).replaceAll(" ").trim());
                }
            }
            return sb.toString();
        } else if (alg.equals("2")) {
            final StringBuilder sb = new StringBuilder(str.length());
            // Algorithm 2 first turns every character other than Cyrillic letters and digits into
            // a space, then splits. Each part of a compound word is therefore checked for a
            // capital letter on its own.
            final String strNew = str.replaceAll("[^\u0430-\u044f\u0410-\u042f\u0451\u04010-9]"," ");
            StringTokenizer st = new StringTokenizer(strNew, " ");
            while (st.hasMoreTokens()) {
                String any = st.nextToken();
                if (Character.isUpperCase(any.codePointAt(0))) {
                    // берём только слова с заглавной буквы
                    any = any.replace('\u0451', '\u0415').replace('\u0401', '\u0415');
                    if (sb.length() != 0)
                        sb.append(' ');
                    sb.append(CLEAR_PATTERN.matcher(any).replaceAll(" ").trim());
                }
            }
            return sb.toString();
        }

        log.error("zStrNormOKTMO: неподдерживаемый алгоритм {}", alg);
        return "$Error$";
    }

    private String zFor(List<String> args) {
        List<Element> elements = parseOrGet(args.get(0));

        // The "index" column is set up only when the elements refer to it; otherwise they are
        // evaluated with a null column map.
        Map<String,String> mapExt_orig = CoreFactory.containsComp(elements, "index") ? new HashMap<>() : null;


        // Both bounds are inclusive and must be integers, otherwise valueOf throws. A start above
        // the end runs nothing.
        int to = Integer.valueOf(args.get(2));
        for (int i = Integer.valueOf(args.get(1)); i <= to; ++i) {
            if (mapExt_orig != null)
                mapExt_orig.put("index", String.valueOf(i));
            CalculateM(elements, mapExt_orig);
        }
        return "";
    }

    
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
        Set<String> dbTypeSet = DbType.getValidDatabases().values().stream().map(mapper -> DbType.getDbType(mapper).toString()).collect(Collectors.toSet());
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

}
