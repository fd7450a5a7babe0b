/*
 * Rewrites SQL select text that uses ODBC-style brace escapes such as {fn ...} and {d ...} into
 * the dialect of the target database. Each modifySelect overload resolves a DbType, from a DbKind
 * through ConfigService or given directly, and ends in the DbType overload. That overload expands
 * the innermost brace pairs through replaceFn until none remain. It then passes the whole string
 * to replaceSpecific for dialect-wide regex rewrites, MSSQL date arithmetic and collation.
 */
package ru.ixravik.delta.psd.db.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.common.utulity.DbDest;
import ru.ixravik.delta.common.utulity.DbType;

/**
 * Формирование корректного select запроса, в зависимости от БД
 *
 * Преобразование:
 *
 *      {fn replace(x,y,z)} => replace(x,y,z)
 *      {fn ucase(x)} => upper(x)
 *      {fn lcase(x)} => lower(x)
 *      {fn concat(x,y)} => concat(x,y)
 *      {fn char(x)} => chr(x)
 *
 */
@Slf4j
@Service
public class RegExService {

    public enum DbKind {NSI, PSD}

    // Разделитель параметров
    private final String SPLITTER = " ; ";


    @Autowired
    private ConfigService configService;


    /**
     * Преобразование select запроса, *подразумевается*, что все запросы предназначены
     * или для НСИ или или для ПСД /ЭЛО/ДЭП. Различие - по наличию строки "ELO_"
     *
     * Для ДЭП - по префиксу ldv_ или svspr_apr
     */
    public String modifySelect(String sql) {
        log.debug("modifySelect(String sql)");

        // A query counts as NSI only when none of elo_, ldv_ or svspr_apr appears in it, in any
        // letter case; any one of them sends the lookup to the PSD connection.
        return modifySelect(sql,
                // если нет ELO_ И нет ldv_ И НЕТ svspr_apr - считаем, что НСИ
                getDbType(!StringUtils.containsIgnoreCase(sql, "elo_")
                        && !StringUtils.containsIgnoreCase(sql, "ldv_")
                        && !StringUtils.containsIgnoreCase(sql, "svspr_apr") ? DbKind.NSI : DbKind.PSD));
    }


    /**
     * Преобразование select запроса, в зависимости от типа системы БД
     */
    public String modifySelect(String sql, DbKind dbKind) {
        log.debug("modifySelect(String sql, DbKind dbKind): dbKind '{}'", dbKind);
        return modifySelect(sql, getDbType(dbKind));
    }


    /**
     * Преобразование select запроса, в зависимости от типа системы БД
     */
    public String modifySelect(String sql, DbType dbtype) {
        log.debug("modifySelect: sql '{}' dbtype '{}'", sql, dbtype);

        String result = sql;
        // Matches a brace pair whose content holds no other brace, so only the innermost escape of
        // a nested group is found; group 1 is the content without the braces and without leading
        // spaces.
        String replaceFn = "\\{\\s*([^{}]*)\\s*}";
        Pattern patternFn = Pattern.compile(replaceFn, Pattern.CASE_INSENSITIVE);

        boolean finded = true;
        // Each pass rewrites every innermost pair and drops its braces, so nesting unwinds
        // inside-out and the loop ends once no pair is left: {fn ucase({fn lcase(x)})} becomes {fn
        // ucase(lower(x))}, then upper(lower(x)).
        while (finded) {
            Matcher matcherFn = patternFn.matcher(result);
            finded = matcherFn.find();
            if (finded) {
                // Вместо regex.replace можно использовать replaceAll(Function mapper).
                // mapper это обычная функция, которую можно вынести в отдельный метод
                // и которая, согласно нашему паттерну, получает на вход ТОЛЬКО то, что нам нужно.
                result = matcherFn.replaceAll((m) -> Matcher.quoteReplacement(replaceFn(m.group(1), dbtype)));
            }
        }

        return  replaceSpecific(result, dbtype);
    }


