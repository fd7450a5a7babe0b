/*
 * Records a single error or log event from a named source and formats it as a one-line text
 * record. The static makeError overloads are the only way to build an instance and default the
 * level to ERROR when none is given. The timestamp is taken at construction, and only strId can
 * change afterwards.
 */
package ru.ixravik.delta.foiv.common.dto;

import java.time.LocalDateTime;

import ru.ixravik.delta.foiv.common.enums.ErrorLevel;
import ru.ixravik.delta.foiv.common.utility.DateUtil;
import ru.ixravik.delta.foiv.common.utility.StringUtil;

@SuppressWarnings("unused")
public class ErrorMessage {
    private final String source;
    private final ErrorLevel level;
    private final String message;
    /**
     * Optional identifier; null selects the shorter format in getInfo.
     */
    private String strId;
    private final LocalDateTime ts;


    private ErrorMessage(String source, ErrorLevel level, String message, String strId) {
        this.source = source;
        this.level = level;
        this.message = message;
        this.strId = strId;
        // The record's time is fixed when the factory is called, not when getInfo runs.
        this.ts = LocalDateTime.now();
    }

    public static ErrorMessage makeError(String source, String message) {
        return new ErrorMessage(source, ErrorLevel.ERROR, message, null);
    }

    public static ErrorMessage makeError(String source, String message, ErrorLevel level) {
        return new ErrorMessage(source, level, message, null);
    }


    public static ErrorMessage makeError(String source, String message, String strId) {
        return new ErrorMessage(source, ErrorLevel.ERROR, message, strId);
    }

    public static ErrorMessage makeError(String source, String message, ErrorLevel level, String strId) {
        return new ErrorMessage(source, level, message, strId);
    }

    /**
     * After this call, getInfo drops the bracketed identifier from the line.
     */
    public void resetStrId() {
        this.strId = null;
    }

    /**
     * Produces the timestamp with milliseconds, the level right-aligned to five characters, the
     * source wrapped by StringUtil.encloseString with the width 20 and square brackets, an
     * optional strId in parentheses, and then the message.
     */
    public String getInfo() {
        if (strId == null) {
            return String.format("%s %5s %s %s",
                    DateUtil.fromLocalDateTime(ts, "dd.MM.yyyy HH:mm:ss.SSS"), level,
                    StringUtil.encloseString(source,20,"[","]"), message);
        } else {
            return String.format("%s %5s %s (%s) %s",
                    DateUtil.fromLocalDateTime(ts, "dd.MM.yyyy HH:mm:ss.SSS"), level,
                    StringUtil.encloseString(source,20,"[","]"), strId, message);
        }
    }

    /* getters */

    public String getSource() {
        return source;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public String getStrId() {
        return strId;
    }

    public LocalDateTime getTs() {
        return ts;
    }


}
