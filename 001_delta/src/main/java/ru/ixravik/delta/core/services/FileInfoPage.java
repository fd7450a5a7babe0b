/*
 * Extends FileInfo with a content type and reads of a range of lines.
 */
package ru.ixravik.delta.core.services;

import java.io.IOException;
import java.security.InvalidParameterException;

import ru.ixravik.delta.base.ContentType;

public interface FileInfoPage extends FileInfo {
    ContentType getContentType();
    String getFilePart(final int line, final int num_lines) throws IOException;
    /**
     * Rejects a starting line or a line count below 1, so lines are numbered from 1.
     */
    default void check(final int line, final int num_lines){
        if (line < 1 || num_lines < 1){
            throw new InvalidParameterException(String.format("line: %d; count: %d", line, num_lines));
        }
    }
}
