/*
 * JPA entity over DELTA_DB_INFO that exposes only getters, so each row, a string key with its
 * VERSION value, is filled by the persistence provider or the all-args constructor.
 */
package ru.ixravik.delta.foiv.common.repo.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Сведения о версии схемы БД: одна строка на параметр.
 */
@Entity
@Table(name = "DELTA_DB_INFO")
@Getter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class DeltaDbInfo {

    /**
     * The key is neither nullable nor updatable, so it stays fixed once a row exists.
     */
    @Id
    @Column(name = "ID", nullable = false, updatable = false, length = 50)
    private String id;

    @Column(name = "VERSION", length = 50)
    private String version;
}
