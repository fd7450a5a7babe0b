package ru.ixravik.delta.foiv.profile.enums;

/**
 * Тип ключа для подписи или шифрования.
 */
public enum KeyType {
    KEYTU,
    KEYFOIV
}
