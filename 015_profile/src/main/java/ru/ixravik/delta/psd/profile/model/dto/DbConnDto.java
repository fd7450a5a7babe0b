/*
 * Connection values; the generated toString leaves out the password, while equals, hashCode and
 * getPassword still use it.
 */
package ru.ixravik.delta.psd.profile.model.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.ToString;

/**
 * Параметры соединения с БД профиля
 */
@Data
@Builder(toBuilder = true)
@AllArgsConstructor
public class DbConnDto {
    private String username;
    @ToString.Exclude
    private String password;
    private String url;
    private String driver;
}
