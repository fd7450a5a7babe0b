/*
 * Holds a process-wide typed key-value store keyed by StorageItem in a static ConcurrentHashMap.
 * Writes go through synchronized methods, and setItem accepts only a value whose runtime class
 * equals the item's declared class. Reads come in two forms: getItem returns null for a missing
 * key, and getItemElseDef returns the item's default. The static initializer seeds ENV_USERDIR_LIT
 * when the class loads.
 */
package ru.ixravik.delta.common.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Storage {

    private static final Logger log = LoggerFactory.getLogger(Storage.class);

    private Storage(){
    }

    static private final Map<StorageItem, Object> storages = new ConcurrentHashMap<>();

    static {
        try {
            // The text is stored literally and is not substituted here. The try block is needed
            // only because setItem declares Exception, and a String matches String.class, so the
            // call does not throw.
            Storage.setItem(StorageItem.ENV_USERDIR_LIT, "${user.dir}");
        } catch (Exception e) {
            log.error("Storage user dir error: {}", e.getMessage());
        }
    }

    public static <T> T getItem(StorageItem item) {
        // The unchecked cast means the value is checked against the item's declared class. If it
        // does not match the type the caller expects, a ClassCastException appears at the call
        // site.
        Class<T> storClass = (Class<T>)item.getClazz();
        if (storages.containsKey(item)) {
            return storClass.cast(storages.get(item));
        }
        return null;
    }

    public static <T> T getItemElseDef(StorageItem item) {
        Class<T> storClass = (Class<T>)item.getClazz();
        if (storages.containsKey(item)) {
            return storClass.cast(storages.get(item));
        }
        // A missing key yields the enum default; for example, PROFILE_EDIT returns false.
        return storClass.cast(item.getDef());
    }

    public static synchronized void setItem(StorageItem item, Object value) throws Exception {
        // The check uses exact class equality, so a subclass instance is rejected, and a null
        // value throws NullPointerException here.
        if (value.getClass().equals(item.getClazz())) {
            storages.put(item, value);
            return;
        }
        throw new Exception("Type of value not match " + value.getClass().getName() + "/" + item.getClazz().getName());
    }

    /**
     * Записывает объект в хранилище
     * @param item индекс хранилища
     * @param value сохраняемый объект
     * @return строка для вывода на стартовое табло или null
     */
    public static synchronized String setItemWithLogError(StorageItem item, Object value) {
        try {
            Storage.setItem(item, value);
        } catch (Exception e) {
            String err = String.format("Ошибка при сохранении объекта '%s': %s", item.toString(), e.getMessage());
            log.error("Storage set error: {}", err);
            return err;
        }
        return null;
    }

    public static synchronized void deleteItem(StorageItem item) {
        storages.remove(item);
    }

}
