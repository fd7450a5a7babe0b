/*
 * Transactional JPA repository for EloOkud rows keyed by a String, with one lookup of a form's
 * okud.
 */
package ru.ixravik.delta.psd.db.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.delta.psd.db.entity.EloOkud;

@Repository
@Transactional
public interface EloOkudRepository extends JpaRepository<EloOkud, String> {

    /**
     * Distinct okud values for kod_pril equal to code; the String return type expects at most one
     * distinct value.
     */
    @Query(value="select distinct okud from EloOkud where kod_pril = :code")
    String getFormOkud (String code);

}
