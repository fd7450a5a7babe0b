/*
 * Adds sorted and paged findAll to CrudRepository. @NoRepositoryBean stops Spring from creating a
 * bean for this generic interface, so beans are made only for repositories that extend it.
 */
package ru.ixravik.delta.psd.db.repository;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.NoRepositoryBean;

@NoRepositoryBean
public interface PagingAndSortingRepository<T, ID> extends CrudRepository<T, ID> {

	Iterable<T> findAll(Sort sort);

	/**
	 * A Page also carries the total element count, so Spring Data runs a count query alongside the
	 * page query.
	 */
	Page<T> findAll(Pageable pageable);
}
