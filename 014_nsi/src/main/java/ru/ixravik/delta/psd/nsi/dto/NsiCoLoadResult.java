/*
 * Summarizes a load run as the total number of files, the number that failed and an error message,
 * all set by the constructor and exposed only through getters.
 */
package ru.ixravik.delta.psd.nsi.dto;

public class NsiCoLoadResult {
    int fileAll;
    int fileErr;
    String errMsg;

    public NsiCoLoadResult(final int fileAll, final int fileErr, final String errMsg) {
        this.fileAll = fileAll;
        this.fileErr = fileErr;
        this.errMsg = errMsg;
    }

    public int getFileAll() {
        return fileAll;
    }

    public int getFileErr() {
        return fileErr;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
