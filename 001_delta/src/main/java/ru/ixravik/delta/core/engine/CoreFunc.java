/*
 * Enumerates the functions the core accepts in script formulas, each with its allowed parameter
 * count and, for some, a parsed signature. Constructors that take arguments mark a constant as
 * usable in metadata formulas, and the static block registers only those in a name table. get
 * resolves a formula token case-insensitively against that table, then against the alias table.
 * checkParamCount compares a call's argument count with the declared bounds. getQuantityName and
 * getQuantityValue expose the same bounds in a form chosen by whether the maximum is UNLIMITED.
 * Description splits a signature into parameter names so that bracketed optional groups stay
 * whole.
 */
package ru.ixravik.delta.core.engine;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Перечень функций ядра.
 * <p>
 * Число параметров задаётся при объявлении: одно число - фиксированное количество,
 * пара (минимум, максимум) - переменное количество, UNLIMITED - без ограничения сверху.
 * Функции без параметров в объявлении (с префиксом "__" и TRANSDATE_ERROR) служебные:
 * они ведут статистику и в формулах метаданных недоступны.
 * </p>
 */
@JsonSerialize(using = CoreFuncSerializer.class)
public enum CoreFunc {
    /**
     * A single number fixes the count: GETVAR accepts exactly one argument.
     */
    GETVAR(1),
    UNIS(3),
    LEN(1),
    /**
     * Minimum with UNLIMITED: CONCAT needs at least one argument and has no upper limit.
     */
    CONCAT(1, CoreFunc.UNLIMITED),
    SUBSTR(3),
    MID(3),
    SETVAR(2, CoreFunc.UNLIMITED),
    IIF(3),
    IF(3),
    INSTR(2),
    D2N(1),
    /**
     * A bounded range: STRING accepts one or two arguments.
     */
    STRING(1, 2),
    POS(3),
    OINSTR(2),
    A$C(4),
    ADDCOUNTER(2),
    UNIV(3),
    SETCELL(5),
    REPLACE(4),
    GETCHAR(1),
    LDVMAKELM(2, CoreFunc.UNLIMITED),
    LDVMAKELMC(1),
    LDVMAKELE(3),
    EXMAKEROW(1, CoreFunc.UNLIMITED),
    EXSETCELLS(2, CoreFunc.UNLIMITED),
    EXDELROW(1),
    EXGETROW(1),
    EXSETSHEET(1),
    EXMAKERANGE(5, CoreFunc.UNLIMITED),
    EXMAKEARRAY(1, CoreFunc.UNLIMITED),
    EXMAKEROWS(2),
    EXSETROWSAX(1, CoreFunc.UNLIMITED),
    EXSETNAMEROW(2),
    EXMAKECOLUMN(1),
    EXGETCOLUMN(1),
    EXSETTITLE(3),
    EXSETROW(3, CoreFunc.UNLIMITED),
    EXOPENTMP(1),
    EXSETDIRECT(1),
    EXSETROWSAX2(1, CoreFunc.UNLIMITED),
    EXCELLSMERGE(2),
    EXCOPYREGIONSAX(2),
    EXSETSHAPES(2, CoreFunc.UNLIMITED),
    EXCREATESHEETSAX(1),
    EXSETRANGE(5, CoreFunc.UNLIMITED),
    EXSETPAGEHEADER(2),
    EXSETCELLSCOLOR(2, CoreFunc.UNLIMITED),
    EXSETCELLSCOM(2, CoreFunc.UNLIMITED),
    EXDELSHEET(1),
    EXSETCOLSIZE(2),
    /**
     * A declared zero still marks the function as available in metadata formulas. Only the
     * constants without arguments below are excluded.
     */
    EXCLOSE(0),
    EXOPEN(1),
    EXCOPYREGION(2),
    EXSETSHEETNAME(2),
    EXCOPYSHEET(2),
    EXDELCELLSNAME(0),
    LOADEXCEL(3),
    ROUND(2),
    DECODE(4, CoreFunc.UNLIMITED),
    LEFT(2),
    RIGHT(2),
    GETEL(3),
    SETEL(4),
    BIGDIG(4),
    GETDATE(0),
    GETSTRPARM(3),
    ISNUMBER(1),
    GETBNKINFO(1),
    GETFILLCHAR(2),
    NS(1),
    /**
     * With a minimum of zero, any call passes the count check.
     */
    COMMENT(0, CoreFunc.UNLIMITED),
    UNIVK(4),
    NSR(1),
    TO_NUMBER(1),
    NUMBER(1),
    GETCTRLGROUP(2),
    MAKEUPPER(1),
    CTRLADDPARSEEL(3),
    CTRLADDPARSEELEX(4),
    CTRLCLEARPARSELIST(0),
    ABS(1),
    SETVARLOCAL(2, CoreFunc.UNLIMITED),
    GETVARLOCAL(1),
    NCOUNT(2),
    PRINTAPP(1),
    TRANSDATE(3),
    ISEMPTY(3, 4),
    VALID(2),
    NSUM(3),
    STRNORM(1),
    ARRAYCOMPARE(5),
    CLEARBUF(1),
    CLEARROWAPPL(2, 3),
    LOADBUF(1),
    RETBUF(2),
    AMASK(4),
    /**
     * The third argument is a signature string, from which a Description with the title and
     * parameter names is built.
     */
    XMLADDKA(4, CoreFunc.UNLIMITED, "XMLAddKA(p_inputfile,p_nodeName,p_applicationName_N,p_data_N,[p_attr_name1,p_attr_val1,..])"),
    XMLOPEN(1, CoreFunc.UNLIMITED, "XMLOpen(p_RootElName,[p_attrname1,p_attrval1,..])"),
    XMLCLOSE(1, "XMLClose(fname)"),
    XMLFILEOPEN(1, "XMLFileOpen(fname)"),
    XMLFILECLOSE(0, "XMLFileClose()"),
    XMLLOADGROUP(0, "XMLLoadGroup()"),
    XMLOPENSAX(1, "XMLOpenSax(p_fname)"),
    XMLCHLOAD(2, "XMLChLoad(p_Fname,p_NameSpace)"),
    XMLCHCLOSE(0, "XMLChClose()"),
    XMLCLOSESAX(0, "XMLCloseSax()"),
    XMLMAKEELSAX(2, CoreFunc.UNLIMITED, "XMLMakeElSax(p_Name,p_Text,[p_attrname1,p_attrval1,..])"),
    XMLSTARTWRITEELSAX(2, CoreFunc.UNLIMITED, "XMLStartWriteElementSax(p_Name,p_Text,[p_attrname1,p_attrval1,..])"),
    XMLENDWRITEELSAX(1, "XMLEndWriteElementSax(p_Name)"),
    XMLWRITEDOM2SAX(1, "XMLWriteDom2Sax(p_NodeAddr)"),
    XMLCHTEST(0, "XMLChTest()"),
    /**
     * The bracketed tail splits as one parameter, so this signature yields five: p_Name,
     * p_RootNote, p_NewNote=$empty$, p_Text and the whole bracket group.
     */
    XMLMAKEEL(4, CoreFunc.UNLIMITED, "XMLMakeEl(p_Name,p_RootNote,p_NewNote=$empty$,p_Text,[p_attrname1,p_attrval1,..])"),
    XMLCHTESTFW(2, "XMLChTestFW(p_xml_file,p_xsd_file_url)"),
    XMLGETNODEADDR(1, "XMLGetNodeAddr(p_TagName)"),
    XMLADDPARSEEL(5, CoreFunc.UNLIMITED, "XMLAddParseEl(name,code,strcode,key_r,type,[alias,expr])"),
    XMLCLEARPARSELIST(0, "XMLClearParseList()"),
    XMLLOADNODE(3, CoreFunc.UNLIMITED, "XMLLoadNode(p_NodeName,p_AppCode,p_Expr,[p_attrname1,p_var1,..])"),
    XMLFILEOPENSAX(1, "XMLFileOpenSAX(fname)"),
    XMLXSLT(3, "XMLXSLT(p_input_xml_file_path,p_input_xsl_file_path,p_output_file_path)"),
    XMLLOADGROUPSAX(2, "XMLLoadGroupSAX(fname,p_MaxCnt)"),
    XMLPROTOCOLCONTROL(0, "XMLProtocolControl()"),
    XMLMAKECANON(2, "XMLMakeCanon(p_input,p_output)"),
    XMLDOPATTRSAX(2, "XMLDopAttrSax(p_dopAttrStrNot,p_dopAttrEmpAtr)"),
    EQUALS(2),
    CTRLRUNGROUP(4),
    GETCOLMAP(3, 4),
    D2ODBC(1),
    MAKECBCLIST(3),
    LOADBUFFIC(1),
    EVALUATE(3),
    NS_V(2),
    GETUID(0),
    GETUSERINFO(1),
    GETSYSDATETIME(0),
    MAKELOWER(1),
    ISNULL(1),
    GETVERSION(1),
    NOEQUALS(2),
    MINUS(1),
    GETRATE(2),
    GETINIINFO(2),
    SETBIGPREC(1),
    DIVS(4),
    ADDDAY(2),
    PROF(1),
    LTRIM(1),
    CHECKVALUEFORMAT(3),
    LOADBUFS(2),
    GETFILEINFO(2),
    STR2APPL(5),
    MINUSD(2),
    NA1(1),
    NP1(1),
    UNIV_P(3),
    UNIS_P(3),
    BSTYPE(1),
    BSAREA(1),
    LOADSUMM(0),
    SYSDATE(0),
    GETLISTELEMENT(4),
    MINUSS(2),
    GETHASH(2),
    DELFILE(1),
    RENAMEFILE(2),
    TRIM(2),
    GETDAYINFO(3),
    ZEROM(1),
    GETPATHSTORE(0, 1),
    OPF(0, CoreFunc.UNLIMITED),
    EXP(1),
    POW(2),
    STOPPROCESS(1),
    CTRLADDPARSECOL(2),
    RTRIM(1),
    STRNORMOKTMO(2),
    DELTADATE(4),
    GETPREVDATE(1),
    LOADRATE(1),
    GETCONTROL(1),
    NVL(2),
    WORKDAY(2),
    BAL(2),
    NSCOUNT(1),
    GETCTRLSTATUS(0),
    CTRLRUNGROUPBREAK(1),
    DO(2),
    WHILE(2),
    FOR(3),
    PRILCOMPARE(9),
    GETDATESHIFT(0),
    XSDCHECK(2, CoreFunc.UNLIMITED),
    XSDPARSE(1),
    DIV(3),
    BAL_V(3),
    MAKESUMM(2),
    ADDCOUNTERLOCAL(2),
    SAVEAPPL(1, CoreFunc.UNLIMITED),
    CLEARGRID(1),
    COPYFILE(2),
    ISFIELDTABLE(3),
    EXISTDATA(1, 2),
    ZIPMAKE(5),
    CABMAKE(5),
    CABEXTRACT(4),
    ZIPEXTRACT(4),
    LOADDIR(2),
    BASE64MAKEFILE(2),
    BASE64MAKE(2),
    BASE64LOAD(2),
    BASE64LOADFILE(2),
    SHOWERROR(2, 4),
    INITPARM(1),
    SYSTIME(0),
    EKN(1),
    ISMATCH(2),
    MESSAGEBOX2(2, 4),
    MESSAGEBOX(2, 4),
    BETWEEN(4),
    FINDS(3),
    GETADDINFO(2),
    ADDMESSAGE(1),
    MAX(3),
    MIN(3),
    GETPOSTFIXSTRCODE(2),
    NP1_V(2),
    NA1_V(2),
    DTSPAN(5),
    SAVE(2),
    TRANSFORMSQL(2),
    RELOADBUF(1),
    GETELK(4),
    SETELK(5),
    GETCALCGROUP(2),
    TXTMAKEROW(1),
    TXTFILEOPEN(0, 1),
    TXTFILECLOSE(0, 1),
    TXTFILELOADALL(3),
    TXTFILESHOW(1),
    TXTFILELOAD(5),
    TXTSETTRAFARET(2),
    TXTSETCOLUMN(4),
    TXTOUTSTRING(2),
    UNISK(4),
    SETVARSPEC(2, CoreFunc.UNLIMITED),
    GETVARSPEC(1),
    LOADNSI(2),
    DESCRIBENSI(1, CoreFunc.UNLIMITED),
    PRINTNSI(1),
    GETSTRNSI(4),
    SETSTRNSI(4, CoreFunc.UNLIMITED),
    CHECKSTRNSI(3, CoreFunc.UNLIMITED),
    NOCHECKSTRNSI(3, CoreFunc.UNLIMITED),

