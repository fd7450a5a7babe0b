/*
 * Spring Data JPA repository for ProfileData with Long ids, adding a derived lookup of a single
 * entity by name.
 */
package ru.ixravik.delta.psd.profile.repository;

import org.springframework.data.jpa.repository.JpaRepository;

import ru.ixravik.delta.psd.profile.entity.ProfileData;

public interface ProfileDataRepository extends JpaRepository<ProfileData, Long> {
    ProfileData findByName(String name);
}
