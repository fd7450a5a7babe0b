package ru.ixravik.delta.psd.shellapi.model.profile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Параметры пользователя из профиля оболочки (подпрофиль shell.user):
 * <pre>
 *   { shell: { user: { name, email, phone, position, description } } }
 * </pre>
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class User {

    /** ФИО пользователя */
    private String name;

    private String email;

    private String phone;

    /** должность */
    private String position;

    private String description;

    // Разбор вложенного объекта shell.user
    @JsonProperty("shell")
    private void doShell(Map<String, Map<String, String>> shell) {
        Map<String, String> user = shell == null ? null : shell.get("user");
        if (user == null) {
            return;
        }
        name = user.get("name");
        email = user.get("email");
        phone = user.get("phone");
        position = user.get("position");
        description = user.get("description");
    }
}
