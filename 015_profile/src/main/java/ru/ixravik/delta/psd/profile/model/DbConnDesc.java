/*
 * Holds the four text settings of a database connection (user name, password, URL, driver) as
 * StringValue fields. Each field takes its caption, tooltip, required flag, pattern and error text
 * from the matching DbConnPar constant. getPar and setPar route by the parameter's type: only STR
 * parameters reach getStringPar and setStringPar, where a switch on the constant picks the field.
 * The getters hand out the live StringValue objects, so edits made through them and through setPar
 * touch the same state.
 */
package ru.ixravik.delta.psd.profile.model;

import ru.ixravik.delta.psd.profile.model.enums.DbConnPar;
import ru.ixravik.delta.psd.profile.model.enums.ViewType;

abstract class DbConnDesc extends GroupBase {

    final StringValue username = new StringValue(DbConnPar.USERNAME.getTitle(),
                           DbConnPar.USERNAME.getTooltip()
                         , DbConnPar.USERNAME.isRequired()
                         , ViewType.INPUT
                         , 0, false
                         , DbConnPar.USERNAME.getRegex()
                         , DbConnPar.USERNAME.getError() );

    /**
     * The password uses ViewType.PASSWORD instead of INPUT; all four fields share size 0 and
     * disabled false.
     */
    final StringValue password = new StringValue(DbConnPar.PASSWORD.getTitle(),
                    DbConnPar.PASSWORD.getTooltip()
            , DbConnPar.PASSWORD.isRequired()
            , ViewType.PASSWORD
            , 0, false
            , DbConnPar.PASSWORD.getRegex()
            , DbConnPar.PASSWORD.getError() );

    final StringValue url = new StringValue(DbConnPar.URL.getTitle(),
                DbConnPar.URL.getTooltip()
            , DbConnPar.URL.isRequired()
            , ViewType.INPUT
            , 0, false
            , DbConnPar.URL.getRegex()
            , DbConnPar.URL.getError() );

    final StringValue driver = new StringValue(DbConnPar.DRIVER.getTitle(),
                DbConnPar.DRIVER.getTooltip()
            , DbConnPar.DRIVER.isRequired()
            , ViewType.INPUT
            , 0, false
            , DbConnPar.DRIVER.getRegex()
            , DbConnPar.DRIVER.getError() );

    /**
     * Field initializers run before this body, so all four values already exist, each holding "",
     * when a subclass starts filling them.
     */
    DbConnDesc() {
        super();
        setTitle("Параметры подключения к базе данных");
        setTooltip("Параметры дополнительного подключения к базе данных (БД КО)");
    }

    public String getPar(DbConnPar par) {
        String val = null;
        // DAT and RND parameters have no field here, so they read as null; a DAT constant returns
        // null even after setPar.
        switch (par.getParType()) {
            case STR -> val = getStringPar(par);
            case DAT -> val = null;
            case RND -> val = null;
        }
        return val;
    }

    public void setPar(DbConnPar par, String value) {
        switch (par.getParType()) {
            case STR -> setStringPar(par,value);
            // Writes for DAT and RND are dropped without any error.
            case DAT -> {}
            case RND -> {}
        }
    }

    public String getStringPar(DbConnPar par) {
        return switch (par) {
            case USERNAME -> username.getValue();
            case PASSWORD -> password.getValue();
            case URL -> url.getValue();
            case DRIVER -> driver.getValue();
            // Constants without a field here read as null, and setStringPar ignores them.
            default -> null;
        };
    }

    public void setStringPar(DbConnPar par, String value) {
        switch (par) {
            case USERNAME -> username.setValue(value);
            case PASSWORD -> password.setValue(value);
            case URL -> url.setValue(value);
            case DRIVER -> driver.setValue(value);
        }
    }

    public StringValue getUsername() {
        return username;
    }

    public StringValue getPassword() {
        return password;
    }

    public StringValue getUrl() {
        return url;
    }

    public StringValue getDriver() {
        return driver;
    }
}
