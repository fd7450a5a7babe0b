/*
 * Describes a file handle with an id, a name and a close step.
 */
package ru.ixravik.delta.core.services;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;

public interface FileInfo {
    String getFileId();
    File getFile() throws IOException;
    /**
     * Any non-empty param is rejected unless an implementation overrides this method.
     */
    default File getFile(final String param) throws IOException {
        if (param == null || param.isEmpty()) {
            return getFile();
        } else {
            throw new InvalidParameterException("Неподдерживаемый параметр: param1="+param);
        }
    }
    String getFileName();

    void close();
}
