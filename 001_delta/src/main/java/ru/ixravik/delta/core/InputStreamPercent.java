/*
 * Wraps file reads so that reads report overall progress to the subclass through percent. Progress
 * is measured against the size that available() gave at construction.
 */
package ru.ixravik.delta.core;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * FileInputStream
 * + контроль прогресса
 */
public abstract class InputStreamPercent extends FileInputStream {
    private final int length;
    private int position = 0;

    public InputStreamPercent(String name) throws IOException {
        super(name);
        this.length = available();
    }

    @Override
    public int read() throws IOException {
        final int result = super.read();
        readBytes(result == -1 ? -1 : 1);
        return result;
    }

    @Override
    public int read(byte b[]) throws IOException {
        return readBytes(super.read(b));
    }

    @Override
    public int read(byte b[], int off, int len) throws IOException {
        return readBytes(super.read(b, off, len));
    }

    public abstract void percent(int percent);

    private int readBytes(final int len) {
        if (len != -1 && length != 0) {
            position += len;
            // Long arithmetic keeps position*100 from overflowing an int; e.g. 50 bytes read of
            // 200 reports 25. An empty file (length 0) and end of stream (-1) skip the callback.
            percent((int) ((long) position * 100 / length));
        }
        return len;
    }
}
