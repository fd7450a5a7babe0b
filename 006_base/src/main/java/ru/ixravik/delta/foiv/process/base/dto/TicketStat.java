package ru.ixravik.delta.foiv.process.base.dto;

import lombok.Getter;
import lombok.ToString;

/**
 * Сбор статистики по квитанциям.
 */
@ToString
public class TicketStat {

    // Количество квитанций.
    @Getter
    private int packCount;

    // Количество квитанций с ошибками.
    @Getter
    private int packErrCount;

    // Количество квитанций с содержимым.
    @Getter
    private int packContCount;

    // Количество файлов в квитанциях.
    @Getter
    private int packFileCount;

    // Общий объем квитанций.
    @Getter
    private long packAllSize;

    // Максимальный объем квитанции.
    @Getter
    private long packMaxSize;

    // Общий объем файлов в квитанциях.
    @Getter
    private long packFileAllSize;

    // Максимальный объем файла в квитанции.
    @Getter
    private long packFileMaxSize;

    // Максимальное время обработки квитанции.
    @Getter
    private long packMaxTime;

    // Максимальное время выгрузки содержимого квитанции.
    @Getter
    private long packContMaxTime;

    // Время обработки "error"-квитанций.
    @Getter
    private long packErrorAllTime;

    // Время обработки "unknown"-квитанций.
    @Getter
    private long packNoAllTime;

    /**
     * Добавить информацию для "unknown"-квитанции.
     * @param packTime Время обработки.
     */
    public void addNoPacketStat(long packTime) {
        // Unknown tickets do not count in packCount. Only positive times are added.
        if (packTime > 0) packNoAllTime += packTime;
    }

    /**
     * Добавить информацию для "error"-квитанции.
     * @param packTime Время обработки.
     */
    public void addPacketErrorStat(long packTime) {
        // Error tickets count in packCount but add nothing to sizes or to packMaxTime.
        packCount++;
        packErrCount++;
        if (packTime > 0) packErrorAllTime += packTime;
    }

    /**
     * Добавить информацию для успешной квитанции.
     * @param packSize Размер квитанции.
     * @param packTime Время обработки.
     */
    public void addPacketStat(long packSize, long packTime) {
        packCount++;
        // A ticket with non-positive size is still counted, but totals and maximum skip it.
        if (packSize > 0) {
            packAllSize += packSize;
            if (packSize > packMaxSize) packMaxSize = packSize;
        }
        // Only the maximum time is kept here, never a total.
        if (packTime > 0)
            if (packTime > packMaxTime) packMaxTime = packTime;
    }

    /**
     * Добавить информацию для контейнера квитанции.
     * @param packSize Размер квитанции.
     * @param packFileCnt Количество файлов в квитанции.
     * @param packFileSize Размер файлов в квитанции.
     * @param packTime Время обработки.
     */
    public void addPacketContentStat(long packSize, int packFileCnt, long packFileSize, long packTime) {
        // Time 0 keeps container time out of packMaxTime, which is kept only for plain tickets.
        // For example, addPacketContentStat(100, 2, 80, 50) adds 1 to packCount and to
        // packContCount, 100 to packAllSize and 2 to packFileCount, and raises packContMaxTime to
        // at least 50.
        addPacketStat(packSize, 0);
        packContCount++;
        if (packFileCnt > 0) packFileCount += packFileCnt;
        if (packFileSize > 0) {
            packFileAllSize += packFileSize;
            if (packFileSize > packFileMaxSize) packFileMaxSize = packFileSize;
        }
        if (packTime > 0)
            if (packTime > packContMaxTime) packContMaxTime = packTime;
    }
}
