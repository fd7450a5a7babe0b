/*
 * Holds the cabinet url, login and password from the shell profile; unknown JSON properties are
 * skipped, so extra profile fields do not fail parsing.
 */
package ru.ixravik.delta.psd.shellapi.model.profile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Основные параметры личного кабинета из профиля оболочки.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Cabinet {

    private String url;
    private String login;
    private String password;

}
