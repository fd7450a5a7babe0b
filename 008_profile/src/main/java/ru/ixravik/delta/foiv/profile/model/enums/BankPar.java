/*
 * Lists the head organization's requisites. Each constant carries a JSON key, display title, XML
 * path fragment, default, parameter type, required flag, validation regex, error text and tooltip.
 * getXpath prefixes the fragment with the shared "bank" tag, so BIK yields "bank/bik", while
 * getLocalXpath returns only "bik" for lookups inside that element. isStr and isInt test the type
 * so callers can choose string or integer handling.
 */
package ru.ixravik.delta.foiv.profile.model.enums;

/**
 * Перечисление реквизитов головной организации
 * <br/><br/>
 */
public enum BankPar {

    /**
     * BIK and INN are kept as strings with exact digit counts, 9 and 10, enforced by their
     * regexes. REGNOM and DEPNOM are integers of 1 to 4 digits. FNAME has an empty regex and
     * error, so no format check is defined for it.
     */
    BIK("bik", "БИК", "bik", "000000000", ParType.STR, true, "^\\d{9}$", "Поле «БИК» должно содержать 9 цифр", "9-значный код БИК"),
    REGNOM("regnom", "Регистрационный номер", "regnom", "0", ParType.INT, true, "^\\d{1,4}$", "Поле «Регистрационный номер» должен содержать от 1 до 4 цифр", "Номер от 1 до 4 цифр"),
    DEPNOM("depnom", "Номер филиала", "depnom", "0", ParType.INT, true, "^\\d{1,4}$", "Поле «Номер филиала» должен содержать от 1 до 4 цифр", "Номер от 1 до 4 цифр, для КО в целом - 0"),
    INN("inn", "ИНН", "inn", "0000000000", ParType.STR, true, "^\\d{10}$", "Поле «ИНН» должно содержать 10 цифр", "10-значный номер ИНН"),
    FNAME("fname", "Наименование", "fname", "", ParType.STR, true, "", "", "Полное наименование КО");

    /**
     * Shared by every constant; both getXpath and getBankTag read it, so changing it moves all
     * bank paths at once.
     */
    static final String bankTag = "bank";


    private final String jsonId;

    private final String title;
    private final String xpath;
    private final String def;
    private final ParType parType;
    private final boolean required;
    private final String regex;
    private final String error;
    private final String tooltip;

    BankPar(String jsonId, String title, String xpath, String def, ParType parType, boolean required, String regex, String error, String tooltip) {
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
        return bankTag + "/" + xpath;
    }

    public String getLocalXpath() {
        return xpath;
    }

    public static String getBankTag() {
        return bankTag;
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

    public boolean isInt() {
        return parType == ParType.INT;
    }



}
