/*
 * Keys for Storage, each pairing a value class with a default. The generic constructor makes the
 * compiler check that the default matches that class.
 */
package ru.ixravik.delta.common.storage;

public enum StorageItem {

    ENV_USERDIR_LIT(String.class, "${user.dir}"),
    ENV_USERDIR(String.class, ""),

    PROFILE_OK(Boolean.class, false),
    PROFILE_ERROR(String.class, ""),
    PROFILE_EDIT(Boolean.class, false),
    ;

    private final Class<?> clazz;
    private final Object def;
    <T>StorageItem(Class<T> clazz, T def){
        this.clazz = clazz;
        this.def = def;
    }
    Class<?> getClazz(){
        return clazz;
    }

    public Object getDef() {
        return def;
    }
}
