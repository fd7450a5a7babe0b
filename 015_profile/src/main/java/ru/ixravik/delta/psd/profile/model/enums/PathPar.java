/*
 * Describes each configurable directory path in a profile as an enum constant holding its JSON id,
 * display title, XML element name, default value, fixed flag, value type, required flag,
 * validation regex, error text and tooltip. Callers read this metadata through getters rather than
 * hard-coding it. getXpath puts the shared "paths" tag in front of the element name to give the
 * full XML path, and getLocalXpath returns the bare name.
 */
package ru.ixravik.delta.psd.profile.model.enums;

import static ru.ixravik.delta.psd.profile.model.enums.ParType.STR;

public enum PathPar {

    /**
     * Arguments follow the constructor order: jsonId, title, xpath, def, fixed, parType, required,
     * regex, error, tooltip. FORMS is the only constant with fixed true, and its default
     * "formslist" differs from its element name "forms".
     */
    FORMS("pathForms", "Каталог метаданных","forms","formslist", true, STR, true, "", "", "Путь до каталога метаданных"),
    NSI("pathNsi", "Каталог НСИ","nsi","nsi",false,STR,true, "", "", "Путь до каталога НСИ"),
    DATALOAD("pathDataLoad", "Каталог отчетных данных","dataload","load",false,STR,true, "", "", "Путь до каталога отчетных данных"),
    DATAUPLOAD("pathDataUpload", "Каталог выгрузки данных","dataupload","upload",false,STR,true, "", "", "Путь до каталога выгрузки данных"),
    FILE("pathFile", "Каталог файлового хранилища","files","files",false,STR,true, "", "", "Путь до каталога файлового хранилища");

    /**
     * Parent element for all path parameters, used both by getXpath and by getPathTag.
     */
    static final String PATH_TAG="paths";

    /*
     * Идентификатор с точки зрения json структуры
     */
    private final String jsonId;

    private final String title;
    /*
     * Xpath параметра в xml версии
     */
    private final String xpath;
    /*
     * Значение по-умолчанию
     */
    private final String def;

    /**
     * True only for FORMS among the declared constants.
     */
    private final boolean fixed;

    private final ParType parType;

    private final boolean required;

    /**
     * Every constant passes an empty string here and for error.
     */
    private final String regex;

    private final String error;

    private final String tooltip;


    PathPar(String jsonId, String title, String xpath, String def, boolean fixed, ParType parType,
            boolean required, String regex, String error, String tooltip) {
        this.jsonId = jsonId;
        this.title = title;
        this.xpath = xpath;
        this.def = def;
        this.fixed = fixed;
        this.parType = parType;
        this.required = required;
        this.regex = regex;
        this.error = error;
        this.tooltip = tooltip;
    }

    /**
     * Builds the path from PATH_TAG, a slash and the element name, so FORMS gives "paths/forms"
     * and FILE gives "paths/files".
     */
    public String getXpath() {
        return PathPar.PATH_TAG+"/"+xpath;
    }

    public String getLocalXpath(){
        return xpath;
    }

    public static String getPathTag(){
        return PathPar.PATH_TAG;
    }

    /**
     * Every declared constant is built with STR, so this returns true for all of them.
     */
    public  boolean isStr(){
        return parType==STR;
    }

    public String getJsonId(){
        return jsonId;
    }

    public String getTitle(){
        return title;
    }

    public String getDef() {
        return def;
    }

    public boolean isFixed() {
        return fixed;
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
}
