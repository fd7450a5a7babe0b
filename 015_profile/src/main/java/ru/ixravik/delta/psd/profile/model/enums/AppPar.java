package ru.ixravik.delta.psd.profile.model.enums;

/**
 * Параметры запуска приложения (свойства конфигурационного файла), связанные с параметрами профиля
 */
public enum AppPar {

    DB_DRV("app.datasource.psd.driverClassName", "", false),
    DB_URL("app.datasource.psd.url", "", false),
    DB_USER("app.datasource.psd.username", "", false),
    /**
     * Хранится в зашифрованном виде ENC(...)
     */
    DB_PWD("app.datasource.psd.password", "", true),
    PATH_FORM("path.formslist", "${user.dir}/formslist", false),
    PATH_NSI("path.nsi", "${user.dir}/nsi", false),
    PATH_LOAD("path.dataload", "${user.dir}/load", false),
    PATH_UPLOAD("path.dataupload", "${user.dir}/upload", false),
    PATH_FILE("path.file", "${user.dir}/files", false),
    /**
     * Признак приоритета свойств приложения над профилем
     */
    PR_OVERWRITE("delta.props.overwrite", "false", false);

    /**
     * Имя свойства в конфигурационном файле
     */
    private final String parName;
    /**
     * Значение по-умолчанию (не null)
     */
    private final String defValue;
    /**
     * Значение хранится зашифрованным
     */
    private final boolean decrypt;

    AppPar(String parName, String defValue, boolean decrypt) {
        this.parName = parName;
        this.defValue = defValue;
        this.decrypt = decrypt;
    }

    public String getParName() {
        return parName;
    }

    public String getDefValue() {
        return defValue;
    }

    public boolean isDecrypt() {
        return decrypt;
    }
}
