/*
 * Describes the file templates in a profile as enum constants holding the JSON id, title, XML
 * element name, default value, value type, required flag, validation regex, error text and
 * tooltip. Unlike the path parameters there is no fixed flag. The XML path for a constant is the
 * element name under the shared "templates" tag.
 */
package ru.ixravik.delta.psd.profile.model.enums;

import static ru.ixravik.delta.psd.profile.model.enums.ParType.STR;

public enum TmplPar {

    /**
     * Arguments follow the constructor order: jsonId, title, xpath, def, parType, required, regex,
     * error, tooltip. Every constant is a non-required STR whose default is a short code such as
     * "pri" or "del".
     */
    XML("xml", "XML","xml","xml", STR,false,"","", "Шаблон файлов XML"),
    PRINT("print", "Печать","print","pri", STR,false,"","", "Шаблон файлов печати"),
    DELTA("delta", "Дельта","delta","del", STR,false,"","", "Шаблон файлов формата Дельта"),
    CONTROL("control", "Контроль","control","ctl", STR,false,"","", "Шаблон файлов контроля");

    static final String TMPL_TAG="templates";

    private final String jsonId;

    private final String title;

    private final String xpath;

    private final String def;

    private final ParType parType;

    private final boolean required;

    private final String regex;

    private final String error;

    private final String tooltip;


    TmplPar(String jsonId, String title, String xpath, String def, ParType parType, boolean required,  String regex, String error, String tooltip) {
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

    /**
     * Puts TMPL_TAG in front, so PRINT gives "templates/print" and CONTROL gives
     * "templates/control".
     */
    public String getXpath() {
        return TmplPar.TMPL_TAG+"/"+xpath;
    }

    public String getLocalXpath(){
        return xpath;
    }

    public static String getTmplTag(){
        return TmplPar.TMPL_TAG;
    }

    /**
     * True for every declared constant, since all are built with STR.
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
