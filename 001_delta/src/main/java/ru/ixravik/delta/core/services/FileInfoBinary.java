/*
 * Wraps an existing File or path as a FileInfo with a fresh random id per instance; close does
 * nothing, so the file is left in place.
 */
package ru.ixravik.delta.core.services;

import java.io.File;
import java.util.UUID;

public class FileInfoBinary implements FileInfo{
    private final String fileId;
    private final File file;

    /**
     * The path string is used as given, and the file need not exist.
     */
    public FileInfoBinary(String fileName){
        fileId = UUID.randomUUID().toString();
        file = new File(fileName);
    }

    @Override
    public String getFileName() { return file.getName(); }

    @Override
    public void close() {}

    public FileInfoBinary(final File file){
        fileId = UUID.randomUUID().toString();
        this.file = file;
    }

    @Override
    public String getFileId(){
        return fileId;
    }

    @Override
    public File getFile(){
        return file;
    }
}
