/*
 * Maps organization type codes, held as numeric strings, to display titles. getIntCode parses a
 * code to an Integer. Jackson serializes each constant as a code and title object rather than by
 * its name.
 */
package ru.ixravik.delta.psd.profile.model.enums;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.List;
import java.util.Map;

public enum BankType {

    CODM40("-40", "Головная КО банковской группы"),

    COD20("20", "Кредитная организация"),

    COD138("138", "Расчетная НКО"),

    COD139("139", "Платежная НКО"),

    COD148("140", "Депозитная НКО"),

    CODM30("-30", "Головной офис кредитной организации"),

    CODM25("-25", "Оператор платежных систем"),

    COD30("30", "Филиал кредитной организации"),

    COD145("145", "Клиринговый центр"),

    COD22("22", "Сбербанк России"),

    COD32("32", "Филиал Сбербанка"),

    CODM50("-50", "Банковский холдинг"),

    CODM20("-20", "Раскрытие информации"),

    COD999("999", "Филиал иностранного банка");

    private final String code;
    private final String title;

    BankType(String code, String title) {
        this.code = code;
        this.title = title;
    }

    /**
     * parseInt keeps the sign, so "-40" gives -40. Every code here is a plain integer string, so
     * none of them makes the parse throw.
     */
    public Integer getIntCode() {
        return Integer.parseInt(code);
    }

    @JsonValue
    public Map<String, String> toJson() {
        return Map.of("code", code,
                "title", title);
    }

    /**
     * Returns an immutable list in declaration order.
     */
    public static List<BankType> getBankTypeList() {
        return List.of(CODM40, COD20, COD138, COD139, COD148, CODM30, CODM25, COD30, COD145, COD22, COD32, CODM50, CODM20, COD999);
    }
}
