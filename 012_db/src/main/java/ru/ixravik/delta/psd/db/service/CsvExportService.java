/*
 * Produces exports of form data and descriptions of the Delta file layout from form metadata.
 * exportToCSV fetches a form's data through FormLoadService and passes it to writeDataToCSV. That
 * method writes either tab-delimited exchange records to a temp file (psd mode) or an in-memory
 * Delta file framed by BEGIN/END marker lines, and fails if column or application metadata is
 * missing. writeFormatDescToTxt and writeFormatDescToDoc describe one form's sections and columns
 * as text or a Word document; the Word variant also records metadata problems in instance lists.
 * uploadDescFromDb clears those lists before a batch, zips the generated description files and
 * reports the lists through writeProblemsToLog. actionId and the problem lists are instance state
 * that these methods share across calls.
 */
package ru.ixravik.delta.psd.db.service;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.persistence.NoResultException;
import javax.xml.transform.TransformerException;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.QuoteMode;
import org.apache.commons.io.IOUtils;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.common.utulity.DateUtil;
import ru.ixravik.delta.psd.db.dto.EloReq;
import ru.ixravik.delta.psd.db.dto.FormReq;
import ru.ixravik.delta.psd.db.entity.LdvFinAppl;
import ru.ixravik.delta.psd.db.entity.LdvFinColumn;
import ru.ixravik.delta.psd.db.entity.LdvFinConstl;
import ru.ixravik.delta.psd.db.enums.ActionCode;
import ru.ixravik.delta.psd.db.exception.DataUploadException;
import ru.ixravik.delta.psd.db.exception.MenuFileException;
import ru.ixravik.delta.psd.db.exception.MenuFileNotFoundException;
import ru.ixravik.delta.psd.db.exception.MenuTransformException;
import ru.ixravik.delta.psd.db.exception.MetaDataNotFoundException;
import ru.ixravik.delta.psd.db.exception.SectionSaveException;
import ru.ixravik.delta.psd.db.exception.TemplateTransformException;
import ru.ixravik.delta.psd.db.model.FormInfo;
import ru.ixravik.delta.psd.db.model.FormProblemInfo;
import ru.ixravik.delta.psd.db.model.ReportInfo;
import ru.ixravik.delta.psd.db.repository.EloOkudRepository;
import ru.ixravik.delta.psd.db.repository.LdvFinApplRepository;
import ru.ixravik.delta.psd.db.repository.LdvFinColumnRepository;
import ru.ixravik.delta.psd.db.repository.LdvFinConstlRepository;
import ru.ixravik.delta.psd.db.repository.LdvFinStringRepository;
import ru.ixravik.delta.psd.profile.model.dto.BankDto;
import ru.ixravik.delta.psd.profile.service.ProfileParService;
import ru.ixravik.delta.psd.shellapi.exception.logger.LogActionBeginException;
import ru.ixravik.delta.psd.shellapi.model.logger.ActionStates;
import ru.ixravik.delta.psd.shellapi.model.logger.EventStates;
import ru.ixravik.delta.psd.shellapi.model.logger.PluginActions;
import ru.ixravik.delta.psd.shellapi.model.notification.NoticeTopic;
import ru.ixravik.delta.psd.shellapi.service.LoggerService;
import ru.ixravik.delta.psd.shellapi.service.NotificationService;

@Service
public class CsvExportService {

    private static final Logger log = LoggerFactory.getLogger(CsvExportService.class);

    private final FormLoadService formLoadService;
    private final LdvFinColumnRepository ldvFinColumnRepository;
    private final LdvFinApplRepository ldvFinApplRepository;
    private final MenuService menuService;
    private final ProfileParService profileParService;
    private final LoggerService loggerService;
    private final EloOkudRepository eloOkudRepository;
    private final StreamDataProcessService streamDataProcessService;
    private final ConfigService configService;
    private final NotificationService notificationService;
    private final LdvFinStringRepository ldvFinStringRepository;
    private final LdvFinConstlRepository ldvFinConstlRepository;
    private final UserActionService userActionService;

    /**
     * Set from the delta.format.problems.save property, false when absent; when true,
     * writeProblemsToLog also writes its findings to files in the temp folder.
     */
    @Value("${delta.format.problems.save:false}")
    private boolean deltaFormatProblemsSave;

    /**
     * Action id from the last logActionBegin in exportToCSV; writeDataToCSV logs its events and
     * the end of the action against this value.
     */
    private Long actionId;

    public CsvExportService(FormLoadService formLoadService,
                            LdvFinColumnRepository ldvFinColumnRepository,
                            LdvFinApplRepository ldvFinApplRepository,
                            MenuService menuService,
                            ProfileParService profileParService,
                            LoggerService loggerService,
                            EloOkudRepository eloOkudRepository, StreamDataProcessService streamDataProcessService,
                            ConfigService configService, NotificationService notificationService,
                            LdvFinStringRepository ldvFinStringRepository, LdvFinConstlRepository ldvFinConstlRepository,
                            UserActionService userActionService){
        this.formLoadService = formLoadService;
        this.ldvFinColumnRepository = ldvFinColumnRepository;
        this.ldvFinApplRepository = ldvFinApplRepository;
        this.menuService = menuService;
        this.profileParService = profileParService;
        this.loggerService = loggerService;
        this.eloOkudRepository = eloOkudRepository;
        this.streamDataProcessService = streamDataProcessService;
        this.configService = configService;
        this.notificationService = notificationService;
        this.ldvFinStringRepository = ldvFinStringRepository;
        this.ldvFinConstlRepository = ldvFinConstlRepository;
        this.userActionService = userActionService;
    }

    /**
     * Font used for the Word title runs and table cells; paragraphs written by println do not set
     * it.
     */
    private String fontFamily = "Calibri";
    /**
     * Every appendix code seen by writeFormatDescToDoc; it is only traced in writeProblemsToLog.
     */
    private List<String> allCodeList = new ArrayList<>();
    /**
     * Form codes passed to writeFormatDescToDoc, without duplicates; writeProblemsToLog builds one
     * problem line per entry.
     */
    private List<String> formCodes = new ArrayList<>();
    /**
     * Form codes that have a column named "Новая колонка" (case-insensitive).
     */
    private List<String> missedColumnNames = new ArrayList<>();
    /**
     * Form codes with an appendix that has columns but no active record from getEloActive.
     */
    private List<String> missedApplDescs = new ArrayList<>();
    /**
     * Form codes with a non-attribute appendix that has no column metadata.
     */
    private List<String> missedColumnDescs = new ArrayList<>();
    /**
     * Form codes with an appendix whose second add-info value is present but does not mention
     * strcode.
     */
    private List<String> missedStrcodeForms = new ArrayList<>();
    /**
     * Form codes with an appendix for which getDuplAorderCodeList returned a value;
     * duplicateAorderAppls holds the matching appendix codes.
     */
    private List<String> duplicateAorderForms = new ArrayList<>();
    private List<String> duplicateAorderAppls = new ArrayList<>();
    /**
     * Rows for delta_format_problems.txt, filled in writeProblemsToLog from the lists above.
     */
    private List<FormProblemInfo> formProblemInfoList = new ArrayList<>();
    /**
     * Stream appendixes (atype 1) that have no acceptable row codes in ldvFinStringRepository for
     * the date.
     */
    private List<String> missedAcceptableValues = new ArrayList<>();
    /**
     * Appendix codes of stream type (atype 1) met by writeFormatDescToDoc; the size is logged even
     * when the list is empty.
     */
    private List<String> staticApplList = new ArrayList<>();

