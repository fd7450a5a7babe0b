package ru.ixravik.delta.core;

import java.io.File;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import lombok.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.async.api.AsyncProcessReport;
import ru.ixravik.delta.base.HighPriorityThread;
import ru.ixravik.delta.base.MemoryUsage;
import ru.ixravik.delta.core.data.CtrlFlag;
import ru.ixravik.delta.core.data.LdvBuffer;
import ru.ixravik.delta.core.engine.CoreFactory;
import ru.ixravik.delta.core.engine.CoreFunc;
import ru.ixravik.delta.core.engine.Element;
import ru.ixravik.delta.core.services.EloBnk;
import ru.ixravik.delta.core.services.FileInfoPage;
import ru.ixravik.delta.core.services.ProfileComponent;
import ru.ixravik.delta.core.services.SupplierFormStatus;
import ru.ixravik.delta.core.services.__GM__;
import ru.ixravik.delta.core.utils.StringUtils;
import ru.ixravik.delta.core.xml.XsdParser;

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
  public __GM__ __gm__;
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

}
