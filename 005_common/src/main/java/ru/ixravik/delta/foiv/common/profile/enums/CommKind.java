/*
 * Enumerates communication kinds, each with a Russian description, and converts names to constants
 * with a fallback.
 */
package ru.ixravik.delta.foiv.common.profile.enums;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public enum CommKind {
    DIR ("Каталог"),
    MAIL ("СВК"),
    CAB ("ЛК ВП ЕПВВ");

    private final String desc;

    private CommKind(String desc) {
        this.desc = desc;
    }

    /**
     * Builds a JSON object mapping name to description for DIR and MAIL only, e.g.
     * {"DIR":"Каталог","MAIL":"СВК"}; CAB is not included.
     */
    public static String getKindJsonList() {
        JsonObject kinds = new JsonObject();
        kinds.add(DIR.toString(), new JsonPrimitive(DIR.getDesc()));
        kinds.add(MAIL.toString(), new JsonPrimitive(MAIL.getDesc()));
        return kinds.toString();
    }

    /**
     * Unknown names fall back to def, and the match is case-sensitive. A null kind makes valueOf
     * throw NullPointerException, which is not caught.
     */
    public static CommKind fromString(String kind, CommKind def) {
        CommKind res = null;
        try {
            res = CommKind.valueOf(kind);
        } catch (IllegalArgumentException iae) {
            res = def;
        }
        return res;
    }

    public String getDesc() {
        return desc;
    }
}
