package ru.ixravik.delta.foiv.profile.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import ru.ixravik.delta.foiv.profile.model.enums.ValueType;
import ru.ixravik.delta.foiv.profile.model.enums.ViewType;

/**
 * Тип параметра со строковым значением из предопределенного набора<br/><br/>
 * Параметр данного типа отображается на интерфейсе выпадающим списком<br/><br/>
 *
 */

@Getter
@Setter
@ToString
@Schema(description = "Значение из списка")
public class StringListValue extends ValueBase {

    private String value = "";
    private String listValues = "";
    private Boolean visible = true;

    /**
     * Конструктор со значениями по умолчанию
     * <pre>{@code
     * - typeValue=STRING,
     * - viewType=LIST,
     * - size=0,
     * - disabled=false,
     * - regex=""
     * - error=""
     * }</pre>
     *
     * @param title - заголовок
     * @param tooltip - описание использования
     * @param required - обязательность параметра
     * @param defValue - значение параметра по умолчанию
     * @param listValues - список значений
     */
    public StringListValue(String title, String tooltip, Boolean required, String defValue, String listValues) {
        // The type is always STRING and the view is always LIST. There is no size limit, editing
        // is enabled, and regex and error are empty.
        super(title, tooltip, required, ValueType.STRING, ViewType.LIST, 0, false, "", "");
        // A null defValue replaces the empty-string initializer. The JSON constructor keeps value
        // "", listValues "" and visible true.
        this.value = defValue;
        this.listValues = listValues;
    }


    /**
     * Пустой конструктор для преобразования из JSON
     */
    public StringListValue() {
    }
}
