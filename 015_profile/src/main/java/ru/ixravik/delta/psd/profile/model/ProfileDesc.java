/*
 * Root group holding four child groups: paths, file templates, database connection and bank list.
 * Each maps to a fixed JSON name, which the setters repeat so that reading and writing JSON use
 * the same keys. All four stay null until set.
 */
package ru.ixravik.delta.psd.profile.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

abstract class ProfileDesc extends GroupBase  {

    @Schema(description = "Пути к каталогам")
    @JsonProperty("pathPars")
    private Path path;

    @Schema(description = "Шаблоны файлов")
    @JsonProperty("filesTemplates")
    private Tmpl tmpl;

    @Schema(description = "Параметроы подключения к базе данных")
    @JsonProperty("dbPars")
    private DbConn dbConn;

    @Schema(description = "Список организаций")
    @JsonProperty("banks")
    private BankList banks;

    /**
     * Replaces GroupBase's default title and tooltip with the profile's own.
     */
    ProfileDesc(){
        super();
        setTitle("Параметры расширения ОКО");
        setTooltip("Группы параметров профиля расширения");
    }

    public Path getPath() {
        return this.path;
    }

    public Tmpl getTmpl() {
        return this.tmpl;
    }

    public DbConn getDbConn() {
        return this.dbConn;
    }

    public BankList getBanks() {
        return this.banks;
    }

    /**
     * Annotated like the field, so on input the JSON key pathPars, not path, fills this group.
     */
    @JsonProperty("pathPars")
    public void setPath(final Path path) {
        this.path = path;
    }

    @JsonProperty("filesTemplates")
    public void setTmpl(final Tmpl tmpl) {
        this.tmpl = tmpl;
    }

    @JsonProperty("dbPars")
    public void setDbConn(final DbConn dbConn) {
        this.dbConn = dbConn;
    }

    @JsonProperty("banks")
    public void setBanks(final BankList banks) {
        this.banks = banks;
    }

}
