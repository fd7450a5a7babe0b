/*
 * Composite key of a request-file row made of the request timestamp, class name, class version and
 * file name, all required and fixed after insert. Serializable with Lombok's value-based equals
 * and hashCode, so two keys are equal exactly when all four fields match.
 */
package ru.ixravik.delta.psd.nsi.entity;

import java.io.Serializable;
import java.time.LocalDateTime;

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
public class DeltaNsiCoRequestFilePK implements Serializable {
    @Id
    @Column(name = "REQ_TS", nullable = false, updatable = false)
    private LocalDateTime reqTs;

    @Id
    @Column(name = "NAME", nullable = false, updatable = false, length = 30)
    private String clsName;

    @Id
    @Column(name = "VER", nullable = false, updatable = false, length = 30)
    private String clsVersion;

    @Id
    @Column(name = "FILENAME", nullable = false, updatable = false, length = 30)
    private String fileName;

}