    // служебные: учёт времени работы ядра
    __C_EXPR,
    /**
     * Built by the no-argument constructor, so these keep bounds 0..0 and are absent from the name
     * table.
     */
    __CALCULATEM,
    __PARSE,
    __LOADCTRLBUF,
    __GETSKBARRAY,
    TRANSDATE_ERROR;

    /**
     * Верхняя граница количества параметров не задана
     */
    static final int UNLIMITED = Integer.MAX_VALUE;

    /**
     * Другие написания функций в скриптах (ключ в верхнем регистре)
     */
    static final Map<String, CoreFunc> alias = new HashMap<>();

    /**
     * Holds only constants whose metadata flag is set, keyed by their exact upper-case enum name.
     */
    private static final Map<String, CoreFunc> names = new HashMap<>();

    static {
        // Runs after every constant has been constructed, so values() and the metadata flags are
        // ready here.
        for (CoreFunc coreFunc : values()) {
            if (coreFunc.metadata) {
                names.put(coreFunc.name(), coreFunc);
            }
        }
        alias.put("XMLSTARTWRITEELEMENTSAX", XMLSTARTWRITEELSAX);
        alias.put("XMLENDWRITEELEMENTSAX", XMLENDWRITEELSAX);
    }

    private final boolean metadata;
    private final int paramMin;
    private final int paramMax;
    private final Description description;

