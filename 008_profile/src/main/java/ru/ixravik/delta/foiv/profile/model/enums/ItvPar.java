/*
 * Describes each ITV exchange setting as a fixed descriptor holding a display title, a
 * slash-prefixed xpath, a JSON id, a default string, a ParType, an exchange direction, a required
 * flag, a validation regex with its error text, and a tooltip. Getters expose these values, and
 * the is* predicates let callers branch either on the exact constant or on its ParType. Most
 * defaults are stored strings, but getDef computes the defaults of the two package-path and two
 * subdirectory constants from a supplied FoivItv. All values are set once when the enum class
 * initializes.
 */
package ru.ixravik.delta.foiv.profile.model.enums;

import ru.ixravik.delta.foiv.common.utility.MailUtil;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.enums.ItvDir;

/**
 * Параметры для взаимодействия с ТА
 */
public enum ItvPar {

    /**
     * The boolean flags default to the text "false", take no direction (itvDir is null) and are
     * required, with an empty regex and error.
     */
    USED("Использование", "/used", "used", "false", ParType.BOOL, null, true, "", "", "Признак использования ИТВ для обмена"),
    LOCKIN("Блокировка приема пакетов","/lock-in", "lockIn", "false", ParType.BOOL, null, true, "", "", "Признак блокировки приема пакетов для ИТВ"),
    LOCKOUT("Блокировка передачи пакетов","/lock-out", "lockOut", "false", ParType.BOOL, null, true, "", "", "Признак блокировки передачи пакетов для ИТВ"),

    /**
     * Path constants store an empty def; their real default comes from FoivItv in getDef, keyed by
     * the direction given here.
     */
    PATHAFIN("Каталог приема пакетов", "/path-af-in", "pathAfIn", "",
            ParType.PATH, ItvDir.DIR_IN, true, "", "", "Путь до каталога входящих пакетов для КО"),
    PATHAFOUT("Каталог передачи пакетов", "/path-af-out","pathAfOut", "",
            ParType.PATH, ItvDir.DIR_OUT, true, "", "", "Путь до каталога исходящих пакетов от КО"),
    /**
     * The default is the string form of CommKind.DIR, and itvDir is null because the exchange kind
     * does not depend on direction.
     */
    KIND("Вид обмена", "/kind", "kind", CommKind.DIR.toString(), ParType.KIND, null, true, "", "", "Вид используемого обмена ТА: каталог или СВК"),

    /**
     * Subdirectory names are optional, and getDef takes their default from foivItv.getDir() for
     * both directions alike.
     */
    DIRTAIN("Имя подкаталога приема ТА", "/dir-ta-in", "dirTaIn", "",
            ParType.DIR, ItvDir.DIR_IN, false, "", "", "Имя подкаталога обмена для приема входящих ТА от ФОИВ"),
    DIRTAOUT("Имя подкаталога передачи ТА","/dir-ta-out", "dirTaOut", "",
            ParType.DIR, ItvDir.DIR_OUT, false, "", "","Имя подкаталога обмена для отправки исходящих ТА в ФОИВ"),

    /**
     * The mail regex is fetched from MailUtil once, at class initialization, not on each
     * validation.
     */
    MAILTAIN("Адрес электронной почты отправителя ТА для КО","/mail-ta-in", "mailTaIn", "",
            ParType.STR, ItvDir.DIR_IN, false, MailUtil.getOneMailRegex(),"Некорректный формат адреса электронной почты", "Адрес электронной почты отправителя, от которого принимаются ТА для КО"),
    MAILTAOUT("Адрес почтового ящика СВК передачи ТА","/mail-ta-out", "mailTaOut", "",
            ParType.STR, ItvDir.DIR_OUT, false,  MailUtil.getOneMailRegex(), "Некорректный формат адреса электронной почты", "Почтовый ящик СВК исходящих ТА для ФОИВ"),

    SIGNUSED("Применение СКАД Сигнатура к пакетам","/sign-used", "signUsed", "false", ParType.BOOL, null, true, "", "", "Признак необходимости выполнения криптоопераций над входящими и исходящими пакетами"),

    SIGNCONTUSED("Применение СКАД Сигнатура к содержимому пакетов","/sign-cont-used", "signContUsed", "false", ParType.BOOL, null, true, "", "", "Признак необходимости выполнения криптоопераций над содержимым входящих и исходящих пакетов"),

    ACKUSED("Автоматическое формирование подтверждения","/ack-used", "ackUsed", "false", ParType.BOOL, null, true, "", "", "Признак необходимости автоматического формирования подтверждений на входящий пакет и содержимое входящего пакета"),

