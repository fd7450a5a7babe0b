/*
 * Holds the input and output directory settings together with an error state, and renders each
 * directory as display text. The directory getters check the error flag first, then the matching
 * "set" flag, and only then return the stored path.
 */
package ru.ixravik.delta.foiv.common.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Параметры каталогов интерфейса
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CatalogData {

    // признак ошибки
    boolean isError;
    // текст ошибки
    String errorText;
    // признак установленности входного каталога
    boolean isInSet;
    // путь входного каталога
    String inputDir;
    // признак установленности выходного каталога
    boolean isOutSet;
    // путь выходного каталога
    String outputDir;

    /**
     * Placeholder shown for a directory whose "set" flag is false.
     */
    static final String EMPTY = "<не настроен>";

    /**
     * Example: isError false, isInSet false, inputDir "/data" gives the placeholder, not "/data";
     * with isError true the error text wins whatever the other flags hold.
     */
    public String getInputDir() {
        if (this.isError) {
            return this.errorText;
        }
        if (!this.isInSet) {
            return EMPTY;
        }
        return inputDir;
    }

    public String getOutputDir() {
        if (this.isError) {
            return this.errorText;
        }
        if (!this.isOutSet) {
            return EMPTY;
        }
        return outputDir;
    }

    /**
     * Built from the two getters, so an error state prints the error text on both sides of the
     * slash.
     */
    @Override
    public String toString() {
        return getInputDir() + " / " + getOutputDir();
    }
}
