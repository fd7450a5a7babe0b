/*
 * Imports one report from a text file whose lines are split on commas by Commons CSV, with segment
 * marker lines whose fields are tab-separated inside the first CSV field. importFromCSV first
 * scans only the header line, a BEGIN_REPORT segment of seven tab fields. It checks the form code
 * and reporting date there and takes the charset name. importDataFromCSV then re-reads the same
 * bytes in that charset and walks BEGIN_FORM/END_FORM blocks, building a nested map of section
 * code, keyr, row code, column code and value, plus per-column type errors. When asked, the data
 * map is passed to FormSaveService; getRepDateFromCSV repeats the header checks and returns only
 * the date.
 */
package ru.ixravik.delta.psd.db.service;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.NoResultException;
import javax.persistence.PersistenceException;
import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.TransformerException;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

import ru.ixravik.delta.common.config.ConfigProperties;
import ru.ixravik.delta.common.utulity.DateUtil;
import ru.ixravik.delta.core.services.CoreService;
import ru.ixravik.delta.core.services.MessageBoxService;
import ru.ixravik.delta.core.services.StrCode;
import ru.ixravik.delta.psd.db.dto.EloReq;
import ru.ixravik.delta.psd.db.dto.FormReq;
import ru.ixravik.delta.psd.db.entity.LdvFinAppl;
import ru.ixravik.delta.psd.db.entity.LdvFinColumn;
import ru.ixravik.delta.psd.db.enums.ActionCode;
import ru.ixravik.delta.psd.db.exception.AccessDeniedException;
import ru.ixravik.delta.psd.db.exception.DataFileLoadException;
import ru.ixravik.delta.psd.db.exception.DataFileLoadWarning;
import ru.ixravik.delta.psd.db.exception.DataSaveException;
import ru.ixravik.delta.psd.db.exception.ExternalFileLoadException;
import ru.ixravik.delta.psd.db.exception.MenuFileException;
import ru.ixravik.delta.psd.db.exception.MenuFileNotFoundException;
import ru.ixravik.delta.psd.db.exception.MenuTransformException;
import ru.ixravik.delta.psd.db.exception.MetaDataNotFoundException;
import ru.ixravik.delta.psd.db.exception.SectionSaveException;
import ru.ixravik.delta.psd.db.exception.TemplateNotFoundException;
import ru.ixravik.delta.psd.db.exception.TemplateTransformException;
import ru.ixravik.delta.psd.db.model.FormatErrorInfo;
import ru.ixravik.delta.psd.db.repository.EloOkudRepository;
import ru.ixravik.delta.psd.db.repository.LdvFinApplRepository;
import ru.ixravik.delta.psd.db.repository.LdvFinColumnRepository;
import ru.ixravik.delta.psd.db.repository.LdvFinStringRepository;
import ru.ixravik.delta.psd.profile.model.dto.BankDto;
import ru.ixravik.delta.psd.profile.service.ProfileParService;
import ru.ixravik.delta.psd.shellapi.exception.logger.LogActionBeginException;
import ru.ixravik.delta.psd.shellapi.model.logger.ActionStates;
import ru.ixravik.delta.psd.shellapi.model.logger.PluginActions;
import ru.ixravik.delta.psd.shellapi.service.LoggerService;

/**
 * Spring service whose only fields are injected collaborators, two settings and a shared compiled
 * pattern; all import state lives in local variables of each call.
 */
@Service
public class CsvImportService {

  private static final Logger log = LoggerFactory.getLogger(CsvImportService.class);

  private final LdvFinColumnRepository ldvFinColumnRepository;
  private final FormLoadService formLoadService;
  private final FormSaveService formSaveService;
  private final ProfileParService profileParService;
  private final ConfigProperties configProperties;
  private final LdvFinApplRepository ldvFinApplRepository;
  private final CoreService coreService;
  private final LoggerService loggerService;
  private final EloOkudRepository eloOkudRepository;
  private final MenuService menuService;
  private final MessageBoxService messageBoxService;
  private final LdvFinStringRepository ldvFinStringRepository;
  private final UserActionService userActionService;

  /**
   * Read from property delta.format.strcode.info.detail, default false; when true, each atype-1
   * row whose code is outside the acceptable list is logged on its own, otherwise only the final
   * summary warning is written.
   */
  @Value("${delta.format.strcode.info.detail:false}")
  private boolean deltaFormatStrcodeInfoDetail;

  /**
   * Path prefix that getStrcode joins with "strcode" through configProperties.makeUrl.
   */
  private static final String CORE_SERVICE_ADDRESS = "/core/";

  /**
   * Bytes per mebibyte; heap figures are divided by it with integer division, so 1.9 MiB logs as
   * 1.
   */
  private static final int MEGABYTE = 1024 * 1024;

  public CsvImportService(LdvFinColumnRepository ldvFinColumnRepository, FormLoadService formLoadService,
                          FormSaveService formSaveService, ProfileParService profileParService,
                          ConfigProperties configProperties,
                          LdvFinApplRepository ldvFinApplRepository, CoreService coreService, LoggerService loggerService,
                          EloOkudRepository eloOkudRepository, MenuService menuService,
                          MessageBoxService messageBoxService, LdvFinStringRepository ldvFinStringRepository,
                          UserActionService userActionService) {
    this.ldvFinColumnRepository = ldvFinColumnRepository;
    this.formLoadService = formLoadService;
    this.formSaveService = formSaveService;
    this.profileParService = profileParService;
    this.configProperties = configProperties;
    this.ldvFinApplRepository = ldvFinApplRepository;
    this.coreService = coreService;
    this.loggerService = loggerService;
    this.eloOkudRepository = eloOkudRepository;
    this.menuService = menuService;
    this.messageBoxService = messageBoxService;
    this.ldvFinStringRepository = ldvFinStringRepository;
    this.userActionService = userActionService;
  }

