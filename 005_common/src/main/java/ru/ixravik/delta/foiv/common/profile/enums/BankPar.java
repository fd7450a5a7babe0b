/*
 * Describes each parameter of the profile's bank block as a constant holding its relative xpath,
 * default value, ParType, required flag, validation regex, error text and tooltip. Callers read
 * these through getters. isStr and isInt let ProfileParServiceImpl reject a lookup whose ParType
 * does not fit the requested value type.
 */
package ru.ixravik.delta.foiv.common.profile.enums;

public enum BankPar {
    BIK ("bik", "000000000",
        ParType.STR, true, "^\\d{9}$",
        "Поле «БИК» должно содержать 9 цифр",
        "9-значный код БИК"),
    /**
     * REGNOM and DEPNOM are typed INT, and their regex accepts one to four digits, so their values
     * range from 0 to 9999.
     */
    REGNOM ("regnom", "0",
        ParType.INT, true, "^\\d{1,4}$",
        "Поле «Регистрационный номер» должен содержать от 1 до 4 цифр",
        "Номер от 1 до 4 цифр"),
    DEPNOM ("depnom", "0",
        ParType.INT, true, "^\\d{1,4}$",
        "Поле «Номер филиала» должен содержать от 1 до 4 цифр",
        "Номер от 1 до 4 цифр, для КО в целом - 0"),
    INN ("inn", "0000000000",
        ParType.STR, true, "^\\d{10}$",
        "Поле «ИНН» должно содержать 10 цифр",
        "10-значный номер ИНН"),
    /**
     * FNAME has no regex and no error text, only a tooltip.
     */
    FNAME ("fname", "",
        ParType.STR, true, "", "",
        "Полное наименование КО");

    static final String bankTag = "bank";

    private final String xpath;
    private final String def;
    private final ParType parType;
    private final boolean required;
    private final String regex;
    private final String error;
    private final String tooltip;
    
    private BankPar(String xpath, String def, ParType parType, boolean required,
            String regex, String error, String tooltip) {
        this.xpath = xpath;
        this.def = def;
        this.parType = parType;
        this.required = required;
        this.regex = regex;
        this.error = error;
        this.tooltip = tooltip;
    }

    /**
     * Prefixes the relative path with the bank element, so BIK gives "bank/bik". The prefix is the
     * literal "bank", the same text bankTag holds.
     */
    public String getXpath() {
        return "bank" + "/" + xpath;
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
