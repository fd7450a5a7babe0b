/*
 * Carries four KeyType selections, two for encryption and two for signing, as public mutable
 * fields with no validation.
 */
package ru.ixravik.delta.foiv.profile.dto;

import ru.ixravik.delta.foiv.profile.enums.KeyType;

public class SignKeyTypes {
    public KeyType encryptPsd;
    public KeyType encryptEis;
    public KeyType signPsd;
    public KeyType signEis;

    public SignKeyTypes(KeyType encryptPsd, KeyType encryptEis, KeyType signPsd, KeyType signEis) {
        this.encryptPsd = encryptPsd;
        this.encryptEis = encryptEis;
        this.signPsd = signPsd;
        this.signEis = signEis;
    }

    /**
     * Sets only the signing pair; encryptPsd and encryptEis stay null.
     */
    public SignKeyTypes(KeyType signPsd, KeyType signEis) {
        this.signPsd = signPsd;
        this.signEis = signEis;
    }
}
