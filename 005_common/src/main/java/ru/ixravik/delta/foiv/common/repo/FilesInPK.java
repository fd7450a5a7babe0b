package ru.ixravik.delta.foiv.common.repo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Id class for FilesIn. Lombok builds equals and hashCode over fileName and pkgName.
 */
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class FilesInPK implements Serializable {

    @Id
    @Column(name="FILE_NAME", nullable = false, updatable = false, length = 250)
    private String fileName;

    @Id
    @Column(name = "PKG_NAME",nullable = false,length = 60)
    private String pkgName;

}
