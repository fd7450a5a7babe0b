/*
 * Ordered list of values of type T with a visibility flag, on top of ValueBase with the type and
 * view fixed to LIST. The index-based accessors check bounds against getCount and return null
 * instead of throwing.
 */
package ru.ixravik.delta.psd.profile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

import ru.ixravik.delta.psd.profile.model.enums.ValueType;
import ru.ixravik.delta.psd.profile.model.enums.ViewType;

@Schema(description = "Список значений")
public class ListValue<T> extends ValueBase {
    private List<T> value = new ArrayList<>();
    private Boolean visible = true;

    /**
     * Size 0, disabled false, and empty regex and error text are fixed for every list built this
     * way.
     */
    public ListValue(String title, String tooltip, boolean required) {
        super(title,tooltip, required, ValueType.LIST, ViewType.LIST, 0, false, "", "");
    }

    public ListValue() {super();}

    /**
     * Treats a null list, possible after setValue(null), the same as an empty one.
     */
    @JsonIgnore
    public boolean isEmpty(){
        return this.value == null
                || this.value.isEmpty();
    }

    @JsonIgnore
    public int getCount(){
        if (this.value == null) return 0;
        return this.value.size();
    }

    public T getValue(int idx){
        // For a list of 3, idx 3 or -1 gives null, the same result as reading a stored null
        // element.
        if ((idx < 0) || (idx >= getCount())) return null;
        return value.get(idx);
    }

    public void addValue(T value) {
        // Recreates the list if setValue(null) had cleared it.
        if (this.value == null) this.value = new ArrayList<>();
        this.value.add(value);
    }

    public T removeValue(int idx){
        if ((idx < 0) || (idx >= getCount())) return null;
        return value.remove(idx);
    }

    public List<T> getValue() {
        return this.value;
    }

    public Boolean getVisible() {
        return this.visible;
    }

    /**
     * Stores the caller's list reference itself, so later changes the caller makes show here.
     */
    public void setValue(final List<T> value) {
        this.value = value;
    }

    public void setVisible(final Boolean visible) {
        this.visible = visible;
    }

    public String toString() {
        return "ListValue(value=" + this.getValue() + ", visible=" + this.getVisible() + ")";
    }
}
