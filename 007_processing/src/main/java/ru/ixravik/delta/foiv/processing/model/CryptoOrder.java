/*
 * Pairs a file name and an operation kind with the crypto settings inherited from CryptParams.
 */
package ru.ixravik.delta.foiv.processing.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Since callSuper is false, inherited settings are left out of equals and hashCode, so orders that
 * differ only in key or recipients compare equal.
 */
@EqualsAndHashCode(callSuper = false)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CryptoOrder extends CryptParams{
    private String fileName;
    private CryptOperEnum cryptOperEnum;

    /**
     * The recipients list reference is shared with the source, not copied, and a null cryptParams
     * throws NullPointerException.
     */
    public CryptoOrder(CryptParams cryptParams, String fileName, CryptOperEnum cryptOperEnum) {
        super(cryptParams.getSkzi(), cryptParams.getKeyName(), cryptParams.getRecipientsCertificates(),
                cryptParams.getNewEncryptedName(), cryptParams.isGzip());
        this.fileName = fileName;
        this.cryptOperEnum = cryptOperEnum;
    }
}
