/*
 * Parameter element whose text may hold the placeholders %strcode, %key_r and %strbik. These are
 * filled in from optional suppliers each time the value is read, unless a fixed value has been
 * set.
 */
package ru.ixravik.delta.core.engine;

import com.google.common.base.Supplier;

public class ElementParameter extends Element {

    private final String param;
    private final Supplier<String> strcodeSupplier;
    private final Supplier<String> keyrSupplier;
    private final Supplier<String> strbikSupplier;
    /**
     * Once set, this replaces the computed substitution entirely; setting null returns to
     * computing the value.
     */
    private String value;

    ElementParameter(String param) {
        this(param, null, null, null);
    }

    @Override
    public String toString() {
        String value = getValue();
        if (param.equals(value)) {
            return param;
        }
        return param + "->" + value;
    }

    @Override
    public String getName() {
        return getValue();
    }

    /**
     * The suppliers are called on every read, so the value follows their current results. A
     * missing supplier or a null result leaves that placeholder in place. Example: the param
     * "x_%strcode" with a strcode supplier giving "12" reads as "x_12".
     */
    public String getValue() {
        if (this.value != null) {
            return this.value;
        }
        String value = param;
        if (strcodeSupplier != null) {
            String strcode = strcodeSupplier.get();
            if (strcode != null) {
                value = value.replace("%strcode", strcode);
            }
        }
        if (keyrSupplier != null) {
            String keyr = keyrSupplier.get();
            if (keyr != null) {
                value = value.replace("%key_r", keyr);
            }
        }
        if (strbikSupplier != null) {
            String strbik = strbikSupplier.get();
            if (strbik != null) {
                value = value.replace("%strbik", strbik);
            }
        }
        return value;
    }

    ElementParameter(final String param, final Supplier<String> strcodeSupplier, final Supplier<String> keyrSupplier, final Supplier<String> strbikSupplier) {
        this.param = param;
        this.strcodeSupplier = strcodeSupplier;
        this.keyrSupplier = keyrSupplier;
        this.strbikSupplier = strbikSupplier;
    }

    void setValue(final String value) {
        this.value = value;
    }
}
