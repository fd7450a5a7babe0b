package ru.ixravik.delta.psd.profile.model.profile;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Параметры соединения с БД КО
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
public class DatabaseParams {
    private String username;
    private String password;
    private String url;
    private String driver;

    /**
     * Null gives a new instance of four empty strings. Otherwise null fields become empty in place
     * and the same instance is returned.
     */
    public static DatabaseParams mappingToNotNull(DatabaseParams params) {
        if (params == null) return new DatabaseParams("", "", "", "");
        if (params.getUsername() == null) params.setUsername("");
        if (params.getPassword() == null) params.setPassword("");
        if (params.getUrl() == null) params.setUrl("");
        if (params.getDriver() == null) params.setDriver("");
        return params;
    }
}
