/*
 * Mutable bean with a single name field; Lombok generates its no-argument constructor, getter,
 * setter and toString, and Schema describes it for the API documentation.
 */
package ru.ixravik.delta.foiv.common.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Описание личного кабинета (ЛК) оболочки
 */
@NoArgsConstructor
@ToString
@Getter
@Setter
@Schema(description = "Описание личного кабинета")
public class LkDescData {

    @Schema(description = "имя личного кабинета")
    private String name;
}
