/*
 * Composite key class for ProcessingJournal, holding file name and branch id. Lombok equals and
 * hashCode compare both fields, and JPA id classes need Serializable and a no-argument
 * constructor.
 */
package ru.ixravik.delta.foiv.common.repo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class ProcessingJournalPK implements Serializable {

    @Id
    @Column(name="FILE_NAME", length = 30, nullable = false, updatable = false)
    private String fileName;

    @Id
    @Column(name="BRANCH_ID", nullable = true, updatable = false, length = 9)
    private Integer branchId;
}