    /**
     * The regex needs two semicolon-separated fields, each with at least one non-whitespace
     * character, and allows an optional third field. For example, "123; Manager" and "123;
     * Manager; Name" match, while " ; Manager" fails on its blank first field, and "a;b;c;d" fails
     * because the last part may not contain a semicolon.
     */
    ACKUSERINFO("Контактные данные исполнителя","/ack-user-info", "ackUserInfo", "",
            ParType.STR, ItvDir.DIR_IN, false, "^[^;]*[^;\\s]+[^;]*;[^;]*[^;\\s]+[^;]*[;]?[^;]*$", "Некорректный формат описания исполнителя",
            "Данные об исполнителе (Телефон; Должность[; ФИО]), передаваемые в автоматически сформированных подтверждениях"),

    /**
     * The regex accepts either an empty string or 1 to 500 characters on one line, since "." does
     * not match line terminators in Java; a 501-character list is rejected with the error message
     * given here.
     */
    CERTLIST("Сертификаты получателей исходящих пакетов","/cert-list", "certList", "",
            ParType.STR, ItvDir.DIR_OUT, false, "^$|^.{1,500}$", "Список может содержать не более 500 символов", "Список сертификатов получателей через точку с запятой, на которые шифруются исходящие пакеты или их содержимое от КО, из описания общего ключа СКАД Сигнатура"),

    CERTFNS("Сертификаты получателей исходящих пакетов для ФНС","/cert-fns", "certFns", "",
            ParType.STR, ItvDir.DIR_OUT, false, "^$|^.{1,500}$", "Список может содержать не более 500 символов", "Список сертификатов получателей через точку с запятой, на которые шифруются исходящие пакеты или их содержимое от КО для ФНС, из описания общего ключа СКАД Сигнатура"),
    CERTFSS("Сертификаты получателей исходящих пакетов для СФР","/cert-fss", "certFss", "",
            ParType.STR, ItvDir.DIR_OUT, false, "^$|^.{1,500}$", "Список может содержать не более 500 символов", "Список сертификатов получателей через точку с запятой, на которые шифруются исходящие пакеты или их содержимое от КО для СФР, из описания общего ключа СКАД Сигнатура"),
    CERTFTS("Сертификаты получателей исходящих пакетов для ФТС","/cert-fts", "certFts", "",
            ParType.STR, ItvDir.DIR_OUT, false, "^$|^.{1,500}$", "Список может содержать не более 500 символов", "Список сертификатов получателей через точку с запятой, на которые шифруются исходящие пакеты или их содержимое от КО для ФТС, из описания общего ключа СКАД Сигнатура"),
    CERTVBK("Сертификаты получателей исходящих пакетов для ВБК и закрытых ВБК в АС ПСД","/cert-vbk", "certVbk", "",
            ParType.STR, ItvDir.DIR_OUT, false, "^$|^.{1,500}$", "Список может содержать не более 500 символов", "Список сертификатов получателей через точку с запятой, на которые шифруются исходящие пакеты или их содержимое от КО, из описания общего ключа СКАД Сигнатура"),

    /**
     * Route names have no regex, so any text, including an empty string, passes pattern checks.
     */
    ROUTETAIN("Имя подключения к ЛК приема ТА", "/route-ta-in", "routeTaIn", "",
            ParType.STR, ItvDir.DIR_IN, false, "", "", "Имя подключения к личному кабинету входящих ТА от ФОИВ"),
    ROUTETAOUT("Имя подключения к ЛК передачи ТА", "/route-ta-out", "routeTaOut", "",
            ParType.STR, ItvDir.DIR_OUT, false, "", "", "Имя подключения к личному кабинету исходящих ТА для ФОИВ");

    private final String title;
    private final String xpath;
    private final String jsonId;
    private final ParType parType;
    private final ItvDir itvDir;
    private final String def;
    private final boolean required;
    private final String regex;
    private final String error;
    private final String tooltip;

    /**
     * Arguments arrive in a different order from the field declarations (def comes before
     * parType), so new constants must follow this parameter order, not the field order.
     */
    ItvPar(String title, String xpath, String jsonId,
           String def, ParType parType, ItvDir itvDir, boolean req, String regex, String error,  String tooltip){
        this.title = title;
        this.xpath = xpath;
        this.jsonId = jsonId;
        this.def = def;
        this.parType = parType;
        this.itvDir = itvDir;
        this.required = req;
        this.regex = regex;
        this.error = error;
        this.tooltip = tooltip;
    }

    public String getTitle() {
        return title;
    }

    public String getXpath() {
        return xpath;
    }

    public String getJsonId() {
        return jsonId;
    }

