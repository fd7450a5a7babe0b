package ru.ixravik.delta.foiv.processing.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok's toString goes through the getters below, which return null while
 * bankRegNum or bankFilNum is null.
 */
@Builder
@ToString
@Setter
@Getter
@AllArgsConstructor
public class TransferParams {
    private String format;
    private String path;
    private String repDate;
    private String bankName;
    private String bankRegNum;
    private String bankFilNum;
    private String bankBik;

    private String execPhone;
    private String execPosition;
    private String execFio;

    // Strips leading zeros, keeping a single "0" if the value is all zeros
    public String getBankRegNum() {
        return bankRegNum == null ? null : bankRegNum.replaceFirst("^0+(?!$)", "");
    }

    public String getBankFilNum() {
        // Same rule as getBankRegNum: "007" becomes "7" and "000" becomes "0".
        return bankFilNum == null ? null : bankFilNum.replaceFirst("^0+(?!$)", "");
    }
}