    /**
     * Service constants get bounds 0..0, so checkParamCount(0) returns null for them and no
     * description is attached.
     */
    CoreFunc() {
        this.metadata = false;
        this.paramMin = 0;
        this.paramMax = 0;
        this.description = null;
    }

    CoreFunc(final int paramCount) {
        // Delegating with the same minimum and maximum marks the count as fixed.
        this(paramCount, paramCount, null);
    }

    CoreFunc(final int paramCount, final String signature) {
        this(paramCount, paramCount, signature);
    }

    CoreFunc(final int paramMin, final int paramMax) {
        this(paramMin, paramMax, null);
    }

    CoreFunc(final int paramMin, final int paramMax, final String signature) {
        this.metadata = true;
        this.paramMin = paramMin;
        this.paramMax = paramMax;
        // Only constants declared with a signature carry a description; getDescription returns
        // null for the rest.
        this.description = signature != null ? new Description(signature) : null;
    }

    /**
     * Each call clones the values array.
     */
    public static int size() {
        // The count includes service constants as well as metadata functions.
        return values().length;
    }

    /**
     * Функция по её имени в формуле без учёта регистра (с учётом других написаний).
     * Служебные функции не находятся, для остального текста возвращается null.
     */
    static CoreFunc get(String token) {
        // A null token resolves to no function rather than failing.
        if (token == null) {
            return null;
        }
        // Locale.ROOT keeps upper-casing independent of the default locale, where Turkish rules
        // would map i to a dotted capital and miss names such as GETVAR.
        final String name = token.toUpperCase(Locale.ROOT);
        final CoreFunc coreFunc = names.get(name);
        // Example: the token xmlStartWriteElementSax is not in the name table, so the alias lookup
        // returns XMLSTARTWRITEELSAX.
        return coreFunc != null ? coreFunc : alias.get(name);
    }

