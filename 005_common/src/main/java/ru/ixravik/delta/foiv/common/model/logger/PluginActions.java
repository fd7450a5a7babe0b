/*
 * Two-level catalogue of plugin log actions: six top-level groups and their child actions, each
 * with a Russian display name and an optional parent group. Callers turn text into an action with
 * fromString and read the id, display name and parent id as strings for logging.
 */
package ru.ixravik.delta.foiv.common.model.logger;

import java.util.Optional;

@SuppressWarnings("ALL")
public enum PluginActions {

    /**
     * Groups are declared first because child constants pass them to their constructors, and an
     * enum constant cannot refer to one declared later.
     */
    FOIV_INIT_APP("Инициализация"),
    FOIV_PROFILE("Обработка профиля"),
    FOIV_PROCESS_MANAGER("Управление обработчиком"),
    FOIV_REQUEST_MANAGER("Управление запросами ФОИВ"),
    FOIV_ANSWER_MANAGER("Управление ответами КО"),
    FOIV_PROCESS_CONTROL("Управление обработкой"),
    FOIV_START_APP("Запуск расширения", FOIV_INIT_APP),
    FOIV_INIT_DB_CONN("Соединение с БД", FOIV_INIT_APP),
    FOIV_INIT_UTIL("Настройка утилит", FOIV_INIT_APP),
    FOIV_STOP_APP("Останов расширения", FOIV_INIT_APP),
    FOIV_LOAD_PROFILE("Загрузка профиля", FOIV_PROFILE),
    FOIV_CHECK_PROFILE("Проверка профиля", FOIV_PROFILE),
    FOIV_UPDATE_PROFILE("Обновление профиля филиала", FOIV_PROFILE),
    FOIV_NEW_PROFILE("Добавление профиля филиала", FOIV_PROFILE),
    FOIV_DELETE_PROFILE("Удаление профиля филиала", FOIV_PROFILE),
    FOIV_IMPORT_PROFILE("Импорт профиля", FOIV_PROFILE),

    FOIV_PROCESS_START("Активация обработчика", FOIV_PROCESS_MANAGER),
    FOIV_PROCESS_STOP("Деактивация обработчика", FOIV_PROCESS_MANAGER),

    FOIV_REQUEST_PROCESS("Обработка запроса", FOIV_REQUEST_MANAGER),
    FOIV_TA_RECEIVE("Получение файлов ТА", FOIV_REQUEST_MANAGER),

    FOIV_ANSWER_PROCESS("Обработка ответа", FOIV_ANSWER_MANAGER),
    FOIV_ARCHIVE_CREATE("Подготовка АФ", FOIV_ANSWER_MANAGER),
    FOIV_ARCHIVE_TRANSFER("Передача АФ в обработку", FOIV_ANSWER_MANAGER),
    FOIV_TA_SEND("Отправка файлов ТА", FOIV_ANSWER_MANAGER),
    FOIV_ARCHIVE_RESEND("Повторная отправка АФ", FOIV_ANSWER_MANAGER),

    FOIV_PROCESS_SET("Установка количества процессов", FOIV_PROCESS_CONTROL),
    FOIV_WORKER_START("Активация обработчиков", FOIV_PROCESS_CONTROL),
    FOIV_WORKER_STOP("Деактивация обработчиков", FOIV_PROCESS_CONTROL),
    FOIV_CONFIG_UPDATE("Изменение конфигурации обработки ИТВ", FOIV_PROCESS_CONTROL),
    FOIV_TOKEN_SET("Обработка токена доступа", FOIV_PROCESS_CONTROL),
    FOIV_ITV_SUSPEND("Приостановка обработки ИТВ", FOIV_PROCESS_CONTROL),

    ;

    private final String name;
    private final PluginActions parentId;

    /**
     * Top-level groups keep a null parent.
     */
    PluginActions(String name) {
        this.name = name;
        parentId = null;
    }

    PluginActions(String name, PluginActions parentId) {
        this.name = name;
        this.parentId = parentId;
    }

    /**
     * Case-insensitive lookup by constant name, so "foiv_profile" gives FOIV_PROFILE, while null
     * or unknown text gives an empty Optional instead of an exception.
     */
    public static Optional<PluginActions> fromString(String value) {

        if (value == null) return Optional.empty();

        try {
            return Optional.of(PluginActions.valueOf(value.toUpperCase()));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    /**
     * The id is the constant name, since toString is not overridden.
     */
    public String getId() {
        return toString();
    }

    public String getName() {
        return name;
    }

    /**
     * Gives the parent's constant name, or null for a group; FOIV_TA_SEND, for example, gives
     * "FOIV_ANSWER_MANAGER".
     */
    public String getParentId() {
        return parentId == null ? null : parentId.toString();
    }
}
