/*
 * Names the kind of operation a CryptoOrder carries, such as ENCRYPT or DECRYPT.
 */
package ru.ixravik.delta.foiv.processing.model;

public enum CryptOperEnum {
    SIG,
    CHECK_SIG,
    SIG_ATT,
    CHECK_SIG_ATT,
    ENCRYPT,
    DECRYPT
}
