package ru.ixravik.delta.psd.profile.model.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Параметры соединения с БД профиля
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class DbConnDto {
    private String username;
    @ToString.Exclude
    private String password;
    private String url;
    private String driver;
}
