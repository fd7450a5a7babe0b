/*
 * Collects bytes in a growable array, encoding strings and chars with the charset fixed at
 * construction. Appends write past the current length and grow the array only when it is full.
 * array() returns a copy trimmed to that length.
 */
package ru.ixravik.delta.base;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

public class ByteBuilder {
    private final Charset charset;
    private byte[] value;
    private int length = 0;

    public ByteBuilder(Charset charset, int capacity) {
        this.charset = charset;
        value = new byte[capacity];
    }

    public ByteBuilder() {
        this(Charset.defaultCharset(), 128);
    }

    public static byte[] array(char c, Charset charset) {
        // The encoder's backing array can be longer than the encoded bytes, so only the bytes up
        // to limit are kept.
        final ByteBuffer encoded = charset.encode(CharBuffer.wrap(new char[]{c}));
        return Arrays.copyOf(encoded.array(), encoded.limit());
    }

    public static byte[] array(char c) {
        return array(c, Charset.defaultCharset());
    }

    public byte[] array() {
        return Arrays.copyOf(value, length);
    }

    public ByteBuilder append(byte[] value) {
        final int newLength = length + value.length;
        ensure_capacity(newLength);
        System.arraycopy(value, 0, this.value, length, value.length);
        length = newLength;
        return this;
    }

    public ByteBuilder append(byte b) {
        final int newLength = length + 1;
        ensure_capacity(newLength);
        value[length++] = b;
        return this;
    }

    public ByteBuilder append(String value) {
        return append(value.getBytes(charset));
    }

    public ByteBuilder append(char c) {
        return append(array(c, charset));
    }

    /**
     * Zeroes every byte of the buffer, including those below newLength, so the builder then holds
     * newLength zero bytes.
     */
    public void setLength(int newLength) {
        ensure_capacity(newLength);
        this.length = newLength;
        Arrays.fill(value, (byte) 0);
    }

    private void ensure_capacity(int length) {
        // Grows to exactly the requested length, with no spare room, so every append that
        // overflows copies the whole array.
        if (length > value.length)
            value = Arrays.copyOf(value, length);
    }
}
