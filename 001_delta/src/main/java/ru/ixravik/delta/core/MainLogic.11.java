package ru.ixravik.delta.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import ru.ixravik.delta.core.data.CtrlFlag;
import ru.ixravik.delta.core.data.LdvBuffer;
import ru.ixravik.delta.core.services.EloBnk;

public final class MainLogic extends MainLogicFunc {

    private static final Logger log = LoggerFactory.getLogger(MainLogic.class);
    private ValueIndexCache ValueIndex;
    private CtrlFlag ctrlFlag = CtrlFlag.UNKNOWN;
    /**
     * The thread-local or shared variant is chosen once, when the object is built.
     */
    private final ThreadVariable tv = MainLogicMultiThreads.isMultiThreads() ? new ThreadVariable.MultiThread()
            : new ThreadVariable.SingleThread();
    private boolean FffFlag = false;


    private String fileFffNum;
    private final Map<String, LdvBuffer> resArray = new HashMap<>();
    private Set<String> summCodeList = new HashSet<>();
    private Set<String> eXclude;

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
                    delta = zRoundStr(String.format("%f", vvla-vvlb)).replace("-", "");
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
        if ("$strcode$, $name$, $arrcode$, $add_info$, $refr$, $aorder$".contains(sarg3)) {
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


}
