/*
 * JPA entity for FORM_LOCKS rows: a lock keyed by form code, bik, report date and keyR, recording
 * the holder and lock time.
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
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@Entity
@IdClass(FormLocksPK.class)
@Table(name = "FORM_LOCKS")
@Data
@NoArgsConstructor
@AllArgsConstructor
@RequiredArgsConstructor
public class FormLocks {

  @Id
  @NonNull
  private String formCode;
  
  @Id
  @NonNull
  private int bik;
  
  @Id
  @NonNull
  private Date repDate;  
  
  @Id
  @NonNull
  private String keyR;  
  
  @NonNull
  private String userName;
  
  @NonNull
  private LocalDateTime lockDate;
  
  private String instId;
}
