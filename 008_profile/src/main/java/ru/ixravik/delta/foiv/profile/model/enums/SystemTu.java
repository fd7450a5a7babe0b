/*
 * Variants of the exchange system used by ТУ БР, PSD and EIS, each with a description;
 * BankSysPar.SYSTU stores one by its name. getSystemTuJsonList gives name-to-description JSON for
 * swagger docs, and fromString turns a stored name back into a constant.
 */
package ru.ixravik.delta.foiv.profile.model.enums;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Перечисление вариантов ЕИО, используемых ТУ БР
 * <br/><br/>
 */
public enum SystemTu {
    PSD("АС ПСД"),
    EIS("ЕИС ГУ по ЦФО");

    private final String desc;

    private SystemTu(String desc) {
        this.desc = desc;
    }

    /**
     * Функция возвращает json-строку для значений SystemTu
     * Для swagger-документации
     *
     * @return json-список значений
     */
    public static String getSystemTuJsonList() {
        JsonObject systems = new JsonObject();
        systems.add(PSD.toString(), new JsonPrimitive(PSD.getDesc()));
        systems.add(EIS.toString(), new JsonPrimitive(EIS.getDesc()));
        return systems.toString();
    }

    /**
     * Matching is exact and case-sensitive: "EIS" gives EIS, while "eis" or unknown text gives
     * def. A null system throws NullPointerException from valueOf, uncaught.
     */
    public static SystemTu fromString(String system, SystemTu def) {
        SystemTu res = null;
        try {
            res = valueOf(system);
        } catch (IllegalArgumentException e) {
            res = def;
        }

        return res;
    }

    public String getDesc() {
        return desc;
    }


}
