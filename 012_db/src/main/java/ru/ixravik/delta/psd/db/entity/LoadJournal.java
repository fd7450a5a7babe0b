/*
 * JPA entity for rows of the LOAD_JOURNAL table, identified by four key fields that LoadJournalPK
 * mirrors; Lombok generates accessors, equality over all fields and constructors.
 */
package ru.ixravik.delta.psd.db.entity;

import java.time.LocalDateTime;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Журнал загрузок 
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@IdClass(LoadJournalPK.class)
@Table(name = "LOAD_JOURNAL")
public class LoadJournal {

	@Id
	private String formCode;
	@Id
	private int bik;
	@Id
	private Date repDate;
	@Id
	private String keyR;
	
	private String status;
	private String message;
	private LocalDateTime loadDate;
	private String ctrlStatus;
}