    /**
     * Constants with a stored default never touch foivItv, so it may be null for them, but the
     * path and directory cases dereference it. The default branch gives an empty string to any
     * constant that is later added without being listed here.
     */
    public String getDef(FoivItv foivItv) {
        return switch (this) {
            case USED, LOCKIN, LOCKOUT, KIND, MAILTAIN, MAILTAOUT, ROUTETAIN, ROUTETAOUT,
                    SIGNUSED, SIGNCONTUSED, ACKUSED,
                    ACKUSERINFO, CERTLIST, CERTFNS, CERTFSS, CERTFTS, CERTVBK
                    -> def;
            // The path default depends on the direction, so the IN and OUT constants can resolve
            // to different directories of the same FoivItv.
            case PATHAFIN -> foivItv.getPath(ItvDir.DIR_IN);
            case PATHAFOUT -> foivItv.getPath(ItvDir.DIR_OUT);
            case DIRTAIN, DIRTAOUT -> foivItv.getDir();
            default -> "";
        };
    }

    /**
     * Same mapping as the single-argument getDef, except that the package paths are resolved with
     * itsName passed to FoivItv.getPath; the subdirectory defaults ignore itsName.
     */
    public String getDef(FoivItv foivItv, String itsName) {
        return switch (this) {
            case USED, LOCKIN, LOCKOUT, KIND, MAILTAIN, MAILTAOUT, ROUTETAIN, ROUTETAOUT,
                    SIGNUSED, SIGNCONTUSED, ACKUSED,
                    ACKUSERINFO, CERTLIST, CERTFNS, CERTFSS, CERTFTS, CERTVBK
                    -> def;
            case PATHAFIN -> foivItv.getPath(ItvDir.DIR_IN, itsName);
            case PATHAFOUT -> foivItv.getPath(ItvDir.DIR_OUT, itsName);
            case DIRTAIN, DIRTAOUT -> foivItv.getDir();
            default -> "";
        };
    }

    public ParType getParType() {
        return parType;
    }

    public ItvDir getItvDir() {
        return itvDir;
    }

    public boolean isRequired() {
        return required;
    }

    public String getRegex() {
        return regex;
    }

    public String getError() {
        return error;
    }

    public String getTooltip() {
        return tooltip;
    }

    /**
     * True for PATH, DIR and STR types; BOOL, KIND and INT parameters are excluded even though
     * their values are also held as strings.
     */
    public boolean isString(){
        return isPath() || isDir() || isStr();
    }

    public boolean isPath(){
        return parType == ParType.PATH;
    }

    public boolean isDir(){
        return parType == ParType.DIR;
    }

    /**
     * Matched by identity, not by STR type, since other STR constants such as the certificate
     * lists use different regexes.
     */
    public boolean isMail(){
        return this == MAILTAIN || this == MAILTAOUT;
    }

    /**
     * Returns true for exactly the same two constants as isRoute.
     */
    public boolean isLkDesc() {
        return this == ROUTETAIN || this == ROUTETAOUT;
    }

    public boolean isRoute() {
        return this == ROUTETAIN || this == ROUTETAOUT;
    }

    /**
     * Covers all five certificate-list constants, while isOtherCert below excludes the general
     * CERTLIST and keeps only the four recipient-specific ones.
     */
    public boolean isAnyCert() {
        return isCertList() || isCertFns() || isCertFss() || isCertFts() || isCertVbk();
    }

    public boolean isOtherCert() {
        return isCertFns() || isCertFss() || isCertFts() || isCertVbk();
    }

    public boolean isCertList() {
        return this == CERTLIST;
    }

    public boolean isCertFns() {
        return this == CERTFNS;
    }

    public boolean isCertFss() {
        return this == CERTFSS;
    }

    public boolean isCertFts() {
        return this == CERTFTS;
    }

    public boolean isCertVbk() {
        return this == CERTVBK;
    }

    public boolean isSignUsed() {
        return this == SIGNUSED;
    }

    public boolean isSignContUsed() {
        return this == SIGNCONTUSED;
    }

    public boolean isAckUsed() {
        return this == ACKUSED;
    }

    public boolean isAckUserInfo() {
        return this == ACKUSERINFO;
    }

    /**
     * The type predicates compare parType rather than the constant, so a newly added constant is
     * classified by the ParType passed to its constructor.
     */
    public boolean isStr() {
        return parType == ParType.STR;
    }

    public boolean isInt() {
        return parType == ParType.INT;
    }

    public boolean isBool() {
        return parType == ParType.BOOL;
    }

    public boolean isKind() {
        return parType == ParType.KIND;
    }
}
