package ru.ixravik.delta.core;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.async.api.AsyncProcessReport;
import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.core.data.CtrlFlag;
import ru.ixravik.delta.core.data.FormStatus;
import ru.ixravik.delta.core.data.Pair;
import ru.ixravik.delta.core.engine.CoreFactory;
import ru.ixravik.delta.core.engine.CoreFunc;
import ru.ixravik.delta.core.engine.CoreOperator;
import ru.ixravik.delta.core.engine.Element;
import ru.ixravik.delta.core.services.MessageBox;
import ru.ixravik.delta.exception.StopException;

public final class MainLogic extends MainLogicFunc {

    private static final Logger log = LoggerFactory.getLogger(MainLogic.class);

    /**
     * Признак выполненного вычисления (1 - было хотя бы одно вычисление)
     */
    private int CalcFlag = 0;

    private ValueIndexCache ValueIndex;
    boolean CtrlDebug = false;
    private List<String> jdebugFilter;

    private CtrlFlag ctrlFlag = CtrlFlag.UNKNOWN;
    private ThreadList tlErrStrA = new ThreadList(mainLogicMultiThreads, new Supplier<File>() {
        @Override
        public File get() {
            return MainLogic.this.tempPath;
        }
    });

    public String TxtFileFlag = "";

    private AsyncProcessReport asyncProcessReport;

    private String bik;

    private String date;

    private String code;

    private String clientId;
    private boolean daemon = false;


    private List<Element> elements = null;

    private int currentStep = 1; // номер шага для zClearGrid

    private static final Pattern CLEAR_PATTERN = Pattern.compile("\\s+");

    private static final Pattern SQL_DATE_PATTERN = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

    // операция с файлом, которая может завершиться ошибкой ввода-вывода
    @FunctionalInterface
    private interface FileOperationCommand {
        void execute() throws IOException;
    }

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
            for (int i = 0; i < errors.size(); i++) {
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


}
