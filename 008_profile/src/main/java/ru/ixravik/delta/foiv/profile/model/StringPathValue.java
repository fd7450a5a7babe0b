/*
 * Holds a file-system directory path as a profile parameter and normalizes it both on write and on
 * read through FileUtil. setValue trims the input, resolves and canonicalizes it, then passes it
 * through injectPath before storing. JSON output goes through getResolvedValue, which resolves and
 * canonicalizes the stored string again. So the serialized "value" can differ from the stored
 * field.
 */
package ru.ixravik.delta.foiv.profile.model;

import com.fasterxml.jackson.annotation.JsonGetter;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.ToString;

import ru.ixravik.delta.foiv.common.utility.FileUtil;
import ru.ixravik.delta.foiv.profile.model.enums.ValueType;
import ru.ixravik.delta.foiv.profile.model.enums.ViewType;

/**
 * класс для хранения пути каталога ФС. В xml имеет вид атрибута тэга
 * <br/><br/>
 */
@Getter
@ToString
@Schema(description = "Путь до каталога ФС")
public class StringPathValue extends ValueBase {
    private String value = "";


    @JsonGetter("value")
    public String getResolvedValue() {
        return FileUtil.canonicalPath(FileUtil.resolvePath(value));
    }

    public void setValue(String value) {
        // A null argument fails at trim with NullPointerException before any FileUtil call is
        // made.
        this.value = FileUtil.injectPath(FileUtil.canonicalPath(FileUtil.resolvePath(value.trim())));
    }

    public StringPathValue(String title, String tooltip, Boolean required, ViewType viewType, int size, Boolean disabled, String regex, String error) {
        super(title, tooltip, required, ValueType.STRING, viewType, size, disabled, regex, error);
    }

    public StringPathValue(String title, String tooltip, Boolean required) {
        super(title, tooltip, required, ValueType.STRING, ViewType.DIR, 0, false, "", "");
    }

    /**
     * Пустой конструктор для преобразования из JSON
     */
    public StringPathValue() {
    }
}
