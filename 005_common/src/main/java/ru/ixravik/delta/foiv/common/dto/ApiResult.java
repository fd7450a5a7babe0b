/*
 * Carries an operation outcome as a numeric code and a message, serialized to JSON under the keys
 * "code" and "message"; the no-argument constructor leaves the message as an empty string.
 */
package ru.ixravik.delta.foiv.common.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Результат выполнения операции: код и сообщение
 */
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ApiResult {

    @JsonProperty("code")
    private int code;

    @JsonProperty("message")
    private String message = "";
}
