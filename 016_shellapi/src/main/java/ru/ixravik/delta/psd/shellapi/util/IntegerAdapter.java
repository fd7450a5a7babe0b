package ru.ixravik.delta.psd.shellapi.util;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB-адаптер целых значений: пустой элемент читается как null, null не выводится.
 */
public class IntegerAdapter extends XmlAdapter<String, Integer> {

    @Override
    public Integer unmarshal(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return Integer.valueOf(value.trim());
    }

    @Override
    public String marshal(Integer value) {
        return value == null ? null : value.toString();
    }
}
