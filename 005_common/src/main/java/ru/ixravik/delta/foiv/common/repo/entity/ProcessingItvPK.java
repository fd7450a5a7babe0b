/*
 * Composite key class for ProcessingItv. JPA needs it to be Serializable, with a no-argument
 * constructor and value-based equals and hashCode, which Lombok builds here from intId and itvId.
 */
package ru.ixravik.delta.foiv.common.repo.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
public class ProcessingItvPK implements Serializable {

    @Id
    @Column(name = "INT_ID", nullable = false, updatable = false, length = 9 )
    private int intId;

    @Id
    @Column(name = "ITV_ID", nullable = false, updatable = false, length = 2 )
    private String itvId;

}
