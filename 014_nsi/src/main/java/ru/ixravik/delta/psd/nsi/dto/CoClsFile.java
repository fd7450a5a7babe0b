/*
 * Tracks one file by name and size, together with the local File, a NsiCoFileStatus and an error
 * message, all of which setters can change after creation. The two shorter constructors start the
 * status at NONE. The full constructor takes every value as given.
 */
package ru.ixravik.delta.psd.nsi.dto;

import java.io.File;

import ru.ixravik.delta.psd.nsi.enums.NsiCoFileStatus;

public class CoClsFile {
    String name;
    long size;           // Размер файла
    File file;           // Файл
    NsiCoFileStatus status; // статус
    String msg;          // Сообщение об ошибке
    public CoClsFile(String name, long size){
        // Because of this default, getStatus returns NONE until setStatus is called.
        this.status = NsiCoFileStatus.NONE;
        this.name = name;
        this.size = size;
    }

    public CoClsFile(){
        this.status = NsiCoFileStatus.NONE;
    }

    /**
     * Unlike the other constructors, this one does not default the status, so passing null leaves
     * getStatus returning null.
     */
    public CoClsFile(final String name, final long size, final File file, final NsiCoFileStatus status, final String msg) {
        this.name = name;
        this.size = size;
        this.file = file;
        this.status = status;
        this.msg = msg;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public File getFile() {
        return file;
    }

    public NsiCoFileStatus getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setSize(final long size) {
        this.size = size;
    }

    public void setFile(final File file) {
        this.file = file;
    }

    public void setStatus(final NsiCoFileStatus status) {
        this.status = status;
    }

    public void setMsg(final String msg) {
        this.msg = msg;
    }
}
