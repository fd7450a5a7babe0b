/*
 * Spring service that hands each value to JasyptUtil together with the application Environment, so
 * both directions use the properties' jasypt settings; a CryptException from JasyptUtil passes to
 * the caller.
 */
package ru.ixravik.delta.common.service;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.common.utulity.JasyptUtil;
import ru.ixravik.delta.common.utulity.exception.CryptException;

/**
 * Шифрование и дешифрация значений (ENC(...)) с настройками jasypt из свойств приложения.
 */
@Service
public class JasyptService {

    private final Environment environment;

    public JasyptService(Environment environment) {
        this.environment = environment;
    }

    public String encrypt(String value) throws CryptException {
        return JasyptUtil.encrypt(environment, value);
    }

    public String decrypt(String value) throws CryptException {
        return JasyptUtil.decrypt(environment, value);
    }
}
