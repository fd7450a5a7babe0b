/*
 * Enumerates storage keys, each pairing the type its stored value must have with a default value.
 */
package ru.ixravik.delta.foiv.common.storage;

import ru.ixravik.delta.foiv.common.dto.User;

public enum StorageItem {
    ENV_USERDIR_LIT(String.class,"${user.dir}"),
    ENV_USERDIR(String.class,""),
    PRC_STATUS(Boolean.class, false),
    PROFILE_OK(Boolean.class, false),
    PROFILE_EDIT(Boolean.class, false),
    SHELL_USER(User.class, null);

    private final Class<?> clazz;
    /**
     * Held as Object, yet the generic constructor forces it to match clazz; SHELL_USER's default
     * is null.
     */
    private final Object def;

    <T> StorageItem(Class<T> clazz, T def) {
        this.clazz = clazz;
        this.def = def;
    }

    Class<?> getClazz() {
        return clazz;
    }

    public Object getDef() {
        return def;
    }
}
