/*
 * Lists the fields of an organization profile kept under the bank element. Each field carries its
 * JSON key, display title, element path, default, value type, required flag, validation pattern
 * with its error text, and tooltip. Callers read these through getters. getXpath joins BANK_TAG to
 * the local path, and getLocalXpath returns the path alone. An empty regex or error string means
 * the field has no pattern.
 */
package ru.ixravik.delta.psd.profile.model.enums;

public enum BankPar {
    /**
     * Every constant has an empty default. Optional fields that have a pattern add an ^$
     * alternative so that an empty value passes. For example, INN accepts "" or "1234567890" but
     * rejects "12345".
     */
    FNAME("fname", "Наименование", "fname", "", ParType.STR, true, "", "Поле «Наименование» не заполнено", "Полное наименование организации"),
    ENAME("ename", "Конфигурация отчётности", "ename", "", ParType.STR, false, "^$|^.{1,40}$", "Поле «Конфигурация отчётности» может содержать не более 40 символов", "Вариант конфигурации отчётности организации"),
    /**
     * Accepts two or three digits, or a minus and two digits: "-40" and "138" pass, while "-4" and
     * "1234" fail.
     */
    BNKPZN("bnkPzn", "Тип", "bnk-pzn", "", ParType.INT, true, "^\\d{2,3}$|^-\\d{2}$", "Поле «Тип» может содержать от 2-х до 3-х цифр или знак минус и 2 цифры", "Тип организации"),
    /**
     * Rejects leading zeros. "0" and "123456789" pass, but "0123" fails, and so does any ten-digit
     * value.
     */
    BIK("bik", "Код", "bik", "", ParType.INT, true, "^(0|([1-9]\\d{0,8}))$", "Поле «Код» может содержать 0 или номер до 9 цифр без ведущего нуля", "Код организации"),
    LINKBIK("linkBik", "Код привязки", "link-bik", "", ParType.INT, true, "^\\d+$", "Поле «Код привязки» может содержать только цифры", "Код привязки организации"),
    REALBIK("realBik", "БИК", "real-bik", "", ParType.STR, true, "^\\d{9}$", "Поле «БИК» должно содержать 9 цифр", "БИК организации"),
    REGNOM("regnom", "Регистрационный номер", "regnom", "", ParType.STR, true, "^[-\\d\\Д\\И\\К\\М/]+$", "Поле «Регистрационный номер» может содержать цифры, -, /, К, И, Д, М", "Регистрационный номер организации"),
    INN("inn", "ИНН", "inn", "", ParType.STR, false, "^\\d{10}$|^$", "Поле «ИНН» должно содержать 10 цифр или быть пустым", "10-значный номер ИНН организации"),
    ADDR("addr", "Адрес", "addr", "", ParType.STR, false, "", "", "Адрес организации"),
    /**
     * Accepts exactly 2, 5 or 8 digits, so "12" and "12345678" pass but "123" fails.
     */
    OKATO("okato", "ОКАТО", "okato", "", ParType.STR, true, "^\\d{2}$|^\\d{5}$|^\\d{8}$", "Поле «ОКАТО» может содержать 2 или 5 или 8 цифр", "Код ОКАТО организации"),
    OKPO("okpo", "ОКПО", "okpo", "", ParType.STR, false, "^\\d{8}$|^$", "Поле «ОКПО» должно содержать 8 цифр или быть пустым", "Код ОКПО организации"),
    TU("tu", "Код ТУ", "tu", "", ParType.STR, true, "^\\d{2}$", "Поле «Код ТУ» должно содержать 2 цифры", "Код ТУ принадлежности организации"),
    OGRN("ogrn", "ОГРН", "ogrn", "", ParType.STR, false, "^\\d{13}$|^$", "Поле «ОГРН» должно содержать 13 цифр или быть пустым", "Код ОГРН организации"),
    CHIEFNAME("chiefName", "ФИО руководителя", "chief-name", "", ParType.STR, false, "", "", "ФИО руководителя организации"),
    CHIEFPOS("chiefPosition", "Должность руководителя", "chief-pos", "", ParType.STR, false, "", "", "Должность руководителя организации"),
    ACCNAME("accountantName", "ФИО главного бухгалтера", "acc-name", "", ParType.STR, false, "", "", "ФИО главного бухгалтера организации"),
    ACCPOS("accountantPosition", "Должность главного бухгалтера", "acc-pos", "", ParType.STR, false, "", "", "Должность главного бухгалтера организации"),
    CONTNAME("controlName", "ФИО начальника службы контроля", "cont-name", "", ParType.STR, false, "", "", "ФИО начальника службы контроля организации"),
    CONTPOS("controlPosition", "Должность начальника службы контроля", "cont-pos", "", ParType.STR, false, "", "", "Должность начальника службы контроля организации");

    private final String jsonId;
    private final String title;
    private final String xpath;
    private final String def;
    private final ParType parType;
    private final boolean required;
    private final String regex;
    private final String error;
    private final String tooltip;

    /**
     * Package-private root element name, shared by getXpath and getBankTag.
     */
    static final String BANK_TAG = "bank";

    /**
     * Arguments come in field order, and the last one is stored as tooltip.
     */
    BankPar(String jsonId, String title, String xpath, String def, ParType parType, boolean required, String regex, String error, String tootip) {
        this.jsonId = jsonId;
        this.title = title;
        this.xpath = xpath;
        this.def = def;
        this.parType = parType;
        this.required = required;
        this.regex = regex;
        this.error = error;
        this.tooltip = tootip;
    }

    /**
     * Builds the full path under the root: BIK yields "bank/bik" and CHIEFNAME yields
     * "bank/chief-name".
     */
    public String getXpath() {
        return BANK_TAG + "/" + xpath;
    }

    public String getLocalXpath() {
        return xpath;
    }

    public static String getBankTag() {
        return BANK_TAG;
    }

    /**
     * Only STR and INT appear among the constants, so each field answers true to exactly one of
     * isStr and isInt.
     */
    public boolean isStr() {
        return this.parType == ParType.STR;
    }

    public boolean isInt() {
        return this.parType == ParType.INT;
    }

    public String getJsonId() {
        return jsonId;
    }

    public String getTitle() {
        return title;
    }

    public String getDef() {
        return def;
    }

    public ParType getParType() {
        return parType;
    }

    /**
     * The required flag is separate from the pattern. FNAME is required but has no regex to check,
     * while REALBIK's pattern rejects an empty value on its own.
     */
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
}
