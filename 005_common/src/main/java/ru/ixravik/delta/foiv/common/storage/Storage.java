/*
 * Holds application-wide values in a static map keyed by StorageItem, where each key fixes the
 * exact class of its value. Writes go through setItem, which rejects values whose class is not
 * exactly that class. setItemWithLogError turns failures into a returned message instead of an
 * exception. Reads cast to the key's class and return null or the key's default when nothing is
 * stored.
 */
package ru.ixravik.delta.foiv.common.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Storage {
    private static final Logger log = LoggerFactory.getLogger(Storage.class);
    private Storage() {}

    /**
     * A concurrent map lets reads go without locking, while writes are serialized by the
     * synchronized setters.
     */
    private static final Map<StorageItem, Object> storages = new ConcurrentHashMap<>();

    static {
        try {
            // Stored as the literal text shown; a type mismatch here is only logged, so the class
            // still loads.
            setItem(StorageItem.ENV_USERDIR_LIT, "${user.dir}");
        } catch (Exception e) {
            log.error("Storage user dir error: {}", e.getMessage());
        }
    }

    /**
     * The caller's T is unchecked, so assigning the result to a type other than the key's class
     * fails at the caller.
     */
    public static <T> T getItem(StorageItem item) {
        Class<T> storClass = (Class<T>) item.getClazz();
        if (storages.containsKey(item))
            return storClass.cast(storages.get(item));
        else
            return null;
    }

    /**
     * The default is cast to the key's class as well, so a default of another class makes the cast
     * throw ClassCastException.
     */
    public static <T> T getItemElseDef(StorageItem item) {
        Class<T> storClass = (Class<T>) item.getClazz();
        if (storages.containsKey(item))
            return storClass.cast(storages.get(item));
        else
            return storClass.cast(item.getDef());
    }
    /**
     * Сохраняет данные в storage
     *
     * @param item - ключ
     * @param value - значение
     */
    public static synchronized void setItem(StorageItem item, Object value) throws Exception {
        //проверяем соответствие типа
        if (value.getClass().equals(item.getClazz()))
            storages.put(item, value);
        else
            throw new Exception("Type of value not match " + value.getClass().getName() + "/" + item.getClazz().getName());
    }
    /**
     * Сохраняет данные в storage. Если хранилище не совпадает с типом сохраняемого элемента,
     * пишется в лог ошибка. Если null - все ОК.
     *
     * @param item - ключ
     * @param value - значение
     */
    public static synchronized String setItemWithLogError(StorageItem item, Object value) {
        // A null value makes value.getClass() throw NullPointerException inside setItem, and this
        // is caught and returned as an error message like a type mismatch.
        try {
            setItem(item, value);
            return null;
        } catch (Exception e) {
            String err = String.format("Ошибка при сохранении объекта '%s': %s", item.toString(), e.getMessage());
            log.error("Storage set error: {}", err);
            return err;
        }
    }
}