    /**
     * Совпадает ли функция с одной из перечисленных
     */
    public boolean equals(CoreFunc... coreFuncs) {
        // Identity comparison suffices for enum constants. Called with no arguments, the method
        // returns false.
        for (CoreFunc coreFunc : coreFuncs) {
            if (this == coreFunc) {
                return true;
            }
        }
        return false;
    }

    /**
     * Доступна ли функция в формулах метаданных
     */
    public boolean isMetadata() {
        return metadata;
    }

    /**
     * Переменное ли количество параметров
     */
    public boolean isUnlimitedParams() {
        // Any range counts as variable: STRING(1, 2) returns true here as well as CONCAT, while
        // EXCLOSE(0) returns false.
        return paramMin != paramMax;
    }

    /**
     * Количество параметров: фиксированное или минимальное для переменного
     */
    public int getParamCount() {
        // For CONCAT this is 1, its minimum.
        return paramMin;
    }

    /**
     * Проверка количества параметров вызова
     *
     * @return null, если количество допустимо, иначе группа ошибки
     */
    public String checkParamCount(int paramCount) {
        // SUBSTR has bounds 3..3, so a call with 2 arguments gets the not-enough message here and
        // a call with 4 gets the too-many message below.
        if (paramCount < paramMin) {
            return "Недостаточно параметров";
        }
        if (paramCount > paramMax) {
            return "Превышено количество параметров";
        }
        return null;
    }

