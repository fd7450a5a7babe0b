/*
 * Mutable archive parameter holder made through the Lombok builder or all-args constructor. Lombok
 * keeps the two hand-written bank number getters, which strip leading zeros only on read.
 */
package ru.ixravik.delta.foiv.processing.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@Builder
public class ArchiveParams {

    private String itvId;
    private String prefix;
    private String path;


    private String repDate;// Дата отчётности

    private String bankRegNum;

    // Ведущие нули отбрасываются
    public String getBankRegNum() {
        // The lookahead keeps one zero for an all-zero value: "0042" gives "42" and "000" gives
        // "0". Null is returned as is.
        if (this.bankRegNum!=null)
        {return this.bankRegNum.replaceFirst("^0+(?!$)", "");} else
            {return this.bankRegNum; }
    }

    private String bankFilNum;

    // Ведущие нули отбрасываются
    public String getBankFilNum() {
        if (this.bankFilNum!=null)
        {return this.bankFilNum.replaceFirst("^0+(?!$)", "");} else
        {return this.bankFilNum; }

    }

    private String mmm;
    private String repPeriodCode; //Код периодичности
}
