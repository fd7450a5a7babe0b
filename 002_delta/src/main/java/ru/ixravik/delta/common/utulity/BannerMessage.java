/*
 * Catalogue of banner messages used by BannerStorage. Each constant holds a short text and a full
 * text that may contain {name} placeholders, together with the sets of placeholder names. It also
 * holds a multi flag that lets duplicates coexist and an optional link naming another constant
 * whose message is removed when this one is added. A removable flag is exposed through
 * isRemovable.
 */
package ru.ixravik.delta.common.utulity;

import java.util.Set;

public enum BannerMessage {

    /**
     * COMMON is a free-text template: its whole short and full texts are the {short} and {full}
     * placeholders, and multi lets several copies be stored at once.
     */
    COMMON (true, "{short}", Set.of("short"), "{full}", Set.of("full"), null, false),

    H2_USED ("Использована БД H2",
            "В дополнительном соединении используется внутренняя БД H2"
            ),

    APP_DB_EDIT ("Доп. соединение заменено",
            "Использованные параметры дополнительного соединения отличаются от сохраненных в профиле"
    ),

    /**
     * PAR_DB_EDIT and PAR_DB_IMPORT link to each other, so adding one drops the other. For
     * example, adding PAR_DB_IMPORT after PAR_DB_EDIT leaves only the import message.
     */
    PAR_DB_EDIT ("Доп. соединение изменено",
            "Отредактированные параметры дополнительного соединения будут использованы после перезапуска",
            "PAR_DB_IMPORT"
    ),

    PAR_DB_IMPORT ("Доп. соединение изменено",
            "Импортированные параметры дополнительного соединения будут использованы после перезапуска",
            "PAR_DB_EDIT"
    ),

    /**
     * The message is multi, with {dir} only in the full text. Each addition is kept, so different
     * directories produce separate entries.
     */
    APP_PATH_EDIT (true, "Путь до каталога заменен",
            "Использованный путь до каталога {dir} отличается от сохраненного в профиле",
            Set.of("dir")
    ),

    LOG_TRACE_ON ("Расш. протоколирование в файл",
            "Включено расширеннное протоколирование в лог-файл",
            true
    ),

    PROFILE_INVALID ("Некорректный профиль",
            "Профиль содержит некорректные значения параметров",
            true
    );

    private final boolean multi;

    private final String shortMsg;
    private final Set<String> shortPars;

    private final String fullMsg;
    private final Set<String> fullPars;

    private final String link;
    private final boolean removable;

    /**
     * The shorter constructors all delegate to the seven-argument one. They default to multi
     * false, no parameter sets, no link, and removable false unless it is passed.
     */
    BannerMessage(
            String shortMsg,
            String fullMsg
    ) {
        this(false, shortMsg, null, fullMsg, null, null, false);
    }

    BannerMessage(
        String shortMsg,
        String fullMsg,
        boolean removable
    ) {
        this(false, shortMsg, null, fullMsg, null, null, removable);
    }

    BannerMessage(
        String shortMsg,
        String fullMsg,
        String link
    ) {
        this(false, shortMsg, null, fullMsg, null, link, false);
    }

    BannerMessage(
        boolean multi,
        String shortMsg,
        String fullMsg,
        Set<String> fullPars
    ) {
        this(multi, shortMsg, null, fullMsg, fullPars, null, false);
    }

    BannerMessage(
        boolean multi,
        String shortMsg,
        Set<String> shortPars,
        String fullMsg,
        Set<String> fullPars,
        String link,
        boolean removable
    ) {
        this.multi = multi;
        this.shortMsg = shortMsg;
        this.shortPars = shortPars;
        this.fullMsg = fullMsg;
        this.fullPars = fullPars;
        this.link = link;
        this.removable = removable;
    }
    /**
     * The id is the constant name, such as "H2_USED". BannerStorage uses it to find duplicates and
     * to remove linked messages.
     */
    public String getMsgId() {
        return toString();
    }
    public boolean isMulti() {
        return multi;
    }
    public boolean isRemovable() {
        return removable;
    }

    public String getShortMsg() {
        return shortMsg;
    }
    public Set<String> getShortPars() {
        return shortPars;
    }

    public String getFullMsg() {
        return fullMsg;
    }
    public Set<String> getFullPars() {
        return fullPars;
    }

    public String getLink() {
        return link;
    }
}
