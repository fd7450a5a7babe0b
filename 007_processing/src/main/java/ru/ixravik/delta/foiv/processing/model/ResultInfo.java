/*
 * Pairs a Boolean outcome with a text; Lombok supplies accessors, toString, a builder and a
 * (status, text) constructor.
 */
package ru.ixravik.delta.foiv.processing.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Результат загрузки документов. Результаты обработки.
 */
@Getter
@Setter
@AllArgsConstructor
@ToString
@Builder
public class ResultInfo {
    private Boolean status;
    private String text;
}
