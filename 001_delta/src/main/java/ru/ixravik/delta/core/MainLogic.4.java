package ru.ixravik.delta.core;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import ru.ixravik.delta.base.ValueByPtr;
import ru.ixravik.delta.core.engine.CoreFunc;
import ru.ixravik.delta.core.engine.Element;

public final class MainLogic extends MainLogicFunc {
    private final static Logger log = LoggerFactory.getLogger(MainLogic.class);

    private ValueIndexCache ValueIndex;
    boolean CtrlDebug = false;
    private List<Element> elements = null;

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
        // The day count is taken from the month digits alone; the year is not read.
        if (type == 1)
            switch (to_int(date.substring(2, 4))) {
                case 1, 3, 5, 7, 8, 10, 12:
                    return "31";
                case 2:
                    return "28";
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

}