  /**
   * Matched with matches(), so the whole string must be an optional minus followed by digits:
   * "-42" passes, "+42", "4.2" and "" fail. Pattern is immutable, so one instance serves every
   * call.
   */
  private Pattern pattern = Pattern.compile("-?\\d+");

  /**
   * Each bracketed part is an optional section, so a value passes isDate in either dd.MM.yyyy or
   * dd-MM-yyyy form; the same text is quoted in the error message for D columns.
   */
  private static final String DATE_PATTERNS = "[dd.MM.yyyy][dd-MM-yyyy]";
  /**
   * Time-of-day pattern used to print elapsed milliseconds as a duration, e.g. 83500 ms becomes
   * 00:01:23.500.
   */
  private static final String DATE_PATTERN = "HH:mm:ss.SSS";
  /**
   * Maximum number of record numbers shown in an interactive type-error warning; longer lists get
   * a trailing "и т.д." marker.
   */
  private static final int ROW_LIMIT = 10;

  /**
   * Section code whose rows are name/value pairs rather than columns; it gets atype 0 and needs no
   * metadata lookup.
   */
  private static final String ATTRIB2 = "$attrib$2";
  private static final String STRCODE = "strcode";
  /**
   * Header error format, filled with the whole offending line.
   */
  private static final String BEGIN_REPORT_ERROR_MESSAGE = "Некорректная структура сегмента BEGIN_REPORT: %s";

