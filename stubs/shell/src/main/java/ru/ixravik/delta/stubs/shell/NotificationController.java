package ru.ixravik.delta.stubs.shell;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Part of the shell stand-in: the shell's mailer and notification bus. Mails and notifications are
 * kept in memory and written to the log; no mail leaves this machine.
 */
@RestController
public class NotificationController {

    private static final Logger log = LoggerFactory.getLogger(NotificationController.class);

    private final ShellSettings settings;
    final List<JsonNode> mails = new CopyOnWriteArrayList<>();
    private final List<String> notifications = new CopyOnWriteArrayList<>();

    public NotificationController(ShellSettings settings) {
        this.settings = settings;
    }

    @GetMapping("/shell/notification/mailerstate")
    public Result mailerState() {
        return Result.ok(settings.get("mailerActive").asBoolean());
    }

    /**
     * Body: {addressList: [...], subj, text}.
     */
    @PostMapping("/shell/notification/sendmail")
    public Result sendMail(@RequestBody JsonNode mail) {
        if (!settings.get("mailerActive").asBoolean()) {
            return Result.error("Почтовый сервис не активен");
        }
        if (mail.path("addressList").isEmpty()) {
            return Result.error("Не заданы адреса");
        }
        mails.add(mail);
        log.info("mail #{} to {}: {}", mails.size(), mail.path("addressList"), mail.path("subj").asText());
        return Result.ok(mails.size());
    }

    /**
     * The notification (a JSON text {topic, text, data}) travels in the msg query parameter.
     */
    @GetMapping("/stomp/notification/send")
    public Result notify(@RequestParam String msg) {
        notifications.add(msg);
        log.info("notification #{}: {}", notifications.size(), msg);
        return Result.ok(notifications.size());
    }
}
