/*
 * Lists the four DB connection parameters with their JSON key, UI texts, default, type, check
 * pattern and XML location. Each constant holds only its own element name, and getXpath prefixes
 * the shared dbconn parent so callers get the full path. All four are STR with an empty default,
 * pattern and error, and none is required.
 */
package ru.ixravik.delta.psd.profile.model.enums;

import static ru.ixravik.delta.psd.profile.model.enums.ParType.STR;

/**
 * Параметры соединения с БД КО в профиле
 */
public enum DbConnPar {

    /**
     * Argument order is jsonId, title, xpath, def, parType, required, regex, error, tooltip.
     */
    USERNAME("username", "Имя пользователя", "username", "", STR, false, "", "", "Имя пользователя БД"),
    /**
     * Stored as an ordinary STR value with no encryption marker, unlike AppPar.DB_PWD.
     */
    PASSWORD("password", "Пароль пользователя", "password", "", STR, false, "", "", "Пароль пользователя БД"),
    URL("url", "URL БД", "url", "", STR, false, "", "", "URL соединения с БД"),
    DRIVER("driver", "Драйвер", "driver", "", STR, false, "", "", "Класс драйвера БД");

    /**
     * Parent element for every DB connection parameter.
     */
    static final String DBCONN_TAG = "dbconn";

    private final String jsonId;
    private final String title;
    /**
     * Element name relative to dbconn; read it through getXpath, which returns the full path.
     */
    private final String xpath;
    private final String def;
    private final ParType parType;
    private final boolean required;
    private final String regex;
    private final String error;
    private final String tooltip;

    DbConnPar(String jsonId, String title, String xpath, String def, ParType parType, boolean required, String regex, String error, String tooltip) {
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
     * Full xpath under the dbconn element, e.g. URL gives "dbconn/url".
     */
    public String getXpath() {
        return DbConnPar.DBCONN_TAG + "/" + xpath;
    }

    public static String getDbConnTag() {
        return DbConnPar.DBCONN_TAG;
    }

    /**
     * True for every current constant; adding a non-STR constant would make it false for that
     * constant.
     */
    public boolean isStr() {
        return parType == STR;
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
