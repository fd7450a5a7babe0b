/*
 * Computes a digest of a string, with the algorithm name matched case-insensitively. "GISGMP" runs
 * the check-digit routine below, "CRC32" returns a CRC-32, "LIST" ignores the value and lists the
 * installed security providers, and any other name is passed to MessageDigest. Text is encoded
 * with the charset in SysUtils.csWindows1251 before hashing, so results for non-ASCII input depend
 * on that encoding.
 */
package ru.ixravik.delta.core;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.zip.CRC32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.base.SysUtils;

/**
 * Различные алгоритмы хеширования
 */
class Hash {
    private static final Logger log = LoggerFactory.getLogger(Hash.class);

    static String get(String value, String algorithm) {
        algorithm = algorithm.toUpperCase();
        if (algorithm.equals("GISGMP")) return gisgmp(value);
        else
        if (algorithm.equals("CRC32"))  return crc32(value);
        else
        if (algorithm.equals("LIST"))   return list();
        else
            return others(value, algorithm);
    }

    private static String others(String value, String algorithm) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm); // "MD5" "SHA-256"
            messageDigest.update(value.getBytes(SysUtils.csWindows1251));
            byte[] digest = messageDigest.digest();
            // Zero padding gives two hex digits per byte, and signum 1 keeps the number positive;
            // a 16-byte digest uses "%032x".
            return String.format("%0" + digest.length * 2 + "x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            log.error(e.getMessage());
            return e.getMessage();
        }
    }

    private static String list() {
        StringBuilder sb = new StringBuilder(2048);
        for (Provider provider: Security.getProviders()) {
            if (sb.length() != 0) sb.append("\r\n");
            sb.append(provider.getInfo());
        }
        return sb.toString();
    }

    private static String crc32(String value) {
        CRC32 crc = new CRC32();
        crc.update(value.getBytes(SysUtils.csWindows1251));
        // Zero-padded to eight hex digits, the full width of a 32-bit checksum.
        return String.format("%08x", crc.getValue());
    }

    /**
     * Получение контрольного числа по УИН.
     * УИН должен быть представлен в виде строки длиной 20 или 25 символов,
     * каждый из которых — цифра.
     *
     * @param uin УИН
     * @return числовое значение одноразрядного контрольного числа или текст ошибки
     */
    private static String gisgmp(String uin) {
        switch (uin.length()) {
            case 20:
            case 25:
                break;
            default:
                return "УИН должен иметь 20 или 25 символов";
        }
        int ctrl_num = 0;
        final byte[] uin_bytes = uin.getBytes(SysUtils.csWindows1251);
        // The last character is left out of both the sum and the digit check.
        final int uin_len = uin_bytes.length - 1;
        for (int i = 0; i < uin_len; i++) {
            byte uin_num = (byte) (uin_bytes[i] - (byte) '0');
            if (uin_num < 0 || uin_num > 9) return "УИН должен содержать только числа";
            // Weights cycle 1 to 10 by position; e.g. the digits "12" at positions 0 and 1 add 1*1
            // + 2*2 = 5.
            ctrl_num = ctrl_num + (i % 10 + 1) * uin_num;
        }
        ctrl_num = ctrl_num % 11;
        // A remainder of 10 triggers a second pass with weights shifted by two (3 to 10, then 1
        // and 2); a second remainder of 10 yields 0.
        if (ctrl_num == 10) {
            ctrl_num = 0;
            for (int i = 0; i < uin_len; i++) {
                ctrl_num = ctrl_num + ((i + 2) % 10 + 1) * (uin_bytes[i] - '0');
            }
            ctrl_num = ctrl_num % 11;
            if (ctrl_num == 10) ctrl_num = 0;
        }
        return String.valueOf(ctrl_num);
    }
}
