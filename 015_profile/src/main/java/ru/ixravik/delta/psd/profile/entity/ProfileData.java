/*
 * JPA entity on profile_data with a name; the id has no generation strategy, so it must be set
 * before persisting.
 */
package ru.ixravik.delta.psd.profile.entity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Именованная запись данных профиля
 */
@Entity
@Table(name = "profile_data")
@Data
@NoArgsConstructor
public class ProfileData {

    @Id
    private Long id;

    private String name;
}