    /**
     * Замена {fn ...} на нужную функцию
     */
    private String replaceFn(String fntext, DbType dbtype) {

        Pattern patternFn;
        Matcher matcherFn;

        // The optional fn prefix is followed by the name in group 1 and by everything from the
        // opening parenthesis or quote to the last closing one in group 2: "fn left(name, 3)"
        // gives left and "name, 3", and {d 'v'} gives d and v.
        String regex = "(?:fn)?\\s*(\\w+)\\s*[(']\\s*(.+)\\s*[)']";
        patternFn = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        matcherFn = patternFn.matcher(fntext);

        String result = fntext;
        if (matcherFn.find()) {

            // 1 = имя функции, 2 = аргументы
            log.trace("replaceFn: matcher.group(1) '{}' matcher.group(2) '{}'", matcherFn.group(1).toLowerCase(), matcherFn.group(2));

            switch (matcherFn.group(1).toLowerCase()) {
                case "replace":
                    result = "replace(" + matcherFn.group(2) + ")";
                    break;
                case "ucase":
                    result = "upper(" + matcherFn.group(2) + ")";
                    break;
                case "lcase":
                    result = "lower(" + matcherFn.group(2) + ")";
                    break;
                case "char":
                    result = "chr(" + matcherFn.group(2) + ")";
                    break;
                case "isnull":
                    result = matcherFn.group(2) + " is null";
                    break;
                case "dayofmonth":
                    result = "DAY_OF_MONTH(" + matcherFn.group(2) + ")";
                    break;
                case "length":
                    result = "length(" + matcherFn.group(2) + ")";
                    break;
                case "left":
                    String args2 = matcherFn.group(2);
                    // Splitting at the last comma lets the first argument contain commas: "name,
                    // 3" becomes substr(name,1, 3), the first three characters.
                    result = "substr(" + args2.substring(0, args2.lastIndexOf(',')) + ",1," + args2.substring(args2.lastIndexOf(',') + 1) + ")";
                    break;
                case "right":
                    // The start is length + 1 - arg1, so for "name, 3" and a ten-character value
                    // substr starts at 8 and covers the last three characters.
                    String arg0 = matcherFn.group(2).substring(0, matcherFn.group(2).lastIndexOf(',')).trim();
                    String arg1 = matcherFn.group(2).substring(matcherFn.group(2).lastIndexOf(',')+1).trim();
                    log.trace("replaceFn: arg0 '{}' arg1 '{}'", arg0, arg1);
                    result = "substr(" + arg0 + "," +
                                "length(" + arg0 + ") + 1 - " + arg1 + ","+
                            "length(" + arg0 + "))";
                    break;
                case "concat":
                    result = "concat(" + matcherFn.group(2) + ")";
                    break;
                case "iif":
                    // The first comma becomes then and the last comma, the one with no comma after
                    // it, becomes else: "a=1,'x','y'" gives (case when a=1 then 'x' else 'y' end).
                    result = "(case when " + matcherFn.group(2).replaceFirst(",", " then ").replaceFirst(",(?=[^,]+$)", " else ") + " end)";
                    break;
                case "substring":
                    result = "substr(" + matcherFn.group(2) + ")";
                    break;
                case "d":
                    // For MSSQL, replaceSpecific later turns this to_date into a cast to date,
                    // possibly wrapped in dateadd.
                    result = "to_date('" + matcherFn.group(2) + "','yyyy-mm-dd')";
                    break;
                case "locate":
                    // splitArgs skips commas inside quotes and parentheses; parts are joined with
                    // SPLITTER so an enclosing left, right or convert splitting on its last comma
                    // does not cut into this call, and replaceSpecific restores the commas. instr
                    // takes the searched string first, hence the swap.
                    String[] args3 = splitArgs(matcherFn.group(2));
                    log.trace("replaceFn: args3 '{}'", Arrays.asList(args3));
                    if (dbtype == DbType.ORACLE)
                        result = "instr(" + args3[1] + SPLITTER + args3[0] + ")";
                    else if (dbtype == DbType.MSSQL)
                        result = "charindex(" + args3[0] + SPLITTER + args3[1] + ")";
                    else
                        result = "position(" + args3[0] + " in " + args3[1] + ")";
                    break;
                case "convert":
                    // For Oracle with a varchar target, "price, SQL_VARCHAR" becomes
                    // to_char(price); otherwise the last comma turns into as, giving cast(price as
                    // SQL_VARCHAR), whose type replaceSpecific shortens to VARCHAR.
                    String[] args4 = StringUtils.split(matcherFn.group(2), ",");
                    if (dbtype == DbType.ORACLE
                            && (args4[args4.length-1]).toLowerCase().contains("varchar")) {
                        StringBuilder b = new StringBuilder(matcherFn.group(2));
                        result = "to_char(" + b.replace(matcherFn.group(2).lastIndexOf(","), matcherFn.group(2).length(), "") + ")";
                    } else {
                        StringBuilder b = new StringBuilder(matcherFn.group(2));
                        result = "cast(" + b.replace(matcherFn.group(2).lastIndexOf(","), matcherFn.group(2).lastIndexOf(",")+1, " as ") + ")";
                    }
                    break;

            }
        }

        log.trace("replaceFn: result '{}'", result);
        return result;
    }


