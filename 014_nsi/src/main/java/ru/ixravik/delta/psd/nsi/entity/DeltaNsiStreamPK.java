/*
 * Composite key for DeltaNsiStream. It holds the same three name fields, equal by value through
 * Lombok, and the all-args constructor takes them in the order nsiName, fileName, srcName.
 * DeltaNsiStream's first constructor reads these through the getters.
 */
package ru.ixravik.delta.psd.nsi.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class DeltaNsiStreamPK implements Serializable {
    @Id
    @Column(name = "NSINAME", nullable = false, updatable = false, length = 30)
    private String nsiName;
    @Id
    @Column(name = "FILENAME", nullable = false, updatable = false, length = 30)
    private String fileName;
    @Id
    @Column(name = "SRCNAME", nullable = false, updatable = false, length = 30)
    private String srcName;
}
