/*
 * Describes a signing key by its name and an array of certificate strings, serialized to JSON with
 * name before certs and documented in the API schema.
 */
package ru.ixravik.delta.foiv.common.dto;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Описание ключа
 */
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Getter
@Setter
@Schema(description = "Описание ключа ключевой системы")
@JsonPropertyOrder({"name", "certs"})
public class SignKeyData {

    @Schema(description = "имя ключа")
    private String name;

    @Schema(description = "список сертификатов")
    private String[] certs;
}
