package ru.ixravik.delta.base;

import com.sun.management.ThreadMXBean;

import java.lang.management.ManagementFactory;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Работа с информацией о распределении памяти потоков
 */
public class MemoryUsage {
    private static final Logger log = LoggerFactory.getLogger(MemoryUsage.class);

    private static final ThreadMXBean threadMXBean = (ThreadMXBean) ManagementFactory.getThreadMXBean();
    private static final String[] UNITS = new String[]{"b", "Kb", "Mb", "Gb", "Tb"};
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#,##0.#");

    /**
     * One stack of baselines per thread id, so push/pop pairs on one thread can nest.
     */
    private final static Map<Long, java.util.Stack<Long>> storage = new ConcurrentHashMap<>();
    /**
     * Once this is false, push returns 0 with a warning and pop returns 0, without querying the
     * bean again.
     */
    private static boolean isThreadAllocatedMemorySupported = true;

    /**
     * Размер памяти занятый потоком в байтах
     * @param id идентификатор потока
     */
    public static long getAllocatedBytes(long id) {
        // Cumulative bytes the thread has allocated, not memory it holds now. The bean returns -1
        // when measurement is disabled or the thread is not alive.
        return threadMXBean.getThreadAllocatedBytes(id);
    }

    /**
     * Размер памяти занятый текущим потоком в байтах
     */
    public static long getAllocatedBytes() {
        return getAllocatedBytes(Thread.currentThread().getId());
    }

    /**
     * Запись сообщения по потребляемой памяти размером в байтах
     * @param title заголовок
     * @param size  размер в байтах
     */
    public static void logAllocatedBytes(String title, long size) {
        logAllocatedBytes(title, size, 5);
    }

    /**
     * Запись сообщения по потребляемой памяти размером в байтах
     * @param size  размер в байтах
     */
    public static void logAllocatedBytes(long size) {
        logAllocatedBytes(null, size, 5);
    }

    /**
     * Запись сообщения по потребляемой памяти размером в байтах
     * @param size  размер в байтах
     * @param id    стек поиска информации о вызвавшем методе
     */
    public static void logAllocatedBytes(long size, int id) {
        logAllocatedBytes(null, size, id);
    }

    /**
     * Подготовить размер в удобочитаемом виде
     * @param size размер в байтах
     * @return размер
     */
    public static String readableSize(long size) {
        if (size<= 0) return "0";
        // The unit index is log base 1024 of size. 1536 gives index 1, so "1.5 Kb". 1023 stays in
        // "b". One fraction digit at most.
        final int id = (int) (Math.log10(size) / Math.log10(1024));
        synchronized (DECIMAL_FORMAT) {
            return DECIMAL_FORMAT.format(size / Math.pow(1024, id)) + " " + UNITS[id];
        }
    }

    /**
     * Запомнить текущий расход памяти
     */
    public static long push() {
        if (!isThreadAllocatedMemorySupported || !threadMXBean.isThreadAllocatedMemorySupported()) {
            isThreadAllocatedMemorySupported = false;
            log.warn("Thread allocated memory not supported");
            return 0;
        }
        final Long id = Thread.currentThread().getId();
        // Measurement may be off by default, and the baseline would be invalid without it.
        if (!threadMXBean.isThreadAllocatedMemoryEnabled())
            threadMXBean.setThreadAllocatedMemoryEnabled(true);
        java.util.Stack<Long> list = storage.get(id);
        if (list == null)
            storage.put(id, list = new java.util.Stack<>());
        // Returns the baseline just pushed.
        return list.push(getAllocatedBytes(id));
    }

    /**
     * Вывести в лог информацию используемой памяти сообщением и удалить информацию о памяти из списка
     */
    public static long pop(String message) {
        return pop(message, 6);
    }

    private static long pop(String message, int depth) {
        if (!isThreadAllocatedMemorySupported || !threadMXBean.isThreadAllocatedMemorySupported())
            return 0;
        final java.util.Stack<Long> list = storage.get(Thread.currentThread().getId());
        if (list == null)
            throw new IllegalArgumentException("Перед вызовом pop должен быть push");
        // Logs the bytes allocated since the matching push, then drops that baseline. More pops
        // than pushes make peek throw EmptyStackException.
        logAllocatedBytes(message, list.peek(), depth);
        return list.pop();
    }

    /**
     * Вывести в лог информацию используемой памяти и удалить информацию о памяти из списка
     */
    public static long pop() {
        return pop(null, 6);
    }

    /**
     * Очистить информации о памяти для текущего потока
     */
    public static void clear() {
        storage.remove(Thread.currentThread().getId());
    }

    /**
     * Очистить информацию о памяти для всех потоков
     */
    public static void clearAll() {
        storage.clear();
    }

    /**
     * id goes to StackTrace.getFileLine as the depth named in the public overload's doc, so each
     * wrapper layer needs its own value. The message is built only when debug is enabled.
     */
    private static void logAllocatedBytes(String title, long size, int id) {
        if (log.isDebugEnabled())
            log.debug("memory allocated: {}\r\n{}{}",
                    readableSize(getAllocatedBytes() - size),
                    StackTrace.getFileLine(id),
                    title != null && !title.isEmpty() ? ": " + title : "");
    }
}
