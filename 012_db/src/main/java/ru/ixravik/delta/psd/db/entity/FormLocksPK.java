/*
 * Key class for the FormLocks @IdClass: its fields must match that entity's four @Id fields by
 * name and type, and equals/hashCode over them drive identity lookups.
 */
package ru.ixravik.delta.psd.db.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class FormLocksPK implements Serializable {

  @Id
  private String formCode;
  
  @Id
  private int bik;
  
  @Id
  private Date repDate;  
  
  @Id
  private String keyR;  
  
}
