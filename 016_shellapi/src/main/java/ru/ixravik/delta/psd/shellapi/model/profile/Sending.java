package ru.ixravik.delta.psd.shellapi.model.profile;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Параметры сервера исходящей почты.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Sending {

    private String host;
    private Integer port;

}
