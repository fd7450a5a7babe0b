/*
 * Host and port of the outgoing mail server; port is a boxed Integer and may be null.
 */
package ru.ixravik.delta.psd.shellapi.model.profile;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Параметры сервера исходящей почты.
 */
@Data
@NoArgsConstructor
public class Sending {

    private String host;
    private Integer port;

}
