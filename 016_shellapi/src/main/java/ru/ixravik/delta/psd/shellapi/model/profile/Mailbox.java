/*
 * Mailbox settings as a Lombok data class: credentials, recipients, sending, receiving, folders,
 * SSL flag and sender address.
 */
package ru.ixravik.delta.psd.shellapi.model.profile;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Mailbox {

    private String login;
    private String password;
    private List<String> recipients;
    private Sending sending;
    private Receiving receiving;
    private Folders folders;
    /**
     * Primitive, so the no-args constructor leaves it false.
     */
    private boolean ssl;
    private String senderAddress;

}
