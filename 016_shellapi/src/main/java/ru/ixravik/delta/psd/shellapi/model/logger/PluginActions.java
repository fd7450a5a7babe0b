package ru.ixravik.delta.psd.shellapi.model.logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * <h1>Действия, которые могут быть залогированы</h1> 
 *  
 * Все действие имеют имя <b>name</b> в читаемом формате.
 * Родитель <b>parentId</b> есть только у дочерних элементов
 * <br>
 * Для обработки полученных значений добавлен 
 * <b>static method fromString</b> - возвращает Optional<PluginActions>,
 * <b>external method getId</b> - возвращает id (например PSD_INIT_APP),
 * <b>external method getName</b> - возвращает имя,
 * <b>external method getParentId</b> - возвращает id (например PSD_INIT_APP) родителя
 * 
 * @see ActionStorage
 * @see ActionData
 */
public enum PluginActions {

    // Общее
    PSD_INIT_APP("Инициализация"),
    PSD_FORM_MANAGER("Управление формами"),
    PSD_NSI_MANAGER("Управление НСИ"),
    PSD_ASYNC_TOPIC("Асинхронные процессы"),
    PSD_MD_MANAGER("Управление метаданными"),
    PSD_ACCESS_MANAGER("Управление доступом"),
    PSD_CHECK_ENV("Проверка окружения"),
    PSD_STREAM_MANAGER("Управление потоковой обработкой"),
    PSD_PROFILE("Обработка профиля"),
    // Инициализация
    PSD_START_APP("Запуск расширения", PSD_INIT_APP),
    PSD_INIT_DB_CONN("Соединение с БД", PSD_INIT_APP),
    // Формы
    PSD_FORM_SAVE("Сохранение формы", PSD_FORM_MANAGER),
    PSD_FORM_CONTROL("Контроль формы", PSD_FORM_MANAGER),
    PSD_FORM_DATA_LOAD("Загрузка данных в форму", PSD_FORM_MANAGER),
    PSD_FORM_DATA_SAVE("Выгрузка данных из формы", PSD_FORM_MANAGER),
    PSD_FORM_DATA_DELETE("Удаление данных по форме", PSD_FORM_MANAGER),
    PSD_FORM_PRINT("Печать формы", PSD_FORM_MANAGER),
    PSD_FORM_SEND("Отправка формы", PSD_FORM_MANAGER),
    PSD_FORM_EDIT("Редактирование формы", PSD_FORM_MANAGER),
    PSD_FORM_VIEW("Просмотр формы", PSD_FORM_MANAGER),
    // Потоковая загрузка
    PSD_STREAM_LOAD("Потоковая загрузка отчетных данных", PSD_STREAM_MANAGER),
    // Работа с НСИ
    PSD_NSI_LOAD("Загрузка НСИ", PSD_NSI_MANAGER),
    PSD_NSI_DELETE("Удаление файлов НСИ", PSD_NSI_MANAGER),
    PSD_NSI_FROM_CO("Доставка НСИ из ЦО", PSD_NSI_MANAGER),
    // Работа с метаданными
    PSD_MD_LOAD("Загрузка метаданных", PSD_MD_MANAGER),
    // Работа с доступом
    PSD_ACCESS_CHANGE("Изменение прав доступа", PSD_ACCESS_MANAGER),
    // Проверка окружения
    PSD_CHECK_LOCALE("Проверка локали", PSD_CHECK_ENV),
    PSD_CHECK_JRE("Проверка JAVA JRE", PSD_CHECK_ENV),
    PSD_CHECK_NOFILE("Проверка лимита файлов", PSD_CHECK_ENV),
    PSD_CHECK_RAM("Проверка доступной памяти", PSD_CHECK_ENV),
    PSD_CHECK_DB("Проверка параметров БД", PSD_CHECK_ENV),
    // Обработка профиля
    PSD_LOAD_PROFILE("Загрузка профиля", PSD_PROFILE),
    PSD_CHECK_PROFILE("Проверка профиля", PSD_PROFILE),
    PSD_UPDATE_PROFILE("Обновление профиля", PSD_PROFILE),
    PSD_IMPORT_PROFILE("Импорт профиля", PSD_PROFILE),
    PSD_EDIT_PROFILE("Редактирование профиля", PSD_PROFILE);


    /**
     * Maps the upper-cased constant name to its constant, so fromString ignores case.
     */
    private final static Map<String, PluginActions> values = new HashMap<>();

    static {
        // Enum constants are built before this static block runs, so values() is complete here. A
        // constructor cannot read this map.
        for (var action : PluginActions.values()) {
            values.put(action.name().toUpperCase(), action);
        }
    }

    /**
     * The human-readable label returned by getName. name() and getId return the constant
     * identifier instead.
     */
    private final String name;
    /**
     * The parent constant, or null for top-level groups. A parent must be declared above its
     * children, since an enum argument cannot refer to a later constant.
     */
    private final PluginActions parentId;

    PluginActions(String name) {
        this.name = name;
        this.parentId = null;
    }

    PluginActions(String name, PluginActions parentId) {
        this.name = name;
        this.parentId = parentId;
    }

    /**
     * Null or unknown input gives an empty Optional. Only constant names match, e.g.
     * "psd_form_save" gives PSD_FORM_SAVE; the readable label does not.
     */
    public static Optional<PluginActions> fromString(String value) {
        if (value == null){
            return Optional.empty();
        }
        var action =  values.get(value.toUpperCase());
        if (action == null) {
            return Optional.empty();
        }
        return Optional.of(action);
    }

    /**
     * toString is not overridden, so this returns the constant name, e.g. "PSD_INIT_APP".
     */
    public String getId(){
        return this.toString();
    }

    public String getName(){
        return this.name;
    }

    /**
     * For example, PSD_FORM_SAVE returns "PSD_FORM_MANAGER", while top-level groups return null.
     */
    public String getParentId() {
        return (parentId==null) ? null : parentId.toString();
    }

}
