/*
 * Describes one file system entry by short name, absolute name and a directory flag, with JSON
 * properties ordered as entryName, absEntryName, dir.
 */
package ru.ixravik.delta.foiv.common.dto;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Элемент файловой системы
 */
@Schema(description = "Информация о элементе файловой системы")
@JsonPropertyOrder({"entryName", "absEntryName", "dir"})
@Data
@AllArgsConstructor
public class DirEntry {
    private static final Logger log = LoggerFactory.getLogger(DirEntry.class);


    @Schema(description = "имя файла или каталога")
    private String entryName;

    @Schema(description = "абсолютное имя файла или каталога")
    private String absEntryName;

    @Schema(description = "признак каталога")
    private boolean dir;

    // Excluded from the generated API schema description.
    @Schema(hidden = true)
    private boolean hasDirs;
}
