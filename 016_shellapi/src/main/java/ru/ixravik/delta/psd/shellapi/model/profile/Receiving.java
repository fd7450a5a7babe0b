/*
 * Host and port of the incoming mail server; port is a boxed Integer and may be null.
 */
package ru.ixravik.delta.psd.shellapi.model.profile;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Параметры сервера входящей почты.
 */
@Data
@NoArgsConstructor
public class Receiving {

    private String host;
    private Integer port;

}
