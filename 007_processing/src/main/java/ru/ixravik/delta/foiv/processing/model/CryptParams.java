/*
 * Lombok data bean holding the settings of a crypto operation, which the CryptoOrder constructor
 * copies field by field.
 */
package ru.ixravik.delta.foiv.processing.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CryptParams {
    private String skzi;
    private String keyName;
    private List<String> recipientsCertificates;

    private String newEncryptedName;
    /**
     * Primitive, so it defaults to false rather than null.
     */
    private boolean gzip;

}