    /**
     * Специфичные замены
     */
    private String replaceSpecific(String sql, DbType dbtype) {
        log.debug("replaceSpecific: sql '{}'", sql);

        String regvc = "SQL_VARCHAR";
        String regint = "SQL_INTEGER";
        // These function patterns capture up to the first closing parenthesis, so only calls whose
        // argument holds no parenthesis are rewritten.
        String regisnull = "isnull\\s*\\(\\s*([^)]+)\\s*\\)";
        String regmid = "mid\\s*\\(\\s*([^)]+)\\s*\\)";
        String regday = "day\\s*\\(\\s*([^)]+)\\s*\\)";
        String reglen = "len\\s*\\(\\s*([^)]+)\\s*\\)";
        String regchr = "chr\\s*\\(\\s*([^)]+)\\s*\\)";
        String regyear = "year\\s*\\(\\s*([^)]+)\\s*\\)";
        // The word boundary keeps month from matching inside DAY_OF_MONTH( made for dayofmonth,
        // since the underscore before it is a word character.
        String regmonth = "\\bmonth\\s*\\(\\s*([^)]+)\\s*\\)";
        // The three str variants need a space, opening parenthesis or comma before str, so the str
        // inside substr( is never taken for a str call.
        String regstr1 = " str\\s*\\(\\s*([^)]+)\\s*\\)";
        String regstr2 = "\\(str\\s*\\(\\s*([^)]+)\\s*\\)";
        String regstr3 = "\\,str\\s*\\(\\s*([^)]+)\\s*\\)";
        String regorder = "order\\s*by\\s*(strcode)";
        String regcollate = "collate\\s*\"C\"";


        String result = sql;

        // == COMMON ==
        result = Pattern.compile(regisnull, Pattern.CASE_INSENSITIVE).matcher(result).replaceAll("$1 is null");
        result = Pattern.compile(regday, Pattern.CASE_INSENSITIVE).matcher(result).replaceAll("interval '$1' DAY");

        result = Pattern.compile(regvc, Pattern.CASE_INSENSITIVE).matcher(result).replaceAll("VARCHAR");
        result = Pattern.compile(regint, Pattern.CASE_INSENSITIVE).matcher(result).replaceAll("INTEGER");

        // mid and len become substr and length for every dialect; the MSSQL block turns these into
        // substring and len, so it must run after this step.
        result = Pattern.compile(regmid, Pattern.CASE_INSENSITIVE).matcher(result).replaceAll("substr($1)");
        result = Pattern.compile(reglen, Pattern.CASE_INSENSITIVE).matcher(result).replaceAll("length($1)");

        // patterns $1
        // invoking group(1) will give the substring that matches the first group
        if (dbtype == DbType.ORACLE) {
            result = Pattern.compile(regstr1, Pattern.CASE_INSENSITIVE).matcher(result).replaceAll(" to_char($1)");
            result = Pattern.compile(regstr2, Pattern.CASE_INSENSITIVE).matcher(result).replaceAll("(to_char($1)");
            result = Pattern.compile(regstr3, Pattern.CASE_INSENSITIVE).matcher(result).replaceAll(",to_char($1)");
        } else {
            result = Pattern.compile(regstr1, Pattern.CASE_INSENSITIVE).matcher(result).replaceAll(" cast($1 as varchar)");
            result = Pattern.compile(regstr2, Pattern.CASE_INSENSITIVE).matcher(result).replaceAll("(cast($1 as varchar)");
            result = Pattern.compile(regstr3, Pattern.CASE_INSENSITIVE).matcher(result).replaceAll(",cast($1 as varchar)");
        }


        // == MSSQL ==
        if (dbtype == DbType.MSSQL) {
            result = Pattern.compile("substr\\s*\\(\\s*([^)]+)\\s*\\)", Pattern.CASE_INSENSITIVE).matcher(result).replaceAll("substring($1)");
            result = Pattern.compile("length\\s*\\(\\s*([^)]+)\\s*\\)", Pattern.CASE_INSENSITIVE).matcher(result).replaceAll("len($1)");

            result = Pattern.compile("to_date\\s*\\(\\s*([^)]+)\\s*\\)", Pattern.CASE_INSENSITIVE).matcher(result).replaceAll("cast($1)");
            int count = StringUtils.countMatches(result, ",'yyyy-mm-dd')");
            // Each pass reads the day offset after the first remaining ,'yyyy-mm-dd'):
            // cast('v','yyyy-mm-dd') + 1 gives "+ 1" and becomes
            // dateadd(day,+1,cast('v','yyyy-mm-dd' )); the added space hides that occurrence from
            // the next pass, and with no offset the format becomes as date.
            for (int i =0; i<count; i++) {
                String addStr = getAddStr(result, ",'yyyy-mm-dd')");
                if (!addStr.isEmpty())
                    result = Pattern.compile("cast\\s*\\(\\s*([^)]+)\\s*\\)\\s*"+ addStr.replace("+", "\\+")
                                    , Pattern.CASE_INSENSITIVE).matcher(result).replaceAll("dateadd(day," + addStr.replaceAll(" ", "") + ",cast($1 ))");
                else result = result.replaceFirst(",'yyyy-mm-dd'"," as date");
            }
            // Completes every remaining format argument, e.g. cast('v','yyyy-mm-dd' ) becomes
            // cast('v' as date).
            result = Pattern.compile(",'yyyy-mm-dd'\\s*\\)", Pattern.CASE_INSENSITIVE).matcher(result).replaceAll(" as date)");

            result = Pattern.compile("chr\\s*\\(\\s*([^)]+)\\s*\\)", Pattern.CASE_INSENSITIVE).matcher(result).replaceAll("char($1)");
        }
        // locate(str, strin) => charindex('str', strin) => разделитель запятая
        // instr(strin, str) => разделитель запятая
        if (dbtype == DbType.MSSQL && result.toLowerCase().contains("charindex")
         || dbtype == DbType.ORACLE && result.toLowerCase().contains("instr"))
                result = result.replace(SPLITTER,",");

        // == POSTGRES || ORACLE ==
        if (dbtype == DbType.POSTGRES || dbtype == DbType.ORACLE) {
            result = Pattern.compile(regyear, Pattern.CASE_INSENSITIVE).matcher(result).replaceAll("extract(year from $1)");
            result = Pattern.compile(regmonth, Pattern.CASE_INSENSITIVE).matcher(result).replaceAll("extract(month from $1)");
        }


        // == PSD ==
        DbKind dbKind = !StringUtils.containsIgnoreCase(sql, "elo_")
                && !StringUtils.containsIgnoreCase(sql, "ldv_")
                && !StringUtils.containsIgnoreCase(sql, "svspr_apr") ? DbKind.NSI : DbKind.PSD;
        // The kind is detected again from the original sql by the same rule as
        // modifySelect(String), so collation follows table names even when the caller passed a
        // DbKind or DbType.
        if (dbKind == DbKind.PSD) {

            if (dbtype == DbType.POSTGRES) {
                // Only order by strcode gains a collation; MSSQL also maps an existing collate
                // "C", and any other DbType drops it.
                result = Pattern.compile(regorder, Pattern.CASE_INSENSITIVE).matcher(result).replaceAll("order by $1 collate \"C\"");
            } else if (dbtype == DbType.MSSQL) {
                result = Pattern.compile(regorder, Pattern.CASE_INSENSITIVE).matcher(result).replaceAll("order by $1 collate Cyrillic_General_BIN");
                result = Pattern.compile(regcollate, Pattern.CASE_INSENSITIVE).matcher(result).replaceAll("collate Cyrillic_General_BIN");
            } else {
                // ORACLE
                result = Pattern.compile(regcollate, Pattern.CASE_INSENSITIVE).matcher(result).replaceAll("");
            }
        }

        log.debug("replaceSpecific: result '{}'", result);
        return result;
    }


