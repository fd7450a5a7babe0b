/*
 * JPA entity for ELO_OKUD with a single String key, kod_pril.
 */
package ru.ixravik.delta.psd.db.entity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Entity
@Table(name="ELO_OKUD")
@Data
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class EloOkud {
    private String kod_ot_ext;
    @Id
    private String kod_pril;
    private String okud;
    private String name_;
    private int id_isp;
    private String scode;
}
