package ru.ixravik.delta.psd.shellapi.model.profile;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Параметры сервера входящей почты.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Receiving {

    private String host;
    private Integer port;

}