    /**
     * Divisor that turns heap byte counts into megabytes for the memory log lines.
     */
    private static final int MEGABYTE = 1024 * 1024;
    private static final String  FMT = "dd.MM.yyyy";
    /**
     * Encodings accepted as the output charset; exportToCSV falls back to Windows-1251 when the
     * JVM default is not one of them.
     */
    private static final Charset[] charsets = {Charset.forName("Windows-1251"), StandardCharsets.UTF_8, Charset.forName("cp866")};
    /**
     * Code of the attribute appendix, which is keyed by column code rather than row code; several
     * branches below treat it separately.
     */
    private static final String ATTRIB2 = "$attrib$2";
    private static final String BEGIN_FORM = "BEGIN_FORM";
    private static final String END_FORM = "END_FORM";
    /**
     * Placeholder written in a section header description when the menu has no Key_R expression
     * for the appendix.
     */
    private static final String EMPTY = "$empty$";
    private static final String SEGMENT_CODE = "Код сегмента";
    /**
     * Pattern for "name (code)", e.g. ROW_CODE with STRCODE gives "Код строки (strcode)".
     */
    private static final String FORM_INFO = "%s (%s)";
    private static final String ROW_CODE = "Код строки";
    private static final String STRCODE = "strcode";
    private static final String BEGIN_REPORT = "BEGIN_REPORT";
    private static final String END_REPORT = "END_REPORT";
    private static final String LINE_SEPARATOR = "line.separator";

