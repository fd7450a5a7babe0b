/*
 * Holds the current profile, a list of banks and the user, each loaded lazily on first use and
 * cached until clear. Data comes from the static ParamsService and UserProfileService references
 * when they are set. Without them, banks are read from the DELTA_CORE_PROFILE environment variable
 * or a profile.json resource, and the user is built from fixed values. getTemplate reads template
 * settings from the same ParamsService on every call, with no caching.
 */
package ru.ixravik.delta.core.services;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.base.StackTrace;
import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.psd.profile.model.profile.Bank;
import ru.ixravik.delta.psd.profile.model.profile.Tmpl;
import ru.ixravik.delta.psd.profile.service.ParamsService;
import ru.ixravik.delta.psd.shellapi.service.UserProfileService;

/**
 * Профиль приложения
 */
public class ProfileComponent {
    private static final Logger log = LoggerFactory.getLogger(ProfileComponent.class);

    private List<EloBnk> banks;
    private User user;

    /**
     * A null bik selects the first bank. Otherwise the first bank with an equal bik is returned,
     * or null if none matches or the list is empty.
     */
    public EloBnk getEloBnk(String bik) {
        loadBanks();
        if (banks.size() > 0) {
            if (bik == null) {
                return banks.get(0);
            }
            else {
                for (EloBnk bank : banks) {
                    if (bank.getBik().equals(bik)) {
                        return bank;
                    }
                }
            }
        }
        return null;
    }

    /**
     * When it has entries, the cached list itself is returned, not a copy.
     */
    public List<EloBnk> getEloBnks() {
        loadBanks();
        if (banks.size() > 0) {
            return banks;
        }
        return Collections.emptyList();
    }

    public User getUser() {
        return loadUser();
    }

    /** Полная очистка ранее загруженной информации */
    public void clear() {
        banks = null;
        user = null;
    }

    /**
     * Static and shared by all instances. While a reference is null, loading falls back to the
     * environment, the resource or fixed values.
     */
    public static AtomicReference<ParamsService> paramService;
    public static AtomicReference<UserProfileService> profileService;

    /**
     * Returns null when paramService is unset. Otherwise it returns the field of the plugin's Tmpl
     * that matches the requested kind.
     */
    public static String getTemplate(TemplateFileName template) {
        if (paramService != null) {
            Tmpl tmpl = paramService.get().getPluginParams().getTmpl();

            switch (template) {
                case XML -> {
                    return tmpl.getXml();
                }
                case PRINT -> {
                    return tmpl.getPrint();
                }
                case DELTA -> {
                    return tmpl.getDelta();
                }
                case CONTROL -> {
                    return tmpl.getControl();
                }
                default -> throw new InvalidParameterException("Неподдерживаемый тип: " + template.toString());
            }
        }
        return null;
    }

    /**
     * The fallback JSON is read as a single Bank, giving a one-element list, and the environment
     * variable takes precedence over the resource. Any exception is only logged. If nothing
     * loaded, the finally block leaves banks as an empty list, so later calls do not retry until
     * clear.
     */
    private void loadBanks() {
        if (banks == null) {
            try {
                if (paramService != null) {
                    List<Bank> bankList = paramService.get().getPluginParams().getBanks();
                    if (bankList != null) {
                        banks = bankList
                                .stream()
                                .map(bank1 -> new EloBnk(bank1))
                                .collect(Collectors.toList());
                    }
                }
                else {
                    String jsonProfile = System.getenv("DELTA_CORE_PROFILE");
                    if (jsonProfile == null) {
                        try (InputStream inputStream = SysUtils.getResourceFile("profile.json")) {
                            if (inputStream != null) {
                                jsonProfile = new String(inputStream.readAllBytes(), SysUtils.csUTF8);
                            }
                        }
                    }
                    if (jsonProfile != null) {
                        Bank bank = new ObjectMapper().readValue(jsonProfile, Bank.class);
                        if (bank != null) {
                            banks = new ArrayList<>();
                            banks.add(new EloBnk(bank));
                        }
                    }
                }
            } catch (Exception e) {
                log.error(e.getMessage());
            }
            finally {
                if (banks == null) {
                    banks = new ArrayList<>();
                }
                if (banks.size() == 0) {
                    log.error("Profile is empty");
                }
            }
        }
    }

    private User loadUser() {
        if (user == null) {
            if (profileService != null) {
                try {
                    // If the service returns null or throws, user stays null, so the next getUser
                    // call tries again.
                    ru.ixravik.delta.psd.shellapi.model.profile.User obj = profileService.get().getUserParams();
                    if (obj == null) {
                        log.error("Информация о текущем пользователе отсутствует");
                    }
                    else {
                        user = new User(obj);
                    }
                } catch (Exception e) {
                    log.error(StackTrace.getPrintStackTrace(e));
                }
            }
            else {
                // Without a profile service, a User is built from fixed literal values.
                user = new User("Иванов Иван Иванович", "user@mail.example", "8 800 000-00-00", "сварщик", "текущий пользователь");
            }
        }
        return user;
    }
}
