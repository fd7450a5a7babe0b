/*
 * Reconciles one application launch parameter between its value from application properties and
 * its value from the profile. make fills blank values with the parameter default, expands the
 * user.dir placeholder in path parameters and flags values that should be encrypted but are stored
 * in plain form. If the two values still differ, make copies one side over the other according to
 * the overwrite flag. The update flags say which side must be written back, and equal records
 * whether the raw or the decrypted values matched.
 */
package ru.ixravik.delta.psd.profile.model;

import java.util.Objects;
import java.util.regex.Matcher;

import lombok.Getter;
import lombok.ToString;
import ru.ixravik.delta.common.utulity.JasyptUtil;
import ru.ixravik.delta.common.utulity.exception.CryptException;
import ru.ixravik.delta.psd.profile.model.enums.AppPar;

/**
 * Параметр запуска приложения с информаций об получения значения
 */
@ToString
public class AppParValue {
    private static final String USER_DIR = "user.dir";
    /**
     * Regex for the literal ${user.dir} placeholder; getRealVal replaces only its first
     * occurrence.
     */
    private static final String USER_DIR_REGEX = "\\$\\{user\\.dir}";

    @Getter
    AppPar appPar;
    /**
     * Значение из свойств приложения
     */
    @Getter
    String appValue;
    /**
     * Требуется обновить
     */
    @Getter
    boolean appUpdate;
    /**
     * Значение из профиля
     */
    @Getter
    String profileValue;
    @Getter
    boolean profileUpdate;
    @Getter
    boolean equal;

    private AppParValue(AppPar appPar, String appValue, boolean appUpdate, String profileValue, boolean profileUpdate, boolean equal) {
        this.appPar = appPar;
        this.appValue = appValue;
        this.appUpdate= appUpdate;
        this.profileValue = profileValue;
        this.profileUpdate = profileUpdate;
        this.equal = equal;
    }

    /**
     * Создать параметр запуска приложения
     * @param appPar имя параметра запуска приложения
     * @param appValue значение параметра запуска приложения (не обработанное)
     * @param profileValue значение параметра из профиля (не обработанное)
     * @param appOverwrite признак актуальности значения
     * @return параметр запуска приложения
     */
    public static AppParValue make(AppPar appPar, String appValue, String profileValue, boolean appOverwrite) {
        String appVal = appValue;
        boolean appUpd = false;

        String profileVal = profileValue;
        boolean profileUpd = false;

        // Equality is taken on the raw inputs, before defaults or path expansion, so two nulls
        // count as equal here.
        boolean equal = Objects.equals(appVal, profileVal);

        if (appVal == null) {
            appVal = appPar.getDefValue();
            appUpd = true;
        }
        // Runs after the null check, so appVal is non-null here; a blank value takes the default
        // but is flagged for update only when that default is non-empty.
        if (appVal.isBlank()) {
            appVal = appPar.getDefValue();
            appUpd = !appPar.getDefValue().isEmpty();
        }
        if (profileVal == null || profileVal.isBlank()) {
            profileVal = appPar.getDefValue();
            profileUpd = !appPar.getDefValue().isEmpty();
        }
        appVal = getRealVal(appPar, appVal);
        profileVal = getRealVal(appPar, profileVal);

        // Parameters marked for decryption but held in plain form are flagged so that the
        // encrypted form is written back.
        if (appPar.isDecrypt() && !JasyptUtil.isEncrypted(appVal)) {
            appUpd = true;
        }
        if (appPar.isDecrypt() && !JasyptUtil.isEncrypted(profileVal)) {
            profileUpd = true;
        }

        boolean decnoteq = true;
        try {
            // Compares the decrypted processed app value with the processed profile value. On
            // CryptException, equal stays as computed and decnoteq stays true.
            boolean deceq = Objects.equals(JasyptUtil.decrypt(appVal), JasyptUtil.decrypt(profileVal));
            equal = equal | deceq;
            // decnoteq becomes false only for decryptable parameters whose decrypted values match,
            // so two different ciphertexts of the same secret are not treated as a conflict below.
            decnoteq = ! (appPar.isDecrypt() && deceq);
        } catch (CryptException ignored) {}

        // On a real mismatch the overwrite flag picks the winner: true copies the app value into
        // the profile, false copies the profile value to the app side. Example: app "a", profile
        // "b", overwrite false gives "b" on both sides with appUpd true.
        if (!appVal.equals(profileVal) && decnoteq) {
            if (appOverwrite) {
                profileVal = appVal;
                profileUpd = true;
            } else {
                appVal = profileVal;
                appUpd = true;
            }
        }
        // PR_OVERWRITE is never stored in the profile; its app value is reset to "false" and is
        // written back only when overwrite was requested.
        if (appPar == AppPar.PR_OVERWRITE) {
            appVal = "false";
            appUpd = appOverwrite;
            profileUpd = false;
        }
        return new AppParValue(appPar, appVal, appUpd, profileVal, profileUpd, equal);
    }

    private static String getRealVal(AppPar appPar, String val) {
        switch (appPar) {
            case PATH_FORM:
            case PATH_NSI:
            case PATH_LOAD:
            case PATH_UPLOAD:
            case PATH_FILE:
                // quoteReplacement stops backslashes or dollar signs in the working directory from
                // being read as group references.
                return val.replaceFirst(USER_DIR_REGEX, Matcher.quoteReplacement(System.getProperty(USER_DIR)));
            default:
                return val;
        }
    }
}