    /**
     * Имя описания переменного количества параметров: MIN - только минимум, RANGE - [минимум, максимум]
     */
    String getQuantityName() {
        // CONCAT yields MIN; STRING yields RANGE. A fixed count such as SUBSTR also yields RANGE,
        // with bounds 3..3.
        return paramMax == UNLIMITED ? "MIN" : "RANGE";
    }

    /**
     * Значение описания переменного количества параметров: для RANGE массив [минимум, максимум]
     */
    Object getQuantityValue() {
        // The value type depends on the name: an Integer for MIN, an int array for RANGE, e.g. [1,
        // 2] for STRING and [3, 3] for SUBSTR.
        return paramMax == UNLIMITED ? Integer.valueOf(paramMin) : new int[] {paramMin, paramMax};
    }

    public Description getDescription() {
        return description;
    }

    /**
     * Описание функции по её сигнатуре вида NAME(p1,p2,[p3,p4,..])
     */
    public static class Description {
        private final String title;
        private final String[] pars;

        private Description(final String signature) {
            // The title keeps the whole signature, and parameters come from the text between the
            // first '(' and the last ')'.
            final int open = signature.indexOf('(');
            this.title = signature;
            this.pars = split(signature.substring(open + 1, signature.lastIndexOf(')')));
        }

        /**
         * Разделение параметров по запятым вне квадратных скобок
         */
        private static String[] split(final String args) {
            // Example: "name,code,strcode,key_r,type,[alias,expr]" splits into six entries, the
            // last being "[alias,expr]" because its inner comma sits at bracket depth one.
            final List<String> result = new ArrayList<>();
            int square = 0;
            int begin = 0;
            for (int i = 0; i < args.length(); i++) {
                // Bracket depth rises on '[' and falls on ']', and only commas at depth zero end a
                // parameter.
                switch (args.charAt(i)) {
                    case '[':
                        square++;
                        break;
                    case ']':
                        square--;
                        break;
                    case ',':
                        if (square == 0) {
                            result.add(args.substring(begin, i).trim());
                            begin = i + 1;
                        }
                        break;
                }
            }
            // The piece after the last comma is added here. Empty parentheses, as in
            // XMLFileClose(), leave nothing to add and give zero parameters.
            if (!args.isBlank()) {
                result.add(args.substring(begin).trim());
            }
            return result.toArray(new String[0]);
        }

        public String getTitle() {
            return title;
        }

        /**
         * Сигнатура не описывает результат функции
         */
        public String getResult() {
            // The result is always the empty string.
            return "";
        }

        public String[] getPars() {
            return pars;
        }
    }
}
