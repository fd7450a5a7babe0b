package ru.ixravik.delta.foiv.profile.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

import ru.ixravik.delta.foiv.profile.model.enums.NodeType;
import ru.ixravik.delta.foiv.profile.model.enums.ValueType;
import ru.ixravik.delta.foiv.profile.model.enums.ViewType;

/**
 * Базовый класс для классов, описывающих параметры профиля ФСТН<br/><br/>
 */
@Getter
@Setter
public class ValueBase {
    // <editor-fold desc="Properties description">

    /**
     * Заголовок параметра
     */
    String title;

    /**
     * Описание параметра
     */
    String tooltip;

    /**
     * Обязательность параметра
     */
    String required = "false";


    /**
     * Тип значения
     */
    @Schema(hidden = true)
    ValueType type;

    /**
     * Тип отображения
     */
    @Schema(hidden = true)
    ViewType viewType;

    /**
     * Тип узла
     */
    @Schema(hidden = true)
    NodeType nodeType = NodeType.VALUE;

    /**
     * Размер поля, 0 - без ограничений по размеру
     */
    @Schema(hidden = true)
    int size = 0;

    /**
     * Признак недоступности значения параметра для редактирования
     */
    @Schema(hidden = true)
    Boolean disabled = false;

    /**
     * Регулярное выражение для проверки значения параметра
     */
    @Schema(hidden = true)
    String regex;

    /**
     * Текст ошибки, возникающей при нарушении формата параметра
     */
    @Schema(hidden = true)
    String error;
    // </editor-fold>


    /**
     *
     * @param title - заголовок параметра
     * @param tooltip - описание параметра
     * @param required - признак обязательности заполнения параметра
     * @param type - тип параметра
     * @param presType - тип отображения параметра
     * @param size размер поля, 0 - без ограничений по размеру
     * @param disabled - признак недоступности значения для редактирования
     * @param regex - регулярное выражение для проверки значения параметра
     * @param error - текст ошибки, возникающей при нарушении формата параметра
     */
    public ValueBase(String title, String tooltip, Boolean required, ValueType type, ViewType presType, int size, Boolean disabled, String regex, String error) {
        this.title = title;
        this.tooltip = tooltip;
        // Stored as the text "true" or "false", not as a Boolean. A null required throws
        // NullPointerException. Boolean.toString is already lower case, so toLowerCase leaves it
        // as it is.
        this.required = required.toString().toLowerCase();
        this.type = type;
        // The presType argument fills viewType. Subclasses pass ViewType.INPUT, LIST or DIR when
        // they pick a default.
        this.viewType = presType;
        this.size = size;
        // regex and error are kept as given, so an empty regex stays "" and is not made null.
        this.disabled = disabled;
        this.regex = regex;
        this.error = error;
    }


    /**
     * Пустой конструктор для преобразования из JSON
     */
    public ValueBase() {
    }


}
