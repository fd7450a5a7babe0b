package ru.ixravik.delta.foiv.processing.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * Статистика по периоду упаковки пакета
 */
@Getter
@Setter
public class PacketStat {

    // продолжительность формирования пакета
    private long packTime;

    // размер пакета
    private long packSize;

    // кол-во файлов в пакете
    private int packFileCnt;

    // размер файлов пакета
    private long packFileSize;

    /**
     * Stored as given; the sizes are long, so values past the int range fit, while the file count
     * stays an int.
     */
    public PacketStat(long packTime, long packSize, int packFileCnt, long packFileSize) {
        this.packTime = packTime;
        this.packSize = packSize;
        this.packFileCnt = packFileCnt;
        this.packFileSize = packFileSize;
    }
}
