/*
 * Carries a check outcome: a result flag, status, access and send codes, and lock details, created
 * through the Lombok builder.
 */
package ru.ixravik.delta.psd.db.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
public class DataCheckInfo {

    private Boolean result;
    private Integer status;
    private Integer access;
    private Integer send;
    private LockInfo lockInfo;
}