  /**
   * Программа извлечения данных из файлов формата TXT&CSV по пользовательской отчетной форме.
   *
   * @param formReq метаданные отчета по форме
   * @param source  бинарный образ файла-источника
   * @param save    признак сохранения полученных данных
   * @param daemon  признак вызова из демона
   * @param request HTTP-запрос
   * @return результат выполнения
   * @throws DataFileLoadException            исключение загрузки данных из файла
   * @throws MetaDataNotFoundException        исключение "Не найдены МД пользовательской отчетной формы"
   * @throws MenuFileNotFoundException        исключение "Не найден файл меню форм"
   * @throws TemplateTransformException       исключение "Ошибка при получении метаданных прилжения"
   * @throws MenuFileException                исключение "Ошибка при разборе файла меню: ..."
   * @throws MenuTransformException           исключение "Ошибка при разборе файла меню: ..."
   * @throws LogActionBeginException          исключение при логировании начала действия
   * @throws ExecutionException               исключние при исполнении
   * @throws InterruptedException             исключение при исполнении
   * @throws ExternalFileLoadException        исключение загрузки данных из внешнего источника
   * @throws AccessDeniedException            исключение неавторизованного доступа
   * @throws TransformerException             исключение трансформации
   * @throws TemplateNotFoundException        исключение "Шаблон документа не найден..."
   * @throws DataSaveException                исключение сохранения данных
   * @throws SQLException                     исключение SQL
   * @throws DataFileLoadWarning              предупреждение загрузки данных из файла
   * @throws SectionSaveException             исключение сохранения данных
   */
  public Map<String, Map> importFromCSV(FormReq formReq, byte[] source, boolean save, boolean daemon,
                                        HttpServletRequest request)
      throws DataFileLoadException, MetaDataNotFoundException,
      MenuFileNotFoundException, TemplateTransformException,
      MenuFileException, MenuTransformException,
      LogActionBeginException, InterruptedException, ExecutionException,
      ExternalFileLoadException, AccessDeniedException,
      TransformerException, TemplateNotFoundException, DataSaveException,
      SQLException, DataFileLoadWarning, SectionSaveException {

    // Heap use is logged here and again at the end of importDataFromCSV, giving a before/after
    // pair for one import; getMax reports -1 when the maximum is undefined.
    MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
    MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
    log.info("Загрузка из CSV. Использовано {}Мб из {}Мб", heapUsage.getUsed() / MEGABYTE, heapUsage.getMax() / MEGABYTE);

    // Start of the total timer, logged only on the save path.
    long start = System.currentTimeMillis();

    List<String> formCodeList = new ArrayList<>();
    // If the form is in a menu group (field "ongroup"), the accepted header codes are the group's
    // member names plus the group code; otherwise only the form's own code. E.g. group G with
    // members A and B gives [A, B, G].
    String groupCodeValue = menuService.getFieldValueFromMenu(formReq.getFormCode(), "ongroup", formReq.getRepDate());
    log.info("importFromCSV: groupCodeValue '{}'", groupCodeValue);
    if (groupCodeValue != null) {
      formCodeList = menuService.getCodeListFromMenu(groupCodeValue, "name", formReq.getRepDate());
      // Appending to the list returned by the menu service needs that list to be modifiable; an
      // unmodifiable list would throw UnsupportedOperationException here.
      formCodeList.add(groupCodeValue);
    } else {
      formCodeList.add(formReq.getFormCode());
    }
    log.trace("importFromCSV: formCodeList '{}'", formCodeList);

    // Fallback charset name, "UTF-8", used when the source has no lines at all.
    String charsetName = StandardCharsets.UTF_8.toString();
    // The header is read with the platform default charset because the file's own charset is only
    // known after this line is parsed.
    try (BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(source)))) {
      // считываем первую строку и определяем кодировку
      String line;
      if ((line = br.readLine()) != null) {
        // Header fields by index: 1 is the form code, 2 the reporting date, 4 a registration
        // number, 6 the charset name; any count other than seven is rejected.
        String[] valItems = line.split("\t");
        if (valItems.length != 7) {
          throw new DataFileLoadException(String.format(BEGIN_REPORT_ERROR_MESSAGE, line));
        }
        // The form code in the header must be one of the codes collected above; the error also
        // shows the form's code from eloOkudRepository.
        if (!formCodeList.contains(valItems[1])) {
          throw new DataFileLoadException(String.format("Условный код формы %s в сегменте BEGIN_REPORT не соответствует форме %s (внутренний код %s)!",
              valItems[1], eloOkudRepository.getFormOkud(formReq.getFormCode()), formReq.getFormCode()));
        }

        // The date is tried as dd-MM-yyyy first and as yyyy-MM-dd only if that fails, so both
        // orders are accepted.
        Date repDate;
        try {
          try {
            repDate = DateUtil.toDate(valItems[2], "dd-MM-yyyy");
          } catch (DateTimeParseException | NumberFormatException e) {
            repDate = DateUtil.toDate(valItems[2], "yyyy-MM-dd");
          }
        } catch (DateTimeParseException | NumberFormatException e) {
          throw new DataFileLoadException(String.format("В сегменте BEGIN_REPORT некорректная отчетная дата или дата в некорректном формате %s",
              valItems[2]));
        } catch (Exception e) {
          throw new DataFileLoadException(String.format("Ошибка при получении отчетной даты: %s", e.getMessage()));
        }

        // Only interactive runs compare dates: on a mismatch the user is asked through the message
        // box, and a refusal aborts with DataFileLoadWarning. Daemon runs keep the requested date
        // without asking.
        if (!daemon) {
          if (!formReq.getRepDate().equals(repDate)) {
            if (!messageBoxService.warningCheckDateByUpload(request,
                DateUtil.fromDate(formReq.getRepDate(), "yyyy-MM-dd"),
                DateUtil.fromDate(repDate, "yyyy-MM-dd"))) {
              throw new DataFileLoadWarning(String.format("Отчетная дата, выбранная в пространстве идентификации, " +
                  "не соответствует отчетной дате в загружаемом файле: %s", valItems[2]));
            }
          }
        }
        // Double quotes are stripped, so a field written as "UTF-8" in quotes becomes UTF-8; an
        // unknown name fails later when importDataFromCSV opens its reader and is reported as a
        // DataFileLoadException.
        charsetName = valItems[6].replaceAll("\"", "");
        log.info("importFromCSV: firstLine '{}'", line);
      }
    } catch (IOException e) {
      throw new DataFileLoadException(String.format("Ошибка при чтении файла: %s", e.getMessage()));
    }

    Map<String, Map> result;
    try {
      // A fresh stream over the whole byte array, so the second pass starts again at the header
      // and sees it as a BEGIN_REPORT record.
      result = importDataFromCSV(formReq, new ByteArrayInputStream(source), charsetName, daemon, request);
    } catch (IOException e) {
      throw new DataFileLoadException(String.format("Ошибка при обработке файла: %s", e.getMessage()));
    }

    // Only the "data" part is saved; type errors under "control" go back to the caller. A null
    // keyr is passed as an empty string.
    if (save) {
      formSaveService.saveFormDataFromExtFile(formReq.getFormCode(), formReq.getRepBic(),
          DateUtil.fromDate(formReq.getRepDate(), "yyyy-MM-dd"),
          (formReq.getKeyr() == null) ? "" : formReq.getKeyr(),
          result.get("data"));
      long finish = System.currentTimeMillis();
      // Elapsed milliseconds are turned into nanoseconds for LocalTime, e.g. 1500 ms gives
      // 00:00:01.500; this form only holds for durations under 24 hours, beyond which ofNanoOfDay
      // throws DateTimeException.
      log.info("Загрузка из CSV. Общее время загрузки: {}",
          LocalTime.ofNanoOfDay((finish - start) * 1000000)
              .format(DateTimeFormatter.ofPattern(DATE_PATTERN)));
    }
    return result;
  }

  /**
   * Runs the same group-code and header checks as importFromCSV but asks nothing and reads no
   * charset; returns the header date re-formatted as yyyy-MM-dd, or null when the source has no
   * lines.
   */
  public String getRepDateFromCSV(FormReq formReq, byte[] source)
      throws DataFileLoadException, MenuFileNotFoundException, MenuFileException, MenuTransformException {

    List<String> formCodeList = new ArrayList<>();
    String groupCodeValue = menuService.getFieldValueFromMenu(formReq.getFormCode(), "ongroup", formReq.getRepDate());
    log.info("getRepDateFromCSV: groupCodeValue '{}'", groupCodeValue);
    if (groupCodeValue != null) {
      formCodeList = menuService.getCodeListFromMenu(groupCodeValue, "name", formReq.getRepDate());
      formCodeList.add(groupCodeValue);
    } else {
      formCodeList.add(formReq.getFormCode());
    }
    log.trace("getRepDateFromCSV: formCodeList '{}'", formCodeList);

    // Declared before the try so the date-error catch below can put the raw date field into its
    // message.
    String[] valItems = new String[7];
    try (BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(source)))) {
      // считываем первую строку
      String line;
      if ((line = br.readLine()) != null) {
        valItems = line.split("\t");
        if (valItems.length != 7) {
          throw new DataFileLoadException(String.format(BEGIN_REPORT_ERROR_MESSAGE, line));
        }
        if (!formCodeList.contains(valItems[1])) {
          throw new DataFileLoadException(String.format("Условный код формы %s в сегменте BEGIN_REPORT не соответствует форме %s (внутренний код %s)!",
              valItems[1], eloOkudRepository.getFormOkud(formReq.getFormCode()), formReq.getFormCode()));
        }
        log.info("getRepDateFromCSV: firstLine '{}'", line);
        // Same two-format order as importFromCSV; if the fallback also fails, the catch below
        // reports the raw date text.
        try {
          return DateUtil.fromDate(DateUtil.toDate(valItems[2], "dd-MM-yyyy"), "yyyy-MM-dd");
        } catch (DateTimeParseException | NumberFormatException e) {
          return DateUtil.fromDate(DateUtil.toDate(valItems[2], "yyyy-MM-dd"), "yyyy-MM-dd");
        }
      }
    } catch (IOException e) {
      throw new DataFileLoadException(String.format("Ошибка при чтении файла: %s", e.getMessage()));
    } catch (DateTimeParseException | NumberFormatException e) {
      throw new DataFileLoadException(String.format("В сегменте BEGIN_REPORT некорректная отчетная дата или дата в некорректном формате %s",
          valItems[2]));
    } catch (Exception e) {
      throw new DataFileLoadException(String.format("Ошибка при получении отчетной даты: %s", e.getMessage()));
    }

    // Reached only when the first readLine returns null.
    return null;
  }

  /**
   * Builds the result map with "data" (section code to keyr to row code to column code to value)
   * and "control" (section code to FormatErrorInfo list, filled only in daemon mode). Records are
   * parsed with CSVFormat.DEFAULT, so segment markers arrive whole in field 0 and are split on
   * tabs here.
   */
  public Map<String, Map> importDataFromCSV(FormReq formReq, InputStream is, String charsetName, boolean daemon, HttpServletRequest request) throws IOException, DataFileLoadException,
      MetaDataNotFoundException, MenuFileNotFoundException, TemplateTransformException, MenuFileException, MenuTransformException, LogActionBeginException, DataFileLoadWarning {
    log.info("importDataFromCSV: formReq '{}' charsetName '{}'", formReq, charsetName);

    // The logged action is opened first so the failure paths in the catch blocks can close it with
    // ACTION_ERROR and the success path with EXECUTED.
    Long actionId = loggerService.logActionBegin(PluginActions.PSD_FORM_DATA_LOAD);

    // count and timeCounter track only row codes computed for atype-3 sections and are used only
    // in the timing log.
    Integer count = 0;
    Map<String, Map> codeMap = new HashMap<>();
    // Stays -1 unless a bank in the profile matches the header registration number.
    int repbic = -1;
    long timeCounter = 0L;
    List<String> extCodeList = new ArrayList<>();
    // Test requests use a fixed code list instead of the form's external code map.
    if (!formReq.isTest()) {
      Map<String, Map> extCodeMap = formLoadService.getExtCodeMap(formReq);
      for (Map.Entry<String, Map> code : extCodeMap.entrySet()) {
        extCodeList.add(code.getKey());
      }
    } else {
      extCodeList = Arrays.asList("$attrib$2", "BAL_vid_otch", "BALpr", "BAL", "BAL_likv");
    }
    log.trace("importDataFromCSV: extCodeList '{}'", extCodeList);
    // currentCode is non-null only between a BEGIN_FORM and its END_FORM; previousCode holds the
    // last closed section so the next BEGIN_FORM can tell whether the code repeats.
    String currentCode = null;
    String previousCode = null;
    String currentKeyr = null;

    try (
        BufferedReader fileReader = new BufferedReader(new InputStreamReader(is, charsetName));
        CSVParser csvParser = new CSVParser(fileReader, CSVFormat.DEFAULT)
    ) {
      // Timer for the processing phase alone, separate from the total timer in importFromCSV.
      long start = System.currentTimeMillis();

      // Per-section state replaced at each BEGIN_FORM: column metadata in file order, rows of the
      // current keyr block, attribute pairs, and the parsed add_info of the section.
      List<LdvFinColumn> colList = new ArrayList<>();
      Map<String, Map> keyrMap = new HashMap<>();
      Map<String, Map> strcodeMap = new HashMap<>();
      Map<String, String> attrMap = new HashMap<>();
      Map<String, String> addInfoMap = new HashMap<>();

      // Chooses how data rows are read: 0 for ATTRIB2 pairs, 1 when field 0 holds the row code, 3
      // when StrCode computes it from the values; rows of other types are parsed and type-checked
      // but not stored.
      Integer currentAtype = null;
      // Gathered over the whole file and reported together after the last record, so one run lists
      // every section with missing metadata or a bad column count.
      List<String> missedColumns = new ArrayList<>();
      List<String> missedStrcode = new ArrayList<>();
      List<String> missedAppls = new ArrayList<>();
      List<String> incorrectStructureAppls = new ArrayList<>();
      List<String> incorrectStrcodeValueAppls = new ArrayList<>();
      // incorrectRows maps column code to record numbers that failed the type check in the current
      // block; incorrectRows2 only signals whether the block produced errors for controlMap.
      Map<String, List<Long>> incorrectRows = new HashMap<>();
      Map<String, FormatErrorInfo> incorrectRows2 = new HashMap<>();
      Map<String, List<FormatErrorInfo>> controlMap = new HashMap<>();

      // Obtained at BEGIN_REPORT; in non-test mode it is initialized with each atype-3 section's
      // strcode expression and then called once per non-empty row.
      StrCode strCode = null;

      // 1-based position of a non-empty row in the current atype-3 block, reset at each BEGIN_FORM
      // and handed to StrCode under the key "nRow".
      int nRow = 0;
      List<String> acceptableValueList = new ArrayList<>();

      for (CSVRecord csvRecord : csvParser) {
        // A header is recognised by its prefix in any record, or by containing the marker anywhere
        // in the first record, e.g. a first field with characters before the marker.
        if (csvRecord.get(0).startsWith("BEGIN_REPORT") ||
            // проверяем только если это первая строка
            (csvRecord.getRecordNumber() == 1L && csvRecord.get(0).contains("BEGIN_REPORT"))) {
          // получение метаданных пользовательской отчетной формы
          if (formReq == null) {
            String[] valItems = csvRecord.get(0).split("\t");
            log.debug("importDataFromCSV: record.get(0) '{}'", csvRecord.get(0));
            log.info("importDataFromCSV: valItems#1 '{}'", Arrays.asList(valItems));
            if (valItems.length != 7) {
              throw new DataFileLoadException(String.format(BEGIN_REPORT_ERROR_MESSAGE, csvRecord.get(0)));
            }

            List<BankDto> banks = profileParService.getBankParsList();
            for (BankDto bank: banks) {
              if (bank.getRegnom().equals(valItems[4])) {
                log.debug("importDataFromCSV: bank '{}'", bank);
                repbic = bank.getBik();
              }
            }
            if (repbic == -1) {
              throw new DataFileLoadException(String.format("В профиле расширения не найдена организация с регистрационным номером %s", valItems[4]));
            }
            formReq = new FormReq(valItems[1], DateUtil.toDate(valItems[2], "dd-MM-yyyy"), repbic, null);
            log.debug("importDataFromCSV: formReq '{}'", formReq);
          }
          // The StrCode instance is built for the form code, report date and BIK as text, and
          // reused by every section that follows.
          strCode = coreService.getStrCode(formReq.getFormCode(), DateUtil.fromDate(formReq.getRepDate(),
              "yyyy-MM-dd"), String.valueOf(formReq.getRepBic()));

        } else if (csvRecord.get(0).startsWith("BEGIN_FORM")) {
          // A new BEGIN_FORM while a section is still open means its END_FORM is missing; the
          // error names the open code and keyr.
          if (currentCode != null) {
            throw new DataFileLoadException(String.format("Загружаемый файл имеет некорректную структуру. " +
                "Не выполняется условие парности сегментов BEGIN_FORM и END_FORM. " +
                "Для сегмента BEGIN_FORM %s %s отсутствует соответствующий сегмент END_FORM.", currentCode, currentKeyr));
          }
          // BEGIN_FORM must have exactly three tab fields: the marker, the section code and the
          // keyr.
          nRow = 0;
          String[] valItems = csvRecord.get(0).split("\t");
          log.info("importDataFromCSV: valItems#2 '{}'", Arrays.asList(valItems));
          if (valItems.length != 3) {
            throw new DataFileLoadException(String.format("Некорректная структура сегмента BEGIN_FORM: %s", csvRecord.get(0)));
          }
          // Fresh row map for each block; END_FORM stores it under the keyr, so a repeated keyr
          // for the same code replaces the earlier block.
          strcodeMap = new HashMap<>();
          currentCode = valItems[1];
          currentKeyr = valItems[2];
          // keyrMap is kept when the same section code repeats in consecutive blocks and taken from
          // codeMap when the code was seen earlier, so several keyr blocks of one section collect
          // under one entry in codeMap.
          if (!valItems[1].equals(previousCode)) keyrMap = codeMap.getOrDefault(valItems[1], new HashMap<>());
          attrMap = new HashMap<>();
          // ATTRIB2 needs no metadata lookup and no column list.
          if (currentCode.equals(ATTRIB2)) {
            currentAtype = 0;
          } else {
            LdvFinAppl lfa;
            //берем из ldv_fin_appl данные по коду приложения
            try {
              // Section metadata is looked up for the report date; when none is found the code is
              // recorded, the column list is emptied so the section's rows are skipped, and the
              // rest of the setup is bypassed.
              lfa = formLoadService.getEloActive(new EloReq(currentCode, formReq.getRepDate()));
            } catch (NoResultException e) {
              missedAppls.add(currentCode);
              colList = new ArrayList<>();
              continue;
            }
            log.info("importDataFromCSV: lfa.getAtype() '{}'", lfa.getAtype());
            currentAtype = lfa.getAtype();
            // For atype 1, the acceptable row codes are loaded for the section and date; an empty
            // list turns the row-code check off further down.
            if (currentAtype == 1) {
              acceptableValueList = ldvFinStringRepository.getByCodeAndBdate(currentCode, formReq.getRepDate());
              if (acceptableValueList.isEmpty()) {
                log.warn(String.format("importDataFromCSV: Для приложения %s не определен список допустимых значений кода строки", currentCode));
              }
            }

            // Every section other than atype 1 needs a strcode attribute in add_info; without one
            // the section is recorded and its column list emptied so no rows are read.
            if (currentAtype != 1) {
              String addInfo = ldvFinApplRepository.getAddInfoValue(currentCode, formReq.getRepDate());
              addInfoMap = formLoadService.parseValString(addInfo, true);
              log.info("importDataFromCSV: code '{}' addInfo '{}' strcode '{}'", currentCode, addInfo, addInfoMap.get(STRCODE));
              if (!addInfoMap.containsKey(STRCODE) && !missedStrcode.contains(currentCode)) {
                missedStrcode.add(currentCode);
                colList = new ArrayList<>();
                continue;
              }
              // Test mode skips initialization because its row codes come from field 0 instead of
              // StrCode.
              if (!formReq.isTest()) {
                strCode.initialize(addInfoMap.get(STRCODE));
              }
            }

            // Columns in the order the file's values must follow.
            colList = ldvFinColumnRepository.getFinColumn(currentCode, formReq.getRepDate());

            // Every column starts with an empty list so the row loop can add record numbers
            // without null checks.
            incorrectRows.clear();
            for (LdvFinColumn col: colList) {
              incorrectRows.put(col.getColcode(), new ArrayList<>());
            }

            // With no columns the section is recorded, and its rows are skipped because the column
            // list is empty.
            if (colList.isEmpty()) {
              missedColumns.add(currentCode);
            }
          }
          currentKeyr = valItems[2];
        } else if (csvRecord.get(0).startsWith("END_FORM")) {
          // END_FORM must have three tab fields whose code and keyr match the open BEGIN_FORM.
          String[] valItems = csvRecord.get(0).split("\t");
          log.info("importDataFromCSV: valItems#3 '{}'", Arrays.asList(valItems));
          if (valItems.length != 3) {
            throw new DataFileLoadException(String.format("Некорректная структура сегмента END_FORM: %s", csvRecord.get(0)));
          }
          // Сформировать ошибку по критерию - Парность сегментов BEGIN_FORM и END_FORM
          if (!valItems[1].equals(currentCode) && currentCode == null) {
            throw new DataFileLoadException(String.format("Загружаемый файл имеет некорректную структуру. " +
                "Не выполняется условие парности сегментов BEGIN_FORM и END_FORM. " +
                "Для сегмента %s отсутствует соответствующий сегмент BEGIN_FORM.", csvRecord.get(0)));
          }
          // Сформировать ошибку по критерию - Проверка правильности номера раздела
          if (!valItems[1].equals(currentCode)) {
            throw new DataFileLoadException(String.format("Загружаемый файл имеет некорректную структуру. " +
                "Не выполняется условие парности сегментов BEGIN_FORM и END_FORM. " +
                "Код раздела %s в сегменте END_FORM не соответствует коду раздела %s в сегменте BEGIN_FORM.", valItems[1], currentCode));
          }
          // Сформировать ошибку по критерию - Проверка правильности номера сегмента отчётности
          if (!valItems[2].equals(currentKeyr)) {
            throw new DataFileLoadException(String.format("Загружаемый файл имеет некорректную структуру. " +
                "Не выполняется условие парности сегментов BEGIN_FORM и END_FORM. " +
                "Для раздела %s номер сегмента отчётности %s в сегменте END_FORM не соответствует номеру сегмента отчётности %s в сегменте BEGIN_FORM.", valItems[1], valItems[2], currentKeyr));
          }
          // The block goes under its keyr and the keyr map under the code; when a code reappears
          // later, keyrMap was taken from codeMap, so earlier keyr blocks remain.
          keyrMap.put(valItems[2], strcodeMap);
          codeMap.put(valItems[1], keyrMap);

          if (!currentCode.equals(ATTRIB2)) {
            incorrectRows2.clear();
            List<FormatErrorInfo> errorInfoList = new ArrayList<>();
            for (LdvFinColumn col : colList) {
              String message = null;
              if (!incorrectRows.isEmpty() && !incorrectRows.get(col.getColcode()).isEmpty()) {
                log.warn("importDataFromCSV: code '{}' colcode '{}' incorrectRows '{}'", currentCode, col.getColcode(), incorrectRows.get(col.getColcode()));
                if (col.getAtype().equals("D")) {
                  message = "Ожидается дата в формате " + DATE_PATTERNS;
                } else if (col.getAtype().equals("I")) {
                  message = "Ожидается целое числовое значение";
                } else if (col.getAtype().equals("N")) {
                  message = "Ожидается числовое значение";
                }
              } else {
                incorrectRows.remove(col.getColcode());
              }

              if (message != null) {
                // Interactive runs list at most ROW_LIMIT record numbers, e.g. 12 bad rows show
                // the first 10 plus "и т.д."; choosing the second button aborts with
                // DataFileLoadWarning, while continuing keeps the values as text.
                if (!daemon) {
                  List<Long> limitedRowList = incorrectRows.get(col.getColcode())
                      .stream()
                      .limit(ROW_LIMIT)
                      .collect(Collectors.toList());

                  message = String.format("В разделе %s некорректные значения для колонки %s в строках %s%s. %s",
                      currentCode, col.getColcode(), limitedRowList, incorrectRows.get(col.getColcode()).size() > ROW_LIMIT ?
                          " и т.д." : "", message);
                  log.warn(message);
                  if (!messageBoxService.warning(request, message, "Продолжить", "Прервать")) {
                    throw new DataFileLoadWarning(message);
                  }
                } else {
                  // Daemon runs collect the error instead of asking; entries for the same section
                  // from several blocks accumulate in controlMap.
                  incorrectRows2.put(col.getColcode(), new FormatErrorInfo(col.getColcode(), message, incorrectRows.get(col.getColcode())));
                  errorInfoList.add(new FormatErrorInfo(col.getColcode(), message, incorrectRows.get(col.getColcode())));
                }
              }
            }

            if (!incorrectRows2.isEmpty()) {
              controlMap.computeIfAbsent(currentCode, k -> new ArrayList<>()).addAll(errorInfoList);
            }
          }
          // Closing the section: previousCode lets the next BEGIN_FORM with the same code keep
          // this keyrMap.
          previousCode = currentCode;
          currentCode = null;
        } else if (csvRecord.get(0).startsWith("END_REPORT")) {
          // END_REPORT closes any open section without storing its rows.
          currentCode = null;
        } else {
          // Rows outside any section are ignored.
          if (currentCode == null) {
            continue;
            // информация не используется - пропускаем сегмент
          }
          // ATTRIB2 rows need exactly two CSV fields, name and value; the same attrMap instance is
          // stored under "$attrib$", so later pairs still land in the stored map.
          if (currentAtype == 0) {
            if (csvRecord.size() != 2) {
              log.error(csvRecord.toString());
              throw new DataFileLoadException("Некорректная структура загружаемых данных в разделе " + ATTRIB2);
            }
            attrMap.put(csvRecord.get(0), csvRecord.get(1));
            strcodeMap.put("$attrib$", attrMap);
          } else if (!(currentAtype == 3 && addInfoMap.get(STRCODE) == null) && !colList.isEmpty()) {
            Map<String, String> columnMap = new HashMap<>();
            // Atype-1 rows carry the row code in field 0, so values start at index 1: with three
            // columns an atype-1 row needs four fields and an atype-3 row three.
            int i = (currentAtype == 1) ? 1 : 0;

            // On a field-count mismatch the section is flagged once and the row leaves columnMap
            // empty, so the emptiness check below skips it.
            if ((csvRecord.size() - i) == colList.size()) {
              for (LdvFinColumn col : colList) {
                // Empty values skip the type check and are not stored; a value that fails the
                // check is still stored as text and only its record number is kept.
                if (!csvRecord.get(i).isEmpty()) {
                  if ((col.getAtype().equals("D") && !isDate(csvRecord.get(i))) ||
                      (col.getAtype().equals("I") && !isInteger(csvRecord.get(i))) ||
                      (col.getAtype().equals("N") && !NumberUtils.isParsable(csvRecord.get(i)))) {
                    incorrectRows.get(col.getColcode()).add(csvRecord.getRecordNumber());
                  }
                }
                if (!csvRecord.get(i).equals("")) {
                  columnMap.put(col.getColcode(), csvRecord.get(i++));
                } else {
                  i++;
                }
              }
            } else {
              if (!incorrectStructureAppls.contains(currentCode)) {
                log.warn("importDataFromCSV: recordNumber '{}' record.size() '{}' colList.size() '{}'", csvRecord.getRecordNumber(),
                    csvRecord.size(), colList.size());
                incorrectStructureAppls.add(currentCode);
              }
            }

            // Since empty strings are never put into columnMap, this stays true exactly when the
            // map has no entries.
            boolean isEmpty = true;
            for (Map.Entry<String, String> val : columnMap.entrySet()) {
              if (!val.getValue().equals("")) {
                isEmpty = false;
              }
            }

            if (isEmpty) {
              continue;
              // параметры не содержат данных - пропускаем сегмент
            } else if (currentAtype == 3) {
              nRow++;
              columnMap.put("nRow", Integer.toString(nRow));
              long start2 = System.currentTimeMillis();

              final String strcode;

              // Test mode takes the row code from field 0 instead of computing it.
              if (!formReq.isTest()) {
                strcode = strCode.calculate(columnMap);
              } else {
                strcode = csvRecord.get(0);
              }
              columnMap.remove("nRow");
              // A null or blank code, or a code already present in this block, aborts the load;
              // the outer catch blocks close the action as failed and rethrow a
              // DataFileLoadException.
              if (strcode != null && !strcode.trim().isEmpty()) {
                if (strcodeMap.containsKey(strcode)) {
                  log.error("Дублирование значения кода строки '{}'", strcode);
                  throw new DataFileLoadException(
                      String.format("Дублирование значения кода строки для приложения %s", currentCode)
                  );
                }
                long finish2 = System.currentTimeMillis();
                // Only successful computations are added to the timing total.
                timeCounter += finish2 - start2;
                strcodeMap.put(strcode, columnMap);
                ++count;
              } else {
                log.error("Некорректное значение кода строки '{}' для следующих параметров '{}'", strcode, columnMap);
                throw new DataFileLoadException(
                    String.format("Некорректное значение кода строки для приложения %s", currentCode)
                );
              }
            } else if (currentAtype == 1) {
              // Codes outside the acceptable list are still stored; the check only records the
              // section for the summary warning and, if enabled, logs the row.
              if (!acceptableValueList.isEmpty()) {
                if (!acceptableValueList.contains(csvRecord.get(0))) {
                  if (!incorrectStrcodeValueAppls.contains(currentCode)) {
                    incorrectStrcodeValueAppls.add(currentCode);
                  }
                  if (deltaFormatStrcodeInfoDetail) {
                    log.warn("Некорректное значение кода строки '{}' для приложения '{}' в строке '{}'",
                        csvRecord.get(0), currentCode, csvRecord.getRecordNumber());
                  }
                }
              }
              strcodeMap.put(csvRecord.get(0), columnMap);
            }
          }
        }
      }

      if (!incorrectStrcodeValueAppls.isEmpty()) {
        log.warn("Обнаружены некорректные значения кода строки для приложений {}", incorrectStrcodeValueAppls);
      }

      // The messages are joined with newlines only between those present: with only message2 and
      // message4 set, the result is message2, a newline, then message4.
      String message1 = null;
      if (!missedColumns.isEmpty()) {
        message1 = String.format("В таблице ldv_fin_column отсутствуют МД для приложений: %s", missedColumns);
      }
      String message2 = null;
      if (!missedAppls.isEmpty()) {
        message2 = String.format("В таблице ldv_fin_appl отсутствуют МД для приложений: %s", missedAppls);
      }
      String message3 = null;
      if (!missedStrcode.isEmpty()) {
        message3 = String.format("В поле add_info таблицы ldv_fin_appl отсутствует атрибут strcode для приложений: %s", missedStrcode);
      }
      String message4 = null;
      if (!incorrectStructureAppls.isEmpty()) {
        message4 = String.format("Загружаемый файл имеет некорректную структуру. Для разделов %s количество значений " +
            "в строке с данными не соответствует требуемому количеству колонок.", incorrectStructureAppls);
      }
      log.info("importDataFromCSV: incorrectStructureAppls '{}'", incorrectStructureAppls);

      // Any missing metadata or column-count mismatch aborts the load only after the whole file
      // has been read, with every message combined.
      if (!missedColumns.isEmpty() || !missedStrcode.isEmpty() || !missedAppls.isEmpty() || !incorrectStructureAppls.isEmpty()) {
        throw new MetaDataNotFoundException(
            (message1 != null ? message1 : "") +
                ((message1 != null && message2 != null) ? "\n" : "") +
                (message2 != null ? message2 : "") +
                (((message1 == null && message2 == null) || message3 == null) ? "" : "\n") +
                (message3 != null ? message3 : "") +
                (((message1 == null && message2 == null && message3 == null) || message4 == null) ? "" : "\n") +
                (message4 != null ? message4 : "")
        );
      }
      long finish = System.currentTimeMillis();
      log.info("Загрузка из CSV. Время обработки данных: {}",
          LocalTime.ofNanoOfDay((finish - start) * 1000000)
              .format(DateTimeFormatter.ofPattern(DATE_PATTERN)));
      log.info("Загрузка из CSV. Общее время расчета кода строки: {} Количество вызовов сервиса расчета кода строки '{}'",
          LocalTime.ofNanoOfDay(timeCounter * 1000000)
              .format(DateTimeFormatter.ofPattern(DATE_PATTERN)),
          count);

      MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
      MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
      log.info("Загрузка из CSV. Использовано {}Мб из {}Мб", heapUsage.getUsed() / MEGABYTE, heapUsage.getMax() / MEGABYTE);
      // On success the logged action is closed as EXECUTED and the import is also recorded as a
      // user action.
      String info = String.format("Загрузка данных по форме %s (внутренний код %s) на дату %s КО %s выполнена",
          eloOkudRepository.getFormOkud(formReq.getFormCode()), formReq.getFormCode(),
          DateUtil.fromDate(formReq.getRepDate(), "yyyy-MM-dd"), formReq.getRepBic());
      loggerService.logActionEnd(actionId, info, ActionStates.EXECUTED);
      userActionService.logAction(formReq, ActionCode.DATA_IMPORT_DELTA);

      Map<String, Map> result = new HashMap<>();
      result.put("data", codeMap);
      result.put("control", controlMap);
      return result;
    } catch (IOException | IllegalStateException e) {
      log.error(e.getMessage());
      loggerService.logActionEnd(actionId, String.format("Ошибка загрузки данных. Некорректная структура загружаемых данных в разделе %s", currentCode),
          ActionStates.ACTION_ERROR);
      throw new DataFileLoadException(String.format("Ошибка загрузки данных. Некорректная структура загружаемых данных в разделе %s. %s", currentCode, e.getMessage()));
    } catch (DataFileLoadWarning e) {
      throw new DataFileLoadWarning(e.getMessage());
    } catch (Exception e) {
      log.error(e.getMessage());
      loggerService.logActionEnd(actionId, String.format("Ошибка загрузки данных. %s", e.getMessage()), ActionStates.ACTION_ERROR);
      throw new DataFileLoadException(String.format("Ошибка загрузки данных. %s", e.getMessage()));
    }
  }

  /**
   * The placeholders in the URI template are filled by RestTemplate from the params map; any
   * RestClientException, such as a connection failure or an error status, is logged and turned
   * into a null result.
   */
  public String getStrcode(RestTemplate restTemplate, FormReq formReq, String frm, String buf) throws PersistenceException, UnsupportedEncodingException {
    String uri = configProperties.makeUrl(CORE_SERVICE_ADDRESS + "strcode")
        + "?frm={frm}&bik={bik}&date={date}&code={code}&buf={buf}";

    //Заполняем параметры
    Map<String, String> params = new HashMap<>();
    params.put("frm", frm);
    params.put("bik", Integer.toString(formReq.getRepBic()));
    params.put("date", DateUtil.fromDate(formReq.getRepDate(), "yyyy-MM-dd"));
    params.put("code", formReq.getFormCode());
    params.put("buf", buf);

    ResponseEntity<String> responseEntityStr;

    try {
      responseEntityStr = restTemplate.getForEntity(uri, String.class, params);
    } catch (RestClientException e) {
      log.error(e.getMessage());
      return null;
    }

    return responseEntityStr.getBody();
  }

  /**
   * Joins URL-encoded key=value pairs with "&" and drops the trailing one; e.g. a key a with value
   * "x y" gives a=x+y, and an empty map gives "". Pair order follows HashMap iteration.
   */
  private String getParamsString(Map<String, String> params) {
    StringBuilder result = new StringBuilder();

    for (Map.Entry<String, String> entry : params.entrySet()) {
      result.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8));
      result.append("=");
      result.append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
      result.append("&");
    }

    String resultString = result.toString();
    return resultString.length() > 0 ? resultString.substring(0, resultString.length() - 1) : resultString;
  }

  /**
   * Whole-string match against the shared pattern with no range limit, so a twenty-digit value
   * still passes.
   */
  public boolean isInteger(String strNum) {
    return pattern.matcher(strNum).matches();
  }

  /**
   * Builds the formatter on every call; a value passes if it parses as a LocalDate in either
   * optional format of DATE_PATTERNS.
   */
  public static boolean isDate(String date) {
    DateTimeFormatterBuilder dateTimeFormatterBuilder = new DateTimeFormatterBuilder()
        .append(DateTimeFormatter.ofPattern(DATE_PATTERNS));
    DateTimeFormatter dateTimeFormatter = dateTimeFormatterBuilder.toFormatter();
    try {
      LocalDate.parse(date, dateTimeFormatter);
      return true;
    } catch (DateTimeParseException e) {
      return false;
    }
  }
}
