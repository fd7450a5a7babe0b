/*
 * Groups the four string parameters of a database connection under one fixed caption and inherits
 * the group node type from GroupBase.
 */
package ru.ixravik.delta.psd.profile.model.profile.description;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Параметры соединения с БД КО
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class DbParams extends GroupBase {
    private StringParam username;
    private StringParam password;
    private StringParam url;
    private StringParam driver;

    /**
     * Both constructors set the same caption; this one leaves all four parameters null until their
     * setters are called.
     */
    public DbParams() {
        title = "Параметры подключения к базе данных";
    }

    public DbParams(StringParam username, StringParam password, StringParam url, StringParam driver) {
        title = "Параметры подключения к базе данных";
        this.username = username;
        this.password = password;
        this.url = url;
        this.driver = driver;
    }
}