    /**
     * Synchronized entry point: it opens a logged action, loads the form's data, and hands it to
     * writeDataToCSV, which ends the action. Example: default charset UTF-8 with psd false keeps
     * UTF-8, while psd true or a default such as ISO-8859-1 switches to Windows-1251.
     */
    public synchronized InputStream exportToCSV(FormReq formReq, boolean psd, String fileName) throws MenuFileNotFoundException,
            MenuFileException, MetaDataNotFoundException, TemplateTransformException,
            DataUploadException, MenuTransformException, IOException, LogActionBeginException, SectionSaveException {

        Charset charset = Charset.defaultCharset();
        ArrayList<Charset> _charsets = new ArrayList<>(Arrays.asList(charsets));
        if (psd || !_charsets.contains(charset)) {
            charset = Charset.forName("Windows-1251");
        }

        // Describes the action as OKUD code, internal form code, report date as yyyy-MM-dd, and
        // the bank BIC; the same text with a completion suffix ends the action in writeDataToCSV.
        String info = String.format("Выгрузка данных по форме %s (внутренний код %s) на дату %s КО %s",
                eloOkudRepository.getFormOkud(formReq.getFormCode()), formReq.getFormCode(),
                DateUtil.fromDate(formReq.getRepDate(), "yyyy-MM-dd"),
                formReq.getRepBic());
        // Stored in the field because writeDataToCSV reads it rather than receiving it as a
        // parameter.
        actionId = loggerService.logActionBegin(PluginActions.PSD_FORM_DATA_SAVE, info);
        long start = System.currentTimeMillis();

        // A group value in the request wins; otherwise the menu's group field for the form and
        // date is used. Only the exact string "yes" enables grouped loading below.
        String groupFlag = formReq.getGroup() != null
                ? formReq.getGroup()
                : menuService.getFieldValueFromMenu(formReq.getFormCode(), "group", formReq.getRepDate());
        log.info("exportToCSV: groupFlag '{}'", groupFlag);

        // Appendix code map for the form; getDataFromDB uses it to select the rows to load.
        Map<String, Map> codeMap = formLoadService.getExtCodeMap(formReq);
        Map<String, Map> dataMapDb;
        try {
            dataMapDb = formLoadService.getDataFromDB(formReq, codeMap, groupFlag != null && groupFlag.equals("yes"));
        } catch (OutOfMemoryError e) {
            log.error(e.getMessage());
            loggerService.logActionEnd(actionId,
                    String.format("Ошибка выгрузки данных в формате %s. ", psd?"обмена с ПТК ПСД":"Дельта")
                            + e.getMessage(), ActionStates.ACTION_ERROR);
            throw new DataUploadException("Ошибка выгрузки данных. " + e.getMessage());
        }

        long finish = System.currentTimeMillis();
        // Formats elapsed milliseconds as a clock time, e.g. 1500 ms becomes 1,500,000,000 ns and
        // prints as 00:00:01.500.
        log.info("Выгрузка в CSV. Время выборки данных: {}", LocalTime.ofNanoOfDay(1000000 * (finish - start))
                .format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS")));
        loggerService.logEvent(actionId, "Получены данные из БД",
                this.getClass().getName(), EventStates.EXECUTED);
        // The charset chosen above is passed on; the Delta header also records its name.
        return writeDataToCSV(formReq, dataMapDb, psd, charset, fileName);
    }

    /**
     * Writes nested data of the form appendix code → Key_R value → row code → column code → value.
     * In psd mode, each non-empty value becomes one tab-delimited record in a temp file.
     * Otherwise, rows are comma-separated CSV in memory between
     * BEGIN_REPORT/BEGIN_FORM/END_FORM/END_REPORT lines. Any failure, including missing metadata,
     * ends the action as an error and is rethrown as DataUploadException.
     */
    public InputStream writeDataToCSV(FormReq formReq, Map<String, Map> dataMapDb, boolean psd,
                                    Charset charset, String fileName) throws DataUploadException {

        // psd output uses tabs with backslash escaping and no quoting, so values must not carry
        // raw tabs or newlines; these are replaced before printing. Delta output uses the default
        // comma format.
        CSVFormat format = psd
                ? CSVFormat.TDF.withEscape('\\').withQuoteMode(QuoteMode.NONE)
                : CSVFormat.DEFAULT;
        List<String> missedColumns = new ArrayList<>();
        List<String> missedAppls = new ArrayList<>();

        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
        log.info(String.format("Выгрузка в CSV. Использовано %sМб из %sМб",
                heapUsage.getUsed() / MEGABYTE, heapUsage.getMax() / MEGABYTE));
        log.info("Writing data to the csv printer: defaultCharset '{}' charset '{}'", Charset.defaultCharset(), charset);

        // Builds F + OKUD + _ + form code + _ + report date as yyyyMMdd + .txt. Inside this branch
        // psd is true, so those are the alternatives of the conditionals that apply.
        if (psd && fileName == null) {
            DateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
            Date currentDate = new Date();
            String currentDateTime = dateFormatter.format(currentDate);
            StringBuilder fileNameBuilder = new StringBuilder();
            fileNameBuilder
                    .append("F").append(eloOkudRepository.getFormOkud(formReq.getFormCode())).append("_")
                    .append(psd ? formReq.getFormCode() : formReq.getRepBic()).append("_")
                    .append(psd ? DateUtil.fromDate(formReq.getRepDate(), "yyyyMMdd") : currentDateTime)
                    .append(psd ? ".txt" : ".delta");
            fileName = fileNameBuilder.toString();
        }

        // psd writes straight to a file under the temp folder; otherwise the bytes are kept in
        // memory and returned. Both streams are closed when the block exits, after the return
        // value is built.
        try (OutputStream stream = psd ? new FileOutputStream(tempFile(fileName))
                : new ByteArrayOutputStream();
             CSVPrinter printer = new CSVPrinter(new PrintWriter(new OutputStreamWriter(stream, charset)), format)) {
            long start = System.currentTimeMillis();
            DateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            Date currentDate = new Date();
            String currentDateTime = dateFormatter.format(currentDate);
            String regnom = null;
            String fname = null;
            // Test requests skip the bank lookup and use fixed values. For a real BIC with no bank
            // record, regnom and fname stay null and are appended to the header as the text
            // "null".
            if (!formReq.isTest()) {
                BankDto bank = profileParService.getBankParsByBik(formReq.getRepBic());
                log.trace("writeDataToCSV: bank '{}'", bank);
                if (bank != null) {
                    regnom = bank.getRegnom();
                    fname = bank.getFname();
                }
            } else {
                regnom = "2053";
                fname = "Тестовый банк";
            }
            // The Delta header is printed as one field whose parts are joined by tabs: marker,
            // form code, report date, creation time, registration number, short name, charset
            // name.
            if (!psd) {
                StringBuilder beginReport = new StringBuilder();
                beginReport
                        .append(BEGIN_REPORT).append("\t")
                        .append(formReq.getFormCode()).append("\t")
                        .append(DateUtil.fromDate(formReq.getRepDate(), "dd-MM-yyyy")).append("\t")
                        .append(formReq.isTest() ? "23-06-2025 15:28:41" : currentDateTime).append("\t")    // Время Формирования Файла
                        .append(regnom).append("\t")   // Регистрационный номер
                        .append(fname).append("\t")    // Краткое наименование КО (филиала)
                        .append(charset);
                printer.print(beginReport.toString());
                printer.println();
            }
            // In Delta mode, missing metadata is only recorded here; the exception comes after the
            // whole file is written, so one message lists every affected appendix.
            for (Map.Entry<String, Map> code : dataMapDb.entrySet()) {
                // Column codes from metadata for the appendix and date; in Delta mode their order
                // sets the order of values in each row.
                List<String> colList = ldvFinColumnRepository.getColList(code.getKey(), formReq.getRepDate());
                if (colList.size() == 0 && !psd) {
                    missedColumns.add(code.getKey());
                }
                // getEloActive signals a missing record with NoResultException, which leaves lfa
                // null.
                LdvFinAppl lfa = null;
                try {
                    lfa = formLoadService.getEloActive(new EloReq(code.getKey(), formReq.getRepDate()));
                } catch(NoResultException e) {
                    if (!psd) {
                        missedAppls.add(code.getKey());
                    }
                }
                // Delta mode skips appendixes without a record, because the row layout depends on
                // lfa's atype. psd mode keeps going with lfa null; it never reads it, because
                // every lfa access below first checks !psd.
                if (lfa == null && !psd) {
                    continue;
                }
                Map<String,Map> codeMap = code.getValue();
                for (Map.Entry<String,Map> keyr : codeMap.entrySet()) {
                    // One BEGIN_FORM/END_FORM pair per Key_R value, e.g. BEGIN_FORM, tab, appendix
                    // code, tab, Key_R.
                    if (!psd) {
                        StringBuilder beginForm = new StringBuilder();
                        beginForm.append(BEGIN_FORM).append("\t").append(code.getKey()).append("\t").append(keyr.getKey());
                        printer.print(beginForm.toString());
                        printer.println();
                    }
                    Map<String,Map> keyrMap = keyr.getValue();
                    for(Map.Entry<String,Map> strcode : keyrMap.entrySet()) {
                        Map<String,String> val = strcode.getValue();

                        List<String> data = new ArrayList<>();
                        // Common prefix of every psd record: BIC, report date as dd.MM.yyyy,
                        // appendix code, row code. Column code, cleaned value and Key_R are added
                        // per value.
                        if (psd) {
                            data.add(Integer.toString(formReq.getRepBic()));
                            data.add(DateUtil.fromDate(formReq.getRepDate(), FMT));
                            data.add(code.getKey());
                            data.add(strcode.getKey());
                        }

                        if (code.getKey().equals(ATTRIB2)) {    // для аттрибута !атрибутного! код - это колонка, а значение - это значение колонки
                            for(Map.Entry<String, String> field : val.entrySet()) {
                                if (!psd) {
                                    if (colList.contains(field.getKey())) {
                                        // write only columns known in the metadata
                                        data = Arrays.asList(field.getKey(), field.getValue());
                                        printer.printRecord(data);
                                    }
                                } else {
                                    // A copy of the prefix per value, so the shared prefix in data
                                    // is not extended by earlier fields.
                                    List<String> data2 = new ArrayList<>();
                                    data2.addAll(data);
                                    data2.add(field.getKey());

                                    // Newlines become a space and tabs become four spaces, because
                                    // psd output is tab-delimited without quoting.
                                    String buffer = Pattern.compile("\n").matcher(field.getValue()).replaceAll(" ");
                                    data2.add(Pattern.compile("\t").matcher(buffer).replaceAll("    "));
                                    data2.add(keyr.getKey());
                                    printer.printRecord(data2);
                                }
                            }
                        } else {
                            // Stream forms (atype 1) start each Delta row with the row code, since
                            // their rows are not identified by position.
                            if (!psd && lfa.getAtype() == 1) {  // для потоковой формы нужно строковый код
                                data.add(strcode.getKey());
                            }
                            // Values are written in metadata column order, with null where a
                            // column has no value. A row where every value is null or empty is
                            // skipped; continue moves to the next row code.
                            boolean isEmpty = true;
                            if (val != null) {
                                if (!psd) {
                                    for(String col : colList) {
                                        data.add(val.get(col));
                                        if (val.get(col) != null && !val.get(col).equals("")) {
                                            isEmpty = false;
                                        }
                                    }
                                    if (isEmpty) continue;
                                    printer.printRecord(data);
                                } else {
                                    // psd emits one record per stored column value, e.g. [BIC,
                                    // date, code, strcode, column, value, Key_R]. Values equal to
                                    // the empty string are not printed.
                                    for (Map.Entry<String, String> entry : val.entrySet()) {
                                        List<String> data2 = new ArrayList<>();
                                        data2.addAll(data);
                                        data2.add(entry.getKey());

                                        String buffer = Pattern.compile("\n").matcher(entry.getValue()).replaceAll(" ");
                                        data2.add(Pattern.compile("\t").matcher(buffer).replaceAll("    "));
                                        data2.add(keyr.getKey());
                                        if (entry.getValue() != null && !entry.getValue().equals("")) {
                                            printer.printRecord(data2);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (!psd) {
                        StringBuilder endForm = new StringBuilder();
                        endForm.append(END_FORM).append("\t").append(code.getKey()).append("\t").append(keyr.getKey());
                        printer.print(endForm.toString());
                        printer.println();
                    }
                }
            }
            // END_REPORT closes the Delta file after the last section.
            if (!psd) {
                String endReport = END_REPORT;
                printer.print(endReport);
                printer.println();
            }
            // Needed before the bytes or the file are read below, because the printer is still
            // open at that point and may hold buffered text.
            printer.flush();
            loggerService.logEvent(actionId, "Данные выгружены",
                    this.getClass().getName(), EventStates.EXECUTED);
            long finish = System.currentTimeMillis();
            log.info("Выгрузка в CSV. Время обработки данных: {}", LocalTime.ofNanoOfDay(1000000 * (finish - start))
                    .format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS")));
            heapUsage = memoryBean.getHeapMemoryUsage();
            log.info(String.format("Выгрузка в CSV. Использовано %sМб из %sМб",
                    heapUsage.getUsed() / MEGABYTE, heapUsage.getMax() / MEGABYTE));

            String message1 = null;
            if(!missedColumns.isEmpty()) {
                message1 = String.format("В таблице ldv_fin_column отсутствуют МД для приложений: %s", missedColumns);
            }
            String message2 = null;
            if(!missedAppls.isEmpty()) {
                message2 = String.format("В таблице ldv_fin_appl отсутствуют МД для приложений: %s", missedAppls);
            }
            // Both lists are filled only in Delta mode, so psd exports never fail here. The
            // combined message puts a newline between the two parts when both are present.
            if(!missedColumns.isEmpty() || !missedAppls.isEmpty()) {
                throw new MetaDataNotFoundException((message1 != null ? message1 : "")
                        + (message1 != null && message2 != null ? "\n" : "")
                        + (message2 != null ? message2 : ""));
            }

            String info = String.format("Выгрузка данных по форме %s (внутренний код %s) на дату %s КО %s выполнена",
                    eloOkudRepository.getFormOkud(formReq.getFormCode()), formReq.getFormCode(),
                    DateUtil.fromDate(formReq.getRepDate(), "yyyy-MM-dd"),
                    formReq.getRepBic());
            loggerService.logActionEnd(actionId, info, ActionStates.EXECUTED);
            userActionService.logAction(formReq, ActionCode.DATA_EXPORT_DELTA);

            // With a file name given, a Delta export is also saved to the temp folder. A write
            // failure there is only logged and the in-memory result is still returned.
            if (!psd && fileName != null) {
                ByteArrayOutputStream baos = (ByteArrayOutputStream) stream;
                try (OutputStream outputStream = new FileOutputStream(tempFile(fileName))) {
                    baos.writeTo(outputStream);
                } catch (IOException e) {
                    log.error(e.getMessage());
                }
            }

            // For psd, the file written above is reopened for reading; the caller owns this stream
            // and must close it to release the file.
            return psd ? new FileInputStream(tempFile(fileName))
                    : new ByteArrayInputStream(((ByteArrayOutputStream) stream).toByteArray());
        } catch (Exception e) {
            log.error(e.getMessage());
            loggerService.logActionEnd(actionId,
                    String.format("Ошибка выгрузки данных в формате %s. ", psd?"обмена с ПТК ПСД":"Дельта")
                            + e.getMessage(), ActionStates.ACTION_ERROR);
            throw new DataUploadException("Ошибка выгрузки данных. " + e.getMessage());
        }
    }

    /**
     * Resolves a file name inside the configured temp folder. Names that normalize outside it or
     * to the folder itself raise IOException. For example, "a/../b.txt" becomes <temp>/b.txt and
     * is accepted, while "../b.txt", "." or "" are rejected.
     */
    private File tempFile(String fileName) throws IOException {
        Path base = new File(configService.getPathTemp() + File.separator).toPath().toAbsolutePath().normalize();
        Path file = new File(configService.getPathTemp() + File.separator + fileName).toPath().toAbsolutePath().normalize();
        if (!file.startsWith(base) || file.equals(base)) {
            throw new IOException("Недопустимое имя файла: " + fileName);
        }
        return file.toFile();
    }

    /**
     * For normal appendixes, returns their column metadata as is. For the attribute appendix it
     * keeps only the columns listed in the first constant row for the Key_R and date whose value
     * is not $closed$.
     */
    private List<LdvFinColumn> getColumnList(String code, String attrKeyr, Date repDate) {
        List<LdvFinColumn> finColumnList = ldvFinColumnRepository.getFinColumn(code, repDate);
        log.trace("writeFormatDescToTxt: finColumnList '{}'", finColumnList);
        if (code.equals(ATTRIB2)) {
            List<LdvFinConstl> finConstlList = ldvFinConstlRepository.getByCodeAndKeyrAndBdate(code, attrKeyr, repDate);
            log.trace("writeFormatDescToTxt: finConstlList '{}'", finConstlList);
            // With no constant row for the attribute Key_R, the attribute appendix has no columns;
            // callers treat that as nothing to describe.
            if (finConstlList.isEmpty()) {
                return new ArrayList<>();
            } else {
                // The first constant row's val string is parsed into column code → value. Example:
                // columns A, B, C with map {A: "1", B: "$CLOSED$"} puts B and C on the removal
                // list and leaves [A].
                Map<String, String> valMap = formLoadService.parseValString(finConstlList.get(0).getVal());
                log.trace("writeFormatDescToTxt: valMap '{}'", new Gson().toJson(valMap));
                List<LdvFinColumn> finColumnListClosed = new ArrayList<>();
                for (LdvFinColumn col : finColumnList) {
                    if (valMap.containsKey(col.getColcode())) {
                        if (!valMap.get(col.getColcode()).equalsIgnoreCase("$closed$"))
                            continue;
                    }
                    finColumnListClosed.add(col);
                }
                log.trace("writeFormatDescToTxt: finColumnListClosed '{}'", finColumnListClosed);
                // Removal goes through List.remove, which matches on LdvFinColumn.equals, and
                // changes the list returned by the repository.
                if (!finColumnListClosed.isEmpty()) {
                    for (LdvFinColumn col : finColumnListClosed) {
                        finColumnList.remove(col);
                    }
                }
            }
        }
        return finColumnList;
    }

    /**
     * Builds a UTF-8 plain-text description of the Delta layout for one form: report header
     * fields, a section header, column list and footer for each appendix, then END_REPORT. It
     * throws MetaDataNotFoundException after writing if any appendix lacks columns or an active
     * record.
     */
    public ByteArrayInputStream writeFormatDescToTxt(FormReq formReq) throws DataUploadException,
            MenuFileNotFoundException, MetaDataNotFoundException, MenuFileException, TemplateTransformException {

        log.info("writeFormatDescToTxt: formReq '{}'", formReq);
        List<String> missedColumns = new ArrayList<>();
        List<String> missedAppls = new ArrayList<>();

        try (ByteArrayOutputStream stream = new ByteArrayOutputStream();
             PrintWriter printer = new PrintWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8), true)) {

            printer.println("Первая строка файла является заголовком и содержит следующие реквизиты, " +
                    "разделенные знаком табуляции:");
            // Placeholder descriptions, one per line, in the same order as the tab-separated
            // BEGIN_REPORT fields that writeDataToCSV writes.
            List<String> data = Arrays.asList(BEGIN_REPORT,    // Тип строки
                    "Условный код формы ("
                            + formReq.getFormCode() + ")",  // Идентификатор формы данных
                    "Отчетная дата в формате дд-мм-гггг или гггг-мм-дд",   // Дата формы данных
                    "Дата и время формирования дд-мм-гггг чч:мм:сс",   // Дата и время начала сбора и формирования файла данных
                    "Регистрационный номер КО",    // Регистрационный номер отчитывающейся кредитной организации (филиала) в Банке России
                    "Краткое наименование КО",   // Краткое наименование отчитывающейся кредитной организации (филиала) в Банке России
                    "Кодировка файла (windows-1251, UTF-8, cp866)"
            );
            for(String field : data) {
                printer.println(String.format("%s", field));
            }

            Map<String,Map> codeMap = formLoadService.getExtCodeMap(formReq);

            // формируем список кодов по которым мы не пропустим заголовочные строки
            List<String> codeList = new ArrayList<>();
            for (Map.Entry<String,Map> code : codeMap.entrySet()) {
                codeList.add(code.getKey());
            }

            printer.println(); // пустая строка
            // The attribute Key_R comes from the form, or from its group when the form has none;
            // getColumnList uses it for the attribute appendix.
            String attrKeyr = formLoadService.getAttrKeyr(formReq);
            if (attrKeyr == null) {
                attrKeyr = formLoadService.getAttrKeyrForGroup(formReq);
            }
            log.trace("writeFormatDescToTxt: attrKeyr '{}'", attrKeyr);

            // The attribute appendix is left out of the listed section codes when no columns
            // remain open for it.
            if (getColumnList(ATTRIB2, attrKeyr, formReq.getRepDate()).isEmpty()) {
                codeList.remove(ATTRIB2);
            }

            printer.println(String.format("Далее идут разделы с данными %s. Структура раздела " +
                    "определятся типом приложения в модели метаданных.", codeList));   // Начало сегмента
            log.trace("writeFormatDescToTxt: codeMap '{}'", codeMap);
            for (Map.Entry<String,Map> code : codeMap.entrySet()) {
                List<LdvFinColumn> finColumnList = getColumnList(code.getKey(), attrKeyr, formReq.getRepDate());
                // Non-attribute appendixes without columns are recorded as missing. An attribute
                // appendix without columns is skipped silently, because that only means every
                // attribute column is closed.
                if (finColumnList.isEmpty() && !code.getKey().equals(ATTRIB2)) {
                    missedColumns.add(code.getKey());
                } else {
                    if (finColumnList.isEmpty()) {
                        continue;
                    }
                    LdvFinAppl lfa = null;
                    // A missing active record is recorded and the section is left out, since its
                    // name and atype are needed for the text.
                    try {
                        lfa = formLoadService.getEloActive(new EloReq(code.getKey(), formReq.getRepDate()));
                    } catch(NoResultException e) {
                        missedAppls.add(code.getKey());
                        continue;
                    }

                    printer.println(); // пустая строка
                    printer.println(String.format("Заголовок раздела %s (%s) представляет собой строку со " +
                            "следующими реквизитами, разделенными знаком табуляции:", code.getKey(), lfa.getName()));
                    String keyrExpr = null;
                    // Section headers describe the third field as the segment code when the menu
                    // has a Key_R expression for the appendix, or as $empty$ when it does not. The
                    // attribute section shows the actual attribute Key_R.
                    if (!code.getKey().equals(ATTRIB2)) {
                        keyrExpr = menuService.getFieldValueFromMenu(code.getKey(), "Key_R", formReq.getRepDate());
                        log.debug("writeFormatDescToTxt: code '{}' Key_R '{}'", code.getKey(), keyrExpr);
                        data = Arrays.asList(BEGIN_FORM,    // Тип строки
                                code.getKey(), // Идентификатор сегмента
                                keyrExpr == null ? EMPTY : SEGMENT_CODE // Код сегмента
                        );
                    } else {
                        data = Arrays.asList(BEGIN_FORM, code.getKey(), attrKeyr);
                    }
                    for(String field : data) {
                        printer.println(String.format("%s", field));
                    }

                    if (!code.getKey().equals(ATTRIB2)) {
                        printer.println(String.format("Каждая строка раздела %s (%s) состоит из значений, разделенных запятой:",
                                code.getKey(), lfa.getName()));
                    } else {
                        printer.println(String.format("Каждая строка раздела %s (%s) состоит из кода колонки и значения колонки, разделенных запятой:",
                                code.getKey(), lfa.getName()));
                    }

                    data = new ArrayList<>();
                    // Stream appendixes list the row code first, matching the leading strcode that
                    // writeDataToCSV writes for atype 1.
                    if (lfa.getAtype() == 1) {
                        data.add(String.format(FORM_INFO, ROW_CODE, STRCODE));
                    }
                    for(LdvFinColumn col : finColumnList) {
                        data.add(String.format(FORM_INFO, col.getName(), col.getColcode()));
                    }
                    for(String field : data) {
                        printer.println(field);
                    }

                    printer.println("Раздел заканчивается строкой со следующими реквизитами, разделенными знаком табуляции:");

                    if (!code.getKey().equals(ATTRIB2)) {
                        data = Arrays.asList(END_FORM,    // Тип строки
                                code.getKey(), // Идентификатор сегмента
                                keyrExpr == null ? EMPTY : SEGMENT_CODE // Код сегмента
                        );
                    } else {
                        data = Arrays.asList(END_FORM, code.getKey(), attrKeyr);
                    }
                    for(String field : data) {
                        printer.println(String.format("%s", field));
                    }
                }
            }
            printer.println();
            printer.println("Файл заканчивается строкой:");
            printer.println(END_REPORT);

            String message1 = null;
            if(!missedColumns.isEmpty()) {
                message1 = String.format("В таблице ldv_fin_column отсутствуют МД для приложений: %s", missedColumns);
            }
            String message2 = null;
            if(!missedAppls.isEmpty()) {
                message2 = String.format("В таблице ldv_fin_appl отсутствуют МД для приложений: %s", missedAppls);
            }
            // Raised after the text is complete but before it is returned; the catch below does
            // not handle it, so it reaches the caller as is.
            if(!missedColumns.isEmpty() || !missedAppls.isEmpty()) {
                throw new MetaDataNotFoundException((message1 != null ? message1 : "")
                        + (message1 != null && message2 != null ? "\n" : "")
                        + (message2 != null ? message2 : ""));
            }

            return new ByteArrayInputStream(stream.toByteArray());
        } catch (IOException | MenuTransformException e) {
            log.error(e.getMessage());
            throw new DataUploadException("Txt writing error: " + e.getMessage());
        }
    }

    /**
     * Builds the same layout description as writeFormatDescToTxt as a Word document, with a table
     * of positions, codes, names, types and formats per section. Instead of throwing for missing
     * metadata, it adds findings to the instance problem lists that writeProblemsToLog reports.
     * Those lists keep growing across calls until uploadDescFromDb replaces them.
     */
    public ByteArrayInputStream writeFormatDescToDoc(FormReq formReq) throws DataUploadException,
            MenuFileNotFoundException, MetaDataNotFoundException, TransformerException, MenuFileException, TemplateTransformException {

        log.info("writeFormatDescToDoc: formReq '{}'", formReq);
        String okud = eloOkudRepository.getFormOkud(formReq.getFormCode());
        // Form codes are stored once each, so repeated calls for the same form add one line to the
        // problem file.
        if (!formCodes.contains(formReq.getFormCode())) {
            formCodes.add(formReq.getFormCode());
        }

        try {

            XWPFDocument document = new XWPFDocument();

            XWPFParagraph title = document.createParagraph();
            title.setAlignment(ParagraphAlignment.CENTER);
            XWPFRun titleRun = title.createRun();
            titleRun.setText(String.format("Описание формата Дельта для формы %s", okud));
            titleRun.addBreak();
            // The title's second line is the form's name from its active record for the report
            // date.
            titleRun.setText(String.format("\"%s\"", formLoadService.getEloActive(new EloReq(formReq.getFormCode(), formReq.getRepDate())).getName()));
            titleRun.addBreak();
            titleRun.setText(String.format("по состоянию на %s", DateUtil.fromDate(formReq.getRepDate(), "dd.MM.yyyy")));
            titleRun.setBold(true);
            titleRun.setFontFamily(fontFamily);
            titleRun.setFontSize(14);

            String text = "Первая строка файла является заголовком и содержит следующие реквизиты, разделенные знаком табуляции:";
            println(document, ParagraphAlignment.BOTH, text);

            List<String> data = Arrays.asList(BEGIN_REPORT,    // Тип строки
                    "Условный код формы ("
                            + formReq.getFormCode() + ")",  // Идентификатор формы данных
                    "Отчетная дата в формате дд-мм-гггг или гггг-мм-дд",   // Дата формы данных
                    "Дата и время формирования дд-мм-гггг чч:мм:сс",   // Дата и время начала сбора и формирования файла данных
                    "Регистрационный номер КО",    // Регистрационный номер отчитывающейся кредитной организации (филиала) в Банке России
                    "Краткое наименование КО",   // Краткое наименование отчитывающейся кредитной организации (филиала) в Банке России
                    "Кодировка файла (windows-1251, UTF-8, cp866)"
            );
            for(String field : data) {
                println(document, ParagraphAlignment.LEFT, field);
            }

            Map<String,Map> codeMap = formLoadService.getExtCodeMap(formReq);

            // формируем список кодов по которым мы не пропустим заголовочные строки
            List<String> codeList = new ArrayList<>();
            for (Map.Entry<String,Map> code : codeMap.entrySet()) {
                codeList.add(code.getKey());
                allCodeList.add(code.getKey());
                // An add-info value that exists but has no "strcode" in any letter case marks the
                // form; a null value marks nothing.
                String addInfo1 = ldvFinApplRepository.getAddInfoValue2(code.getKey(), formReq.getRepDate());
                if (addInfo1 != null && !addInfo1.toLowerCase().contains("strcode")) log.trace("writeFormatDescToDoc: formReq.getFormCode() '{}' addInfo1 '{}'", formReq.getFormCode(), code.getKey());
                if (addInfo1 != null && !addInfo1.toLowerCase().contains("strcode") && !missedStrcodeForms.contains(formReq.getFormCode())) {
                    missedStrcodeForms.add(formReq.getFormCode());
                }
                // A non-null result counts as duplicate aorder values for the appendix, recorded
                // under both the appendix and the form.
                String code1 = ldvFinColumnRepository.getDuplAorderCodeList(code.getKey(), formReq.getRepDate());
                if (code1 != null && !duplicateAorderAppls.contains(code.getKey())) {
                    duplicateAorderAppls.add(code.getKey());
                }
                if (code1 != null && !duplicateAorderForms.contains(formReq.getFormCode())) {
                    duplicateAorderForms.add(formReq.getFormCode());
                }
            }
            String attrKeyr = formLoadService.getAttrKeyr(formReq);
            if (attrKeyr == null) {
                attrKeyr = formLoadService.getAttrKeyrForGroup(formReq);
            }
            log.trace("writeFormatDescToDoc: attrKeyr '{}'", attrKeyr);

            // As in the text variant, the attribute code is removed from the section list when it
            // has no open columns.
            if (getColumnList(ATTRIB2, attrKeyr, formReq.getRepDate()).isEmpty()) {
                codeList.remove(ATTRIB2);
            }

            println(document, ParagraphAlignment.BOTH, "");

            println(document, ParagraphAlignment.BOTH, String.format("Далее идут разделы с данными %s. Структура раздела " +
                    "определятся типом приложения в модели метаданных.", codeList));   // Начало сегмента

            log.trace("writeFormatDescToDoc: codeMap '{}'", codeMap);

            for (Map.Entry<String,Map> code : codeMap.entrySet()) {
                List<LdvFinColumn> finColumnList = getColumnList(code.getKey(), attrKeyr, formReq.getRepDate());
                // Missing columns and missing active records are recorded per form code, each form
                // at most once per list.
                if (finColumnList.isEmpty() && !code.getKey().equals(ATTRIB2)) {
                    if (!missedColumnDescs.contains(formReq.getFormCode())) {
                        missedColumnDescs.add(formReq.getFormCode());
                    }
                }

                // Only appendixes with columns produce a section; others add nothing to the
                // document.
                if (!finColumnList.isEmpty()) {
                    LdvFinAppl lfa = null;
                    try {
                        lfa = formLoadService.getEloActive(new EloReq(code.getKey(), formReq.getRepDate()));
                    } catch(NoResultException e) {
                        if (!missedApplDescs.contains(formReq.getFormCode())) {
                            missedApplDescs.add(formReq.getFormCode());
                        }
                        continue;
                    }

                    println(document, ParagraphAlignment.BOTH, "");

                    println(document, ParagraphAlignment.BOTH, String.format("Заголовок раздела %s (%s) представляет собой строку со " +
                            "следующими реквизитами, разделенными знаком табуляции:", code.getKey(), lfa.getName()));

                    String keyrExpr = null;
                    if (!code.getKey().equals(ATTRIB2)) {
                        keyrExpr = menuService.getFieldValueFromMenu(code.getKey(), "Key_R", formReq.getRepDate());
                        log.debug("writeFormatDescToDoc: code '{}' Key_R '{}'", code.getKey(), keyrExpr);
                        data = Arrays.asList(BEGIN_FORM,    // Тип строки
                                code.getKey(), // Идентификатор сегмента
                                keyrExpr == null ? EMPTY : SEGMENT_CODE // Код сегмента
                        );
                    } else {
                        data = Arrays.asList(BEGIN_FORM, code.getKey(), attrKeyr);
                    }
                    for(String field : data) {
                        println(document, ParagraphAlignment.LEFT, field);
                    }

                    if (!code.getKey().equals(ATTRIB2)) {
                        println(document, ParagraphAlignment.BOTH, String.format("Каждая строка раздела %s (%s) состоит из значений следующих колонок, разделенных запятой:",
                                code.getKey(), lfa.getName()));
                    } else {
                        println(document, ParagraphAlignment.BOTH, String.format("Каждая строка раздела %s (%s) состоит из кода колонки и значения колонки, разделенных запятой:",
                                code.getKey(), lfa.getName()));
                    }

                    // A new table starts with one row of one cell; the header call below fills
                    // that row and adds the other header cells.
                    XWPFTable table = document.createTable();

                    if (!code.getKey().equals(ATTRIB2)) {
                        addRowInTable(table, true,
                                new ParagraphAlignment[] {ParagraphAlignment.CENTER, ParagraphAlignment.CENTER, ParagraphAlignment.CENTER,
                                        ParagraphAlignment.CENTER, ParagraphAlignment.CENTER},
                                new String[] {"Номер позиции", "Код колонки", "Наименование колонки", "Тип данных", "Формат данных"});
                    } else {
                        addRowInTable(table, true,
                                new ParagraphAlignment[] {ParagraphAlignment.CENTER, ParagraphAlignment.CENTER, ParagraphAlignment.CENTER},
                                new String[] {"Код колонки", "Наименование колонки", "Тип данных"});
                    }

                    data = new ArrayList<>();
                    // Position counter for the first table column; a stream appendix takes 1 for
                    // the strcode row, so its first real column is numbered 2.
                    int i = 1;
                    if (lfa.getAtype() == 1) {  // потоковая форма
                        data.add(String.format(FORM_INFO, ROW_CODE, STRCODE));
                        if (!staticApplList.contains(code.getKey()))  staticApplList.add(code.getKey());

                        // Acceptable row codes go into the format column of the strcode row, with
                        // brackets removed, e.g. [a, b] becomes "a, b". An empty list records the
                        // appendix in missedAcceptableValues.
                        List<String> acceptableValueList = ldvFinStringRepository.getByCodeAndBdate(code.getKey(), formReq.getRepDate());
                        if (acceptableValueList.isEmpty() && !missedAcceptableValues.contains(code.getKey())) {
                            missedAcceptableValues.add(code.getKey());
                        }

                        addRowInTable(table, false,
                                new ParagraphAlignment[] {ParagraphAlignment.CENTER, ParagraphAlignment.LEFT, ParagraphAlignment.BOTH,
                                        ParagraphAlignment.CENTER, ParagraphAlignment.LEFT},
                                new String[] {"1", STRCODE, ROW_CODE, "S", acceptableValueList.toString().replaceAll("\\[|\\]", "")});
                        i++;
                    }
                    for(LdvFinColumn col : finColumnList) {
                        // A column still named "Новая колонка" marks the form in
                        // missedColumnNames.
                        if (col.getName().equalsIgnoreCase("Новая колонка") && !missedColumnNames.contains(formReq.getFormCode())) {
                            missedColumnNames.add(formReq.getFormCode());
                        }
                        data.add(String.format(FORM_INFO, col.getName(), col.getColcode()));
                        // Format is shown only for numeric columns (type N). Attribute rows pass a
                        // trailing null, which addRowInTable skips, so only their three cells are
                        // filled.
                        if (!code.getKey().equals(ATTRIB2)) {
                            addRowInTable(table, false,
                                    new ParagraphAlignment[] {ParagraphAlignment.CENTER, ParagraphAlignment.LEFT, ParagraphAlignment.BOTH,
                                            ParagraphAlignment.CENTER, ParagraphAlignment.LEFT},
                                    new String[] {String.valueOf(i++), col.getColcode(), col.getName(), col.getAtype(),
                                    col.getAtype().equals("N") ? col.getFormat() : ""});
                        } else {
                            addRowInTable(table, false,
                                    new ParagraphAlignment[] {ParagraphAlignment.LEFT, ParagraphAlignment.BOTH, ParagraphAlignment.CENTER},
                                    new String[] {col.getColcode(), col.getName(), col.getAtype(), null});
                        }
                    }
                    println(document, ParagraphAlignment.BOTH, "Раздел заканчивается строкой со следующими реквизитами, разделенными знаком табуляции:");
                    if (!code.getKey().equals(ATTRIB2)) {
                        data = Arrays.asList(END_FORM,    // Тип строки
                                code.getKey(), // Идентификатор сегмента
                                keyrExpr == null ? EMPTY : SEGMENT_CODE // Код сегмента
                        );
                    } else {
                        data = Arrays.asList(END_FORM, code.getKey(), attrKeyr);
                    }
                    for(String field : data) {
                        println(document, ParagraphAlignment.LEFT, field);
                    }
                }
            }
            println(document, ParagraphAlignment.LEFT, "");
            println(document, ParagraphAlignment.BOTH, "Файл заканчивается строкой:");
            println(document, ParagraphAlignment.LEFT, END_REPORT);

            // The document is written to memory and both streams are closed before the bytes are
            // wrapped for the caller.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.write(out);
            out.close();
            document.close();

            return new ByteArrayInputStream(out.toByteArray());
        } catch (IOException | MenuTransformException e) {
            log.error(e.getMessage());
            throw new DataUploadException(e.getMessage());
        }
    }

    /**
     * Appends one paragraph at 12 pt with the given alignment; an empty string gives a blank line.
     */
    private void println(XWPFDocument document, ParagraphAlignment alignment, String text) {
        XWPFParagraph paragraph = document.createParagraph();
        paragraph.setAlignment(alignment);
        XWPFRun run = paragraph.createRun();
        run.setFontSize(12);
        run.setText(text);
    }

    /**
     * Uses font size 12 for tables in the description document.
     */
    private void addRowInTable(XWPFTable table, Boolean firstRow,
                               ParagraphAlignment[] alignment, String[] text) {
        addRowInTable(table, firstRow, alignment, text, 12);
    }

    /**
     * Fills one table row, one cell per non-null text. The header row reuses the table's first
     * row: its cell 0 is reused and later cells are added. Data rows come from createRow, which
     * gives them as many cells as the first row, so data texts must not exceed the header's cell
     * count.
     */
    private void addRowInTable(XWPFTable table, boolean firstRow,
                               ParagraphAlignment[] alignment, String[] text, int fontSize) {
        XWPFTableRow tableRow;
        if (firstRow) {
            tableRow = table.getRow(0);
        } else {
            tableRow = table.createRow();
        }

        int i = 0;
        for (String s : text) {
            // Null entries leave their cell untouched; the index still advances, so alignment[i]
            // stays matched to the text position.
            if (s != null) {
                XWPFTableCell cell;
                if (firstRow && i > 0) {
                    cell = tableRow.addNewTableCell();
                } else {
                    cell =  tableRow.getCell(i);
                }

                // Drops the cell's default empty paragraph so the cell holds only the formatted
                // one.
                cell.removeParagraph(0);
                XWPFParagraph addParagraph = cell.addParagraph();
                addParagraph.setAlignment(alignment[i]);
                // Left and right padding inside the cell, in twentieths of a point.
                addParagraph.setIndentationLeft(50);
                addParagraph.setIndentationRight(50);
                XWPFRun run = addParagraph.createRun();

                setRun(run, fontFamily, fontSize, s, firstRow);
            }
            i++;
        }
    }

    /**
     * Applies font, size, optional text and bold; callers pass firstRow as bold, so header cells
     * are bold.
     */
    private void setRun(XWPFRun run , String fontFamily, int fontSize, String text, Boolean bold) {
        run.setFontFamily(fontFamily);
        run.setFontSize(fontSize);
        if (text != null) {
            run.setText(text);
        }
        run.setBold(bold);
    }


    /**
     * Synchronized batch: for each report in the JSON array it calls
     * streamDataProcessService.uploadDesc, reports progress, logs collected problems, and returns
     * a zip of the resulting files from the docs folder.
     */
    public synchronized ByteArrayInputStream uploadDescFromDb(String selectedReports, Date repdate) throws IOException {

        // Expects a JSON array of ReportInfo objects; the code, BIK and date of each become a
        // FormReq.
        ReportInfo[] reports = new Gson().fromJson(selectedReports, ReportInfo[].class);
        log.debug("uploadDescFromDb: reports '{}' repdate '{}'", Arrays.asList(reports), DateUtil.fromDate(repdate));
        String docPath = configService.getPathDataUpload() + File.separator + "docs";

        // Fresh lists, so the problem report covers only what is added during this batch and not
        // earlier calls to writeFormatDescToDoc.
        allCodeList = new ArrayList<>();
        formCodes = new ArrayList<>();
        missedColumnNames = new ArrayList<>();
        missedApplDescs = new ArrayList<>();
        missedColumnDescs = new ArrayList<>();
        missedStrcodeForms = new ArrayList<>();
        duplicateAorderForms = new ArrayList<>();
        duplicateAorderAppls = new ArrayList<>();
        formProblemInfoList = new ArrayList<>();
        missedAcceptableValues = new ArrayList<>();
        staticApplList = new ArrayList<>();

        File folder = new File(docPath);
        // mkdir creates only the last folder level, so the upload path itself must already exist.
        if (!folder.exists()) folder.mkdir();

        List<String> descFiles = new ArrayList<>();
        int cnt = 0;
        for (ReportInfo report : reports) {
            // A non-null repdate applies to every report; otherwise each report's own date string
            // is converted.
            FormReq formReq = FormReq.builder()
                    .formCode(report.getCode())
                    .repBic(report.getBik())
                    .repDate(repdate == null ? DateUtil.toDate(report.getDate()) : repdate)
                    .build();
            // A failing report is logged and skipped, so the archive holds files only for the
            // reports that succeeded.
            try {
                descFiles.add(streamDataProcessService.uploadDesc(formReq));
            } catch (Exception e) {
                log.error(e.getMessage());
            }
            cnt++;
            // Integer percentage after each report, e.g. with 3 reports: 33, 66, 100.
            refreshProgressBar(cnt * 100 / reports.length);
        }

        // Runs after the loop so the report includes problems found for the whole batch.
        writeProblemsToLog();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(bos);
        // Each name returned by uploadDesc is resolved inside the docs folder, and the zip entry
        // keeps only the file's base name.
        for (String descFile : descFiles) {
            File fileToZip = new File(docPath, descFile);
            FileInputStream fis = new FileInputStream(fileToZip);
            ZipEntry zipEntry = new ZipEntry(fileToZip.getName());
            try {
                zos.putNextEntry(zipEntry);
                IOUtils.copy(fis, zos);
            } catch (IOException e) {
                log.error(e.getMessage());
            } finally {
                fis.close();
            }
        }
        // Closes the last entry before the archive is finished and its bytes are read.
        zos.closeEntry();
        zos.close();
        return new ByteArrayInputStream(bos.toByteArray());
    }

    /**
     * Sends the percentage under the key data to the DESC_PROGRESS topic; the send result is only
     * logged.
     */
    private void refreshProgressBar(int percent) {
        log.debug("refreshProgressBar: percent '{}'", percent);
        String info = "Обновление процента выполнения операции групповой выгрузки описаний формата Дельта";
        Map<String, Object> map = new HashMap<>();
        try {
            map.put("data", percent);
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        log.debug("refreshProgressBar: map '{}'", map);
        boolean result = notificationService.sendMessage(NoticeTopic.DESC_PROGRESS, info, map);
        log.debug("refreshProgressBar: result '{}' info '{}'", result, info);
    }

    /**
     * Logs the collected problem lists as warnings. When deltaFormatProblemsSave is on, it also
     * writes empty_column_names.txt and delta_format_problems.txt to the temp folder.
     */
    private void writeProblemsToLog() throws IOException {
        log.trace("uploadDescFromDb: allCodeList.size '{}' allCodeList '{}'", allCodeList.size(), allCodeList);
        // The list of processed forms is logged only when a name, appendix or column problem was
        // found.
        if (!missedColumnNames.isEmpty() || !missedApplDescs.isEmpty() || !missedColumnDescs.isEmpty()) {
            log.warn("uploadDescFromDb: formCodes.size '{}' formCodes '{}'", formCodes.size(), formCodes);
        }
        if (!missedColumnNames.isEmpty()) {
            log.warn("uploadDescFromDb: missedColumnNames.size '{}' missedColumnNames '{}'", missedColumnNames.size(), missedColumnNames);
        }
        if (!missedApplDescs.isEmpty()) {
            log.warn("uploadDescFromDb: missedApplDescs.size '{}' missedApplDescs '{}'", missedApplDescs.size(), missedApplDescs);
        }
        if (!missedColumnDescs.isEmpty()) {
            log.warn("uploadDescFromDb: missedColumnDescs.size '{}' missedColumnDescs '{}'", missedColumnDescs.size(), missedColumnDescs);
        }
        if (!missedStrcodeForms.isEmpty()) {
            log.warn("uploadDescFromDb: missedStrcodeForms.size '{}' missedStrcodeForms '{}'", missedStrcodeForms.size(), missedStrcodeForms);
        }
        if (!duplicateAorderForms.isEmpty()) {
            log.warn("uploadDescFromDb: duplicateAorderForms.size '{}' duplicateAorderForms '{}'", duplicateAorderForms.size(), duplicateAorderForms);
        }
        if (!duplicateAorderAppls.isEmpty()) {
            log.warn("uploadDescFromDb: duplicateAorderAppls.size '{}' duplicateAorderAppls '{}'", duplicateAorderAppls.size(), duplicateAorderAppls);
        }
        log.warn("uploadDescFromDb: staticApplList.size '{}' staticApplList '{}'", staticApplList.size(), staticApplList);
        if (!missedAcceptableValues.isEmpty()) {
            log.warn("uploadDescFromDb: missedAcceptableValues.size '{}' missedAcceptableValues '{}'", missedAcceptableValues.size(), missedAcceptableValues);
        }

        // FileWriter uses the platform default charset, and files with the same names are
        // overwritten.
        if (deltaFormatProblemsSave) {
            // One line per form with a placeholder column name: OKUD code, comma, internal code.
            if (!missedColumnNames.isEmpty()) {
                FileWriter writer = new FileWriter(configService.getPathTemp() + File.separator + "empty_column_names.txt");
                for (String code : missedColumnNames) {
                    writer.write(eloOkudRepository.getFormOkud(code) + ", " + code);
                    writer.write(System.getProperty(LINE_SEPARATOR));
                }
                writer.close();
            }

            // Each form gets - or + per check, where - means the form is in that problem list.
            for (String formCode : formCodes) {
                FormProblemInfo formProblemInfo = FormProblemInfo.builder()
                        .okud(eloOkudRepository.getFormOkud(formCode)).code(formCode)
                        .name(missedColumnNames.contains(formCode) ? "-" : "+")
                        .lfa(missedApplDescs.contains(formCode) ? "-" : "+")
                        .lfc(missedColumnDescs.contains(formCode) ? "-" : "+")
                        .strcode(missedStrcodeForms.contains(formCode) ? "-" : "+")
                        .aorder(duplicateAorderForms.contains(formCode) ? "-" : "+")
                        .build();
                // Placeholder column names alone do not put a form in the problem file; only the
                // lfa, lfc, strcode and aorder checks do.
                if (formProblemInfo.getLfa().equals("-") || formProblemInfo.getLfc().equals("-")
                        || formProblemInfo.getStrcode().equals("-") || formProblemInfo.getAorder().equals("-") ) {
                    formProblemInfoList.add(formProblemInfo);
                }
            }
            // Header naming the columns of each line; the lines come from
            // FormProblemInfo.toString.
            FileWriter writer = new FileWriter(configService.getPathTemp() + File.separator + "delta_format_problems.txt");
            writer.write("ОКУД, Внутренний код, ldv_fin_appl, ldv_fin_column, strcode, aorder");
            writer.write(System.getProperty(LINE_SEPARATOR));
            for (FormProblemInfo formProblemInfo : formProblemInfoList) {
                writer.write(formProblemInfo.toString());
                writer.write(System.getProperty(LINE_SEPARATOR));
            }
            writer.close();
        }
    }

    /**
     * Builds a Word document listing forms in a three-column table (OKUD code, short code, name)
     * at 10 pt.
     */
    public ByteArrayInputStream writeFormListToDoc(List<FormInfo> formInfoList) throws DataUploadException {
        try {
            XWPFDocument document = new XWPFDocument();

            XWPFParagraph title = document.createParagraph();
            title.setAlignment(ParagraphAlignment.CENTER);
            XWPFRun titleRun = title.createRun();
            titleRun.setText("Список форм отчетности расширения «Отчетность КО»");
            titleRun.setBold(true);
            titleRun.setFontFamily(fontFamily);
            titleRun.setFontSize(12);

            XWPFTable table = document.createTable();

            addRowInTable(table, true, new ParagraphAlignment[] {ParagraphAlignment.CENTER, ParagraphAlignment.CENTER, ParagraphAlignment.CENTER},
                    new String[] {"Код формы по ОКУД", "Условный код формы", "Название формы"}, 10);

            // The trailing null is skipped by addRowInTable, so each row fills only the three
            // header cells.
            for (FormInfo form : formInfoList) {
                addRowInTable(table, false,
                        new ParagraphAlignment[]{ParagraphAlignment.CENTER, ParagraphAlignment.CENTER, ParagraphAlignment.BOTH},
                        new String[]{form.getOkud(), form.getName(), form.getCaption(), null}, 10);
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.write(out);
            out.close();
            document.close();

            return new ByteArrayInputStream(out.toByteArray());
        } catch (IOException e) {
            log.error(e.getMessage());
            throw new DataUploadException(e.getMessage());
        }

    }
}
