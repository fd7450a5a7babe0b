package ru.ixravik.delta.core.services;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Хранилище для информации о файле
 */
public class FileStorage {

    /**
     * Хранилище для загруженных файлов: fileId, fileInfo
     */
    private final static Map<String, FileInfo> storageFile = new ConcurrentHashMap<>();

    /**
     * Keyed by fileId, so a second entry with the same id replaces the first. Nothing in this
     * class removes entries.
     */
    public static String putFileInfoStorage(FileInfo fileInfo){
        storageFile.put(fileInfo.getFileId(), fileInfo);
        return fileInfo.getFileId();
    }

    public static String putFileInfoStorage(File file){
        return putFileInfoStorage(new FileInfoBinary(file));
    }

    /**
     * Помещает файл в хранилище
     * @param fileName путь для сохраняемого файла
     * @return возвращает идентификатор (файла) в хранилище
     */
    public static String putFileInfoStorage(String fileName){
        return putFileInfoStorage(new FileInfoBinary(fileName));
    }

    /**
     * Возвращает информацию о файле из хранилища
     * @param id -- идентификатор в хранилище
     */
    protected static FileInfo getFileNameStorage(String id){ return storageFile.get(id); }

}
