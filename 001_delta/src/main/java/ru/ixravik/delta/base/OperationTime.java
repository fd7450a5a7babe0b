package ru.ixravik.delta.base;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Использовать класс для того что бы полуить время выполнения между двумя действиями
 * Или запись этого времени в лог
 */
public class OperationTime implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(OperationTime.class);

    private final String text;
    private final Boolean showOnClose;
    private long start = 0;
    private long finish = 0;
    private String result;

    /**
     * Does not start the clock. start stays 0 until start() is called, which now() does. Until
     * then get() returns epoch milliseconds.
     */
    public OperationTime() {
        this.text = null;
        this.showOnClose = null;
    }

    /**
     * @param text Текст, который будет сообщения будет иметь префикс
     * @param showOnClose Если true то при закрытии будет развернут текст в лог
     */
    public OperationTime(final String text, Boolean showOnClose) {
        this.text = text;
        this.showOnClose = showOnClose;
        start();
    }

    /**
     * @param text Текст, который будет сообщения будет иметь префикс
     * то при закрытии будет развернут текст в лог
     */
    public OperationTime(final String text) {
        this(text, true);
    }

    @Override
    public void close() {
        // showOnClose is null from the default constructor, so it is checked before unboxing.
        if (showOnClose != null && showOnClose)
            log.info("{}.finally: время обработки='{}'", text, this);
    }

    @Override
    public String toString() {
        // Before finish(), shows the time elapsed up to now. After it, the value is computed once
        // and cached until start() clears it.
        if (finish == 0)
            return get(get());
        if (result == null)
            result = get(finish - start);
        return result;
    }

    public static OperationTime now() {
        final OperationTime ot = new OperationTime();
        ot.start();
        return ot;
    }

     /**
     * Вызвать в начале чтобы установить началоое время отсчета времени
     * После этого только окринчания или log покажуть актуальную информацию
     **/
    public void start() {
        start = System.currentTimeMillis();
        finish = 0;
        result = null;
    }

    public void finish() {
        finish = System.currentTimeMillis();
    }

    public long get() {
        return System.currentTimeMillis() - start;
    }

    public void log(String text) {
        log.info(text + get(get()));
    }

    public void log() {
        log.info("время обработки='{}'", get(get()));
    }

    /**
     * Formats as hh:mm:ss.mmm, with hours not wrapped. 3723456 ms gives "01:02:03.456".
     */
    public static String get(long duration) {
        long milliseconds = duration % 1000;
        duration /= 1000;
        long seconds = duration % 60;
        duration /= 60;
        return String.format("%02d:%02d:%02d.%03d", duration / 60, duration % 60, seconds, milliseconds);
    }
}
