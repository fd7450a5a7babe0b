package ru.ixravik.delta.psd.profile.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import lombok.Getter;
import lombok.ToString;
import ru.ixravik.delta.psd.profile.model.enums.AppPar;
import ru.ixravik.delta.psd.profile.util.ProfileUtil;

/**
 * Группа параметров запуска приложения
 */
@ToString
public class AppParList {
    @Getter
    private List<AppParValue> appPars;
    /**
     * Заполнены все параметры БД, необходимые для подключения
     */
    @Getter
    private boolean appDbFill;
    @Getter
    private boolean profileDbFill;
    /**
     * Все совпадают параметры БД: в параметра и профиле
     */
    @Getter
    private boolean dbEqual;
    @Getter
    private boolean needAppUpd;
    @Getter
    private boolean needProfileUpd;


    /**
     * Сформировать список параметров запуска приложения согласно настроек профиля и побдереживаемых параметров запуска приложения
     * @param props свойства приложения
     * @param profile профиль
     * @param overwrite признак приоритета свойств приложения над профилем, иначе наоборот
     * @return список параметров запуска с информацией об их различиях
     */
    public static AppParList make(Properties props, Profile profile, boolean overwrite) {
        List<AppParValue> pars = new ArrayList<>();
        boolean appFill = true;
        boolean profileFill = true;

        // One entry per AppPar in enum order, except PR_OVERWRITE when it is skipped below.
        for (AppPar appPar : AppPar.values()) {
            // Uses get, not getProperty, so defaults chained into the Properties are ignored. A
            // non-String value under the key throws ClassCastException.
            String appValue = props.containsKey(appPar.getParName()) ? (String) props.get(appPar.getParName()) : null;
            String profileValue = ProfileUtil.getProfilePar(profile, appPar);
            switch (appPar) {
                case DB_USER:
                case DB_PWD:
                case DB_URL:
                case DB_DRV:
                    // All four DB parameters must be non-null and non-empty. A whitespace-only
                    // value still counts as filled, since isEmpty is used rather than isBlank.
                    appFill &= (appValue != null && !appValue.isEmpty());
                    profileFill &= (profileValue != null && !profileValue.isEmpty());
                    break;
                default:
                    break;
            }
            // PR_OVERWRITE is listed only when present in the properties or when overwrite is on.
            // hasAppPar(PR_OVERWRITE) can therefore be false.
            if (appPar == AppPar.PR_OVERWRITE && appValue == null && !overwrite)
                continue;
            pars.add(AppParValue.make(appPar, appValue, profileValue, overwrite));
        }
        AppParList appParList = new AppParList();
        appParList.appPars = pars;
        appParList.appDbFill = appFill;
        appParList.profileDbFill = profileFill;
        // Starts true and is ANDed with isEqual of the four DB entries. isEqual also counts values
        // that match after decryption.
        boolean dbEqual = true;
        for (AppParValue appParValue : pars) {
            switch (appParValue.getAppPar()) {
                case DB_USER:
                case DB_PWD:
                case DB_URL:
                case DB_DRV:
                    dbEqual &= appParValue.isEqual();
                    break;
                default:
                    break;
            }
            appParList.dbEqual = dbEqual;
        }

        // True if any single parameter needs writing back. needProfileUpd follows the same rule
        // for the profile.
        appParList.needAppUpd = pars.stream().anyMatch(AppParValue::isAppUpdate);
        appParList.needProfileUpd = pars.stream().anyMatch(AppParValue::isProfileUpdate);

        return appParList;
    }

    /** Необходимо ли показать баннер с реквизитами БД */
    public boolean isNeedBanner() {
        // Shown only when at least one side has complete DB details and they do not match.
        return (appDbFill || profileDbFill) && !dbEqual;
    }

    public boolean hasAppPar(AppPar appPar) {
        return appPars.stream().anyMatch(p -> p.getAppPar() == appPar);
    }

    /**
     * At most one entry exists per AppPar, so the first match is the only one.
     */
    public Optional<AppParValue> getAppPar(AppPar appPar) {
        return appPars.stream().filter(p -> p.getAppPar() == appPar).findFirst();
    }
}
