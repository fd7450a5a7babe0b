/*
 * Holds a reference's name and title, which Jackson reads and writes under the JSON keys refName
 * and nameRus; the no-argument constructor lets Jackson create an instance before it fills the
 * annotated fields.
 */
package ru.ixravik.delta.psd.nsi.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CoClsBase {
    @JsonProperty("refName")
    String name;   // Nsi refName
    @JsonProperty("nameRus")
    String title;  //nameRus

    public CoClsBase(String name, String title) {
        this.name = name;
        this.title = title;
    }

    public CoClsBase() {
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }
}