    /**
     * Splits arguments at commas outside quotes and parentheses
     */
    private String[] splitArgs(String args) {
        // A quote toggles quoting and parentheses change depth, so only a top-level unquoted comma
        // ends a part: "'a,b', f(x,y)" gives 'a,b' and " f(x,y)"; parts keep their spaces.
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < args.length(); i++) {
            char c = args.charAt(i);
            if (c == '\'') quoted = !quoted;
            else if (!quoted && c == '(') depth++;
            else if (!quoted && c == ')') depth--;
            else if (!quoted && depth == 0 && c == ',') {
                parts.add(args.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(args.substring(start));
        return parts.toArray(new String[0]);
    }


    /**
     * Разбор для MSSQL dateadd: смещение в днях после даты
     */
    private String getAddStr(String sql, String separator) {
        // Keeps the leading run of spaces, signs and digits after the first separator: " - 2 from"
        // yields "- 2"; an absent separator or any other character next yields an empty string.
        String str = StringUtils.substringAfter(sql, separator);

        StringBuilder addStr = new StringBuilder();
        for (int i=0; i<str.length(); i++) {
            if (
                str.charAt(i) == ' ' || str.charAt(i) == '-' || str.charAt(i) == '+'
                || Character.isDigit(str.charAt(i)))
                addStr.append(str.charAt(i));
            else break;
        }

        return addStr.toString().trim();
    }


    private DbType getDbType(DbKind dbKind) {
        log.debug("getDbType: dbKind '{}'", dbKind);
        // A NullPointerException from the lookup, for example with configService not injected, is
        // logged and POSTGRES is used.
        try {
            return dbKind == DbKind.NSI ? configService.getDbType(DbDest.NSI) : configService.getDbType(DbDest.PSD);
        } catch (NullPointerException e) {
            log.error("Сервис ConfigService недоступен");
            return DbType.POSTGRES;
        }
    }

}
