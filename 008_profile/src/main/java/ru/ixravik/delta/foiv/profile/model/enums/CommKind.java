/*
 * Channels for exchanging with the ТУ БР subsystem, each with a Russian description.
 * getKindJsonList builds a JSON object mapping constant names to descriptions for swagger docs,
 * for example {"DIR":"Каталог","MAIL":"СВК",...}. fromString parses a stored name with a
 * caller-supplied fallback.
 */
package ru.ixravik.delta.foiv.profile.model.enums;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Перечисление каналов взаимодействия с подсистемой ТУ БР (каналов связи)<br/><br/>
 */
public enum CommKind {
    DIR("Каталог"),
    MAIL("СВК"),
    CAB("Личный кабинет");

    private final String desc;

    CommKind(String desc) {
        this.desc = desc;
    }

    /**
     * Функция возвращает json-строку для значений CommKind
     * Для swagger-документации
     *
     * @return json-список значений
     */
    public static String getKindJsonList() {
        JsonObject kinds = new JsonObject();
        kinds.add(DIR.toString(), new JsonPrimitive(DIR.getDesc()));
        kinds.add(MAIL.toString(), new JsonPrimitive(MAIL.getDesc()));
        kinds.add(CAB.toString(), new JsonPrimitive(CAB.getDesc()));
        return kinds.toString();
    }

    /**
     * valueOf matches the exact, case-sensitive constant name, so "dir" or any unknown text
     * returns def. A null kind makes valueOf throw NullPointerException, which is not caught here.
     */
    public static CommKind fromString(String kind, CommKind def) {
        CommKind res = null;
        try {
            res = valueOf(kind);
        } catch (IllegalArgumentException e) {
            res = def;
        }

        return res;
    }

    public String getDesc() {
        return desc;
    }
}
