package ru.ixravik.delta.launcher;

import java.io.File;

/**
 * Константы и основыне настрйоки для проекта.
 */
public class ConfigProperties {

    /**
     * Путь к директории запуска проекта.
     */
    private static final String projectDir = System.getProperty("user.dir") + File.separator;

    /**
     * Путь к директории хранения архивов.
     */
    private static final String archDir = System.getProperty("user.dir") + File.separator + "archives" + File.separator;

    /**
     * Путь к директории с файлами обновлений.
     */
    private static final String updateDir = System.getProperty("user.dir") + File.separator + "backend" + File.separator + "update" + File.separator;

    /**
     * All three paths are built once, when the class loads, from user.dir. Each ends with a
     * separator, so callers can append a file name directly.
     */
    public static String getProjectDir() {
        return projectDir;
    }

    public static String getArchDir() {
        return archDir;
    }

    public static String getUpdateDir() {
        return updateDir;
    }

}
