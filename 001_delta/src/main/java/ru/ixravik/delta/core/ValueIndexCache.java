/*
 * Records codes already seen for the current dt and kds of a StoreDataModel as dot-joined path
 * strings in a HashSet. Callers test uniqueness through the results of add and contains.
 */
package ru.ixravik.delta.core;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Кэш путей значений для контроля уникальности.
 */
class ValueIndexCache {
    private   final Set<String>   storage = new HashSet<>();
    private   final StoreDataModel dataModel;

    /**
     * Only a code with a new path also records the pair ("$attrib$2", code). Example: with dt X
     * and kds K, code A stores "A.X.K" and "$attrib$2.A.X.K", and a repeat returns false.
     */
    public boolean add(final String code) {
        if (storage.add(createPath1(code))) {
            add("$attrib$2", code);
            return true;
        }
        return false;
    }

    public boolean add(String code1, final String code2) {
        return storage.add(createPath2(code1, code2));
    }

    /**
     * Stores the strings as given without building paths, so contains finds them only if they are
     * already full paths.
     */
    public boolean addAll(final Collection<? extends String> c) { return storage.addAll(c); }
    public boolean contains(final String code) { return storage.contains(createPath1(code)); }
    public boolean contains(String code1, final String code2) { return storage.contains(createPath2(code1, code2)); }

    public String createPath1(final String code) {
        return String.join(".", code, dataModel.getDt(), dataModel.getKds());
    }

    public String createPath2(final String code1, String code2) {
        return String.join(".", code1, code2, dataModel.getDt(), dataModel.getKds());
    }

    public void clear() { storage.clear(); }

    ValueIndexCache(final StoreDataModel dataModel) {
        this.dataModel = dataModel;
    }
}
