/*
 * JPA entity for rows of table PROCESSING_ITV. Each row is keyed by the pair INT_ID and ITV_ID
 * through the ProcessingItvPK id class, and Lombok generates the accessors, equals, hashCode and
 * both constructors.
 */
package ru.ixravik.delta.foiv.common.repo.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "PROCESSING_ITV")
@IdClass(ProcessingItvPK.class)
public class ProcessingItv{

    /**
     * These key fields must match ProcessingItvPK in name and type, or JPA cannot map the
     * composite key.
     */
    @Id
    @Column(name = "INT_ID", nullable = false, updatable = false, length = 9 )
    private int intId;

    @Id
    @Column(name = "ITV_ID", nullable = false, updatable = false, length = 2 )
    private String itvId;

    @Column(name = "FLAGS", nullable = true, updatable = true, length = 10 )
    private String flags;

}
