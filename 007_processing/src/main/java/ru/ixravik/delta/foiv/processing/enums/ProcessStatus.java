package ru.ixravik.delta.foiv.processing.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Processing statuses with a one-letter id, a display name, a description and a severity. ERROR
 * and WORKING descriptions hold %s placeholders that callers fill by formatting.
 */
public enum ProcessStatus {

    NEW("N", "Новый", "Принят в обработку", StatusType.INFO),
    ERROR("E", "Ошибка", "Ошибка при обработке: %s", StatusType.ERROR),
    RESENDING("Q", "Запрос", "Запрос на повторную отправку", StatusType.INFO),
    RESENDING_ERRCAT("K", "Запрос (каталог ошибок)", "Запрос на повторную отправку из каталога ошибочных файлов", StatusType.INFO),
    CONTROLED("C", "Проверен", "Проверка корректности наименования выполнена", StatusType.INFO),
    WORKING("W", "Обработка", "Обработан файл %s из %s", StatusType.INFO),
    MANIPULATED("M", "Обработан", "Файлы ЭС обработаны СКАД «Сигнатура»", StatusType.INFO),
    PASSED("P","Передан", "Передан для криптообработки и отправки", StatusType.INFO),
    SENT("S","Отправлен", "Транспортный архив отправлен", StatusType.SUCCESS),
    RECEIVED("R","Получен", "Размещен в каталоге приема пакетов", StatusType.SUCCESS),
    FORMED("F","Сформирован", "АФ подготовлен", StatusType.INFO);

    private final String id;
    private final String name;
    private final String desc;

    private final StatusType type;

    private static final Map<String, ProcessStatus> byId = new HashMap<String, ProcessStatus>();

    static {
        // Runs after all constants exist. A repeated id makes class initialization fail, so every
        // new constant needs its own letter.
        for (ProcessStatus e : values()) {
            if (byId.put(e.getId(), e) != null) {
                throw new IllegalArgumentException("duplicate id: " + e.getId());
            }
        }
    }

    /**
     * Возвращает объект енум по id.
     * Идентификатор "T" трактуется как "R".
     *
     * @param id id статуса
     */
    public static ProcessStatus getById(String id) {
        // An unknown id returns null, and a null id throws NullPointerException. The legacy id "T"
        // resolves to RECEIVED.
        return byId.get(id.equals("T") ? "R" : id);
    }

    /**
     * Конструктор енума
     *
     * @param id   id статуса
     * @param name имя статуса
     * @param desc описание статуса
     * @param type тип статуса {@link StatusType}
     */
    ProcessStatus(final String id, final String name, final String desc, final StatusType type) {
        this.id = id;
        this.name = name;
        this.desc = desc;
        this.type = type;
    }

    /**
     * Возвращает идентификатор статуса
     */
    public String getId() {
        return id;
    }

    /**
     * Возвращает наименование статуса
     */
    public String getName() {
        return name;
    }

    /**
     * Возвращает полное описание статуса
     */
    public String getDesc() {
        return desc;
    }

    /**
     * Возвращает тип статуса
     */
    public StatusType getType() {
        return type;
    }

}
