/*
 * Contract for shell-side services used by the plugin: signing key descriptions, key ids and their
 * certificates, active catalogs, LK descriptions, the current shell user, and mail sending. The
 * three mail-sending methods are marked @Async, so callers should expect no result or error from
 * them. isValidMailAddress, isMailerActive and checkMailerState deal with the mailer's state.
 */
package ru.ixravik.delta.foiv.shellapi.service;

import java.util.List;
import java.util.Set;

import org.springframework.scheduling.annotation.Async;

import ru.ixravik.delta.foiv.common.dto.CatalogData;
import ru.ixravik.delta.foiv.common.dto.LkDescData;
import ru.ixravik.delta.foiv.common.dto.SignKeyData;
import ru.ixravik.delta.foiv.common.dto.User;

public interface ShellService {

    List<SignKeyData> getSignKeyDesc();
    Set<String> getSignKeys();
    Set<String> getSignCerts(String keyID);

    CatalogData getActiveCatalogs();
    List<LkDescData> getLkDesc();
    User getShellUser();
    @Async
    void asyncSendMail(String subject, String text);
    @Async
    void asyncSendMail(String subject, String text, String... attachFiles);
    @Async
    void asyncSendMailToAddress(String subject, String text, boolean conf, String[] address);
    boolean isValidMailAddress();
    boolean isMailerActive();
    void checkMailerState();
}
