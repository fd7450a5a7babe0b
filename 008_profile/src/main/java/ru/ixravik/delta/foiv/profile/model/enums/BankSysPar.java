/*
 * Lists the BankSys parameters in the same shape as BankPar: JSON key, title, XML path fragment,
 * default, type, required flag, regex, error and tooltip. getXpath prefixes the fragment with the
 * "banksys" tag, so SIGNTU yields "banksys/sign-tu". Unlike BankPar there is no accessor for the
 * bare fragment. isStr and isSystemTu let callers separate plain string parameters from the one
 * holding a SystemTu choice.
 */
package ru.ixravik.delta.foiv.profile.model.enums;

import ru.ixravik.delta.foiv.common.utility.MailUtil;

/**
 * Перечисление реквизитов BankSys<br/><br/>
 */
public enum BankSysPar {

    /**
     * The default is the constant name "PSD", since SystemTu does not override toString, so
     * SystemTu.fromString can parse it back. The SYSTU type marks this entry for SystemTu handling
     * rather than plain text.
     */
    SYSTU("systemtu", "Система ТУ БР", "system-tu", SystemTu.PSD.toString(), ParType.SYSTU, true, "", "", "Используемая в ТУ БР система для обмена пакетами с ФОИВ: АС ПСД или ЕИС ГУ по ЦФО"),
    SIGNTU("signtu", "Ключ СКАД Сигнатура ТУ", "sign-tu", "", ParType.STR, true, "", "", "Имя ключа СКАД Сигнатура для шифрования и подписания пакетов и их содержимого от КО и проверки подписи квитанций от ТУ"),
    SIGNFOIV("signfoiv", "Ключ СКАД Сигнатура ФОИВ", "sign-foiv", "", ParType.STR, true, "", "", "Имя ключа СКАД Сигнатура для шифрования, расшифрования, подписания и проверки подписи пакетов и их содержимого от ФОИВ"),
    /**
     * The regex is built once when the enum is initialized, from the pattern supplied by
     * MailUtil.getMailRegex. The "^$" alternative accepts an empty field, matching required=false.
     * Otherwise it accepts addresses separated by commas, with optional whitespace around each
     * comma.
     */
    MAILADMIN("mailadmin", "Адреса электронной почты администраторов", "mail-admin", "", ParType.STR, false, "^$|^(" + MailUtil.getMailRegex() + ")?(\\s*,\\s*" + MailUtil.getMailRegex() + ")*$", "Некорректный формат адреса электронной почты или разделитель", "Адреса электронной почты администраторов, через запятую, для отправки уведомлений");

    /**
     * Shared by every constant and read by getXpath and getBankSysTag, so changing it moves all
     * BankSys paths.
     */
    static final String bankSysTag = "banksys";


    private final String jsonId;

    private final String title;
    private final String xpath;
    private final String def;
    private final ParType parType;
    private final boolean required;
    private final String regex;
    private final String error;
    private final String tooltip;

    BankSysPar(String jsonId, String title, String xpath, String def, ParType parType, boolean required, String regex, String error, String tooltip) {
        this.jsonId = jsonId;
        this.title = title;
        this.xpath = xpath;
        this.def = def;
        this.parType = parType;
        this.required = required;
        this.regex = regex;
        this.error = error;
        this.tooltip = tooltip;
    }

    public String getJsonId() {
        return jsonId;
    }

    public String getTitle() {
        return title;
    }

    public String getXpath() {
        return bankSysTag + "/" + xpath;
    }

    public static String getBankSysTag() {
        return bankSysTag;
    }

    public String getDef() {
        return def;
    }

    public ParType getParType() {
        return parType;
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

    public boolean isStr() {
        return parType == ParType.STR;
    }

    public boolean isSystemTu() {
        return parType == ParType.SYSTU;
    }



}
