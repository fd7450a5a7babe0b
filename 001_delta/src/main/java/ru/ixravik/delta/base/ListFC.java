/*
 * Stores a list of strings in a file. Each add writes the string's bytes at the end and records
 * the running end offset, so string i spans bytes offset[i-1] to offset[i]. get reads through a
 * lazily opened RandomAccessFile; each iterator opens its own sequential stream. Writes go through
 * an unbuffered FileOutputStream, so they are already in the file when read back. Only size,
 * isEmpty, add, addAll, get, indexOf, contains, iteration, clear and close are implemented; the
 * other List methods declared here throw StopException, and close deletes the file.
 */
package ru.ixravik.delta.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.exception.StopException;

/**
 * Лист в файловой системе
 */
public class ListFC implements AutoCloseable, List<String> {
    private static final Logger log = LoggerFactory.getLogger(ListFC.class);
    /**
     * Shared instance with no file: add throws, iteration yields nothing, and clear and close do
     * nothing. Its size stays 0, so get throws IndexOutOfBoundsException.
     */
    public static final ListFC EMPTY_LIST = new ListFC() {
        @Override
        public boolean add(String e) {
            not_implementation();
            return false;
        }

        @Override
        public void clear() {
        }

        @Override
        public void close() {
        }

        @Override
        public Iterator<String> iterator() {
            return new Iterator<String>() {
                @Override
                public boolean hasNext() {
                    return false;
                }

                @Override
                public String next() {
                    throw new NoSuchElementException();
                }
            };
        }

    };

    private static final int PERCENTAGE_INCREASE = 20;

    private final File file;
    private OutputStream outputStream;
    private int length = 0;     // длина тела в файле
    private int[] offset;       // положение строки в файле
    private int size = 0;       // количество строк в файле
    private int max = 0;        // максимальный размер строки если строки разного размера
    private RandomAccessFile randomAccessFile;
    /**
     * Read buffer for get, reused across calls and dropped by clear.
     */
    private byte[] bytes;


    /**
     * @param tempPath путь к файлу или к папке для создания tmp файла
     * @param size     начальное количество строк
     */
    public ListFC(final File tempPath, final int size) {
        // A directory gets a new temp file whose name starts with the class name; any other path
        // is used as the file itself, and create() then truncates it. size only presizes the
        // offset array.
        try {
            this.file = tempPath.isDirectory() ? File.createTempFile(ListFC.class.getSimpleName(), "", tempPath) : tempPath;
        } catch (IOException e) {
            throw new StopException(e);
        }
        create();
        this.offset = new int[size];
    }

    /**
     * @param file путь к файлу или к папке для создания tmp файла
     */
    public ListFC(final File file) {
        this(file, 1024);
    }

    private ListFC() {
        this.file = null;
    }


    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public boolean contains(final Object o) {
        return indexOf(o) >= 0;
    }

