package ru.ixravik.delta.core;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import ru.ixravik.delta.base.HighPriorityThread;
import ru.ixravik.delta.base.MemoryUsage;
import ru.ixravik.delta.base.OperationTime;
import ru.ixravik.delta.base.StackTrace;
import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.common.utulity.DbType;
import ru.ixravik.delta.core.data.TransFormType;
import ru.ixravik.delta.core.data.Triple;
import ru.ixravik.delta.core.data.UNEdifact;
import ru.ixravik.delta.core.engine.CoreFunc;
import ru.ixravik.delta.core.services.FileInfoPage;
import ru.ixravik.delta.core.services.MessageBox;
import ru.ixravik.delta.core.xml.XMLHelper;
import ru.ixravik.delta.exception.CancelByUserException;

/**
 * Логика загрузки отчетных форм
 */

public final class MainLogic extends MainLogicFunc {
    private static final Logger log = LoggerFactory.getLogger(MainLogic.class);

    /**
     * Признак отладки
     */
    boolean CtrlDebug = false;

    /**
     * Фильтр для отладки JDebug
     */
    private List<String> jdebugFilter;

    /**
     * Признак остановки процесса
     */
    private int GradusStop = 0;

    private String date;              // текущая отчетная дата
    private String code;              // код POSTTYPE
    private String route;             // роутинг, полученный в getRoute

    /**
     * Призак работы в режиме демона
     */
    private boolean daemon = false;

    private Map<String, StoreDataModel.StoreCodeMap> outCodeMap;

    private boolean writeControlProtocol = true; // признак записи протокола контроля при создании xml

    private boolean ignoreXsdError;
    private String validateXsd;

    private Consumer<FileInfoPage>  xsdValidateError;
    private BiFunction<String,String,Integer> xmlFile;

    private SavePart storeIntermediate;

    private static volatile String getXmlNsFromMetaSql;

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
}