    @Override
    public Iterator<String> iterator() {
        try {
            return new Iterator<String>() {
                // Each iterator opens its own stream and reads strings in order. Its buffer is
                // sized to the longest string present when the iterator is created.
                private InputStream inputStream = new FileInputStream(file);
                private byte[] bytes = new byte[max];
                private int index = 0;
                private int position = 0;

                @Override
                public boolean hasNext() {
                    // Reaching the end closes the stream, so an iterator run to completion
                    // releases its file handle.
                    boolean result = index != size();
                    if (!result)
                        close();
                    return result;
                }

                @Override
                public String next() {
                    if (hasNext()) {
                        try {
                            // Reads exactly the bytes from the previous string's end (position) to
                            // this string's end offset.
                            final int length = inputStream.read(bytes, 0, offset[index++] - position);
                            position += length;
                            return new String(bytes, 0, length);
                        } catch (IOException e) {
                            throw new StopException(e);
                        }
                    }
                    throw new NoSuchElementException();
                }

                private void close() {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        log.error(e.getMessage());
                    }
                }
            };
        } catch (FileNotFoundException e) {
            throw new StopException(e);
        }
    }

    @Override
    public Object[] toArray() {
        not_implementation();
        return null;
    }

    @Override
    public <T> T[] toArray(T[] a) {
        not_implementation();
        return null;
    }

    @Override
    public boolean add(String e) {
        if (e == null)
            return false;
        // Grows by 20% but at least one slot: 1024 becomes 1228, while 1 becomes 2 because
        // 1*120/100 is 1.
        if (size == offset.length)
            offset = Arrays.copyOf(offset, Math.max(offset.length +1, offset.length * (100 + PERCENTAGE_INCREASE) / 100));
        try {
            // Uses the platform default charset, which get and the iterator also decode with.
            final byte[] bytes = e.getBytes();
            outputStream.write(bytes);
            // length is the running total of bytes written, so storing it after the add makes
            // offset[i] the end of string i.
            offset[size++] = length += bytes.length;
            max = Math.max(max, bytes.length);
            return true;
        } catch (IOException e1) {
            throw new StopException(e1);
        }
    }

    @Override
    public boolean remove(Object o) {
        not_implementation();
        return false;
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        not_implementation();
        return false;
    }

    /**
     * Returns true if at least one element was added; add skips null elements.
     */
    @Override
    public boolean addAll(final Collection<? extends String> c) {
        if (c == null || c.size() == 0)
            return false;
        boolean result = false;
        for (final String value : c)
            result |= add(value);
        return result;
    }

    @Override
    public boolean addAll(int index, Collection<? extends String> c) {
        not_implementation();
        return false;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        not_implementation();
        return false;
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        not_implementation();
        return false;
    }

    /**
     * Reopening the output stream truncates the file; the offset array keeps its capacity.
     */
    @Override
    public void clear() {
        close0();
        create();
        length = 0;
        size = 0;
        max = 0;
        bytes = null;
    }

    @Override
    public String get(final int index) {
        // Throws IndexOutOfBoundsException for an index outside 0..size-1 before any file access.
        Objects.checkIndex(index, size);
        if (randomAccessFile == null) {
            try {
                randomAccessFile = new RandomAccessFile(file, "r");
            } catch (FileNotFoundException e) {
                throw new StopException(e);
            }
        }
        try {
            // String 0 starts at byte 0; every other string starts where the previous one ended.
            // With offsets {3,8}, index 1 covers bytes 3..8, length 5.
            final int position = index == 0 ? 0 : offset[index-1];
            randomAccessFile.seek(position);
            final int length = offset[index == 0 ? 0 : index] - position;
            // A buffer the size of the longest string fits any element.
            if (bytes == null || bytes.length < length)
                bytes = new byte[max];
            randomAccessFile.read(bytes, 0, length);
            return new String(bytes, 0, length);
        } catch (IOException e) {
            throw new StopException(e);
        }
    }

    @Override
    public String set(int index, String element) {
        not_implementation();
        return null;
    }

    @Override
    public void add(int index, String element) {
        not_implementation();
    }

    @Override
    public String remove(int index) {
        not_implementation();
        return null;
    }

    @Override
    public int indexOf(final Object o) {
        if (o != null) {
            final String text = (String) o;
            final int textLength = text.getBytes().length;
            // A string longer in bytes than the longest stored string cannot match. Otherwise byte
            // lengths are compared first, so only same-length elements are read from the file.
            if (textLength <= max) {
                int position = 0;
                for (int index = 0; index < size; index++) {
                    final int length = offset[index] - position;
                    if (length == textLength && text.equals(get(index)))
                        return index;
                    position += length;
                }
            }
        }
        return -1;
    }

    @Override
    public int lastIndexOf(Object o) {
        not_implementation();
        return 0;
    }

    @Override
    public ListIterator<String> listIterator() {
        not_implementation();
        return null;
    }

    @Override
    public ListIterator<String> listIterator(int index) {
        not_implementation();
        return null;
    }

    @Override
    public List<String> subList(int fromIndex, int toIndex) {
        not_implementation();
        return null;
    }

    /**
     * Closes both streams, then deletes the backing file, so the contents are gone after close.
     */
    @Override
    public void close() {
        close0();
        FileIO.deleteSilently(file);
    }

    private void create() {
        try {
            outputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            throw new StopException(e);
        }
    }

    /**
     * Each close failure is only logged. The random-access reader is reset to null so the next get
     * opens it again.
     */
    private void close0() {
        try {
            outputStream.close();
        } catch (IOException e) {
            log.error(e.getMessage());
        }
        if (randomAccessFile != null) {
            try {
                randomAccessFile.close();
            } catch (IOException e) {
                log.error(e.getMessage());
            } finally {
                randomAccessFile = null;
            }
        }
    }

    /**
     * Every List method declared here but not supported throws StopException through this.
     */
    private static void not_implementation() {
        throw new StopException("Not implementation");
    }
}
