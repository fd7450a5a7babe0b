/*
 * Runs caller-supplied native SQL against the nsi persistence unit, with each public method in a
 * transaction of nsiTransactionManager. Results come back either as raw Object[] rows or, through
 * AliasToEntityMapResultTransformer.INSTANCE on the unwrapped Hibernate query, as one map per row.
 * The named parameters :date and :regnom are bound only when the SQL text contains them.
 */
package ru.ixravik.delta.psd.db.service.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.delta.psd.db.service.NsiCbcLoadService;
import ru.ixravik.delta.psd.db.utility.AliasToEntityMapResultTransformer;

@Repository
@Transactional("nsiTransactionManager")
public class NsiCbcLoadServiceImpl implements NsiCbcLoadService {

    @PersistenceContext(unitName = "nsi-persistence-unit" )
    private EntityManager entityManager;

    @Override
    public List<Object[]> getDataForCbc(Date repdate, int regnom, String dbQuery) {
        Query query = entityManager.createNativeQuery(dbQuery);
        if (dbQuery.contains(":date")) {
            query.setParameter("date", repdate);
        }
        if (dbQuery.contains(":regnom")){
            // A regnom of 0 leaves :regnom unbound even when the query names it; any other value
            // is bound.
            if (regnom != 0) {
                query.setParameter("regnom", regnom );
            }
        }
        return query.getResultList();
    }

    @Override
    public Map<String, Object> getDataInMapForCbc(Date repdate, String dbQuery) {
        // Unwrapping to the Hibernate query is needed to attach the result transformer, which
        // turns each row into a map, hence the cast on the first row below.
        Query query = entityManager.createNativeQuery( dbQuery ).unwrap( org.hibernate.query.Query.class ).setResultTransformer( AliasToEntityMapResultTransformer.INSTANCE );
        if (dbQuery.contains(":date")) {
            query.setParameter("date", repdate);
        }
        // Only the first row is returned. An empty result yields an empty map.
        List<?> rows = query.getResultList();
        if (rows.isEmpty()) {
            return new HashMap<>();
        }
        return (Map<String, Object>) rows.get(0);
    }

    @Override
    public List<Object[]> getDataInObject(String dbQuery) {
        // No parameters are bound, so the SQL must be complete as given.
        Query query = entityManager.createNativeQuery(dbQuery);
        return query.getResultList();
    }

    @Override
    public List<Map<String, Object>> getDataInMap(String dbQuery) {
        Query query = entityManager.createNativeQuery( dbQuery ).unwrap( org.hibernate.query.Query.class ).setResultTransformer( AliasToEntityMapResultTransformer.INSTANCE );
        return query.getResultList();
    }

    @Override
    public List<Map<String, Object>> getDataInMap(Date repdate, String dbQuery) {
        Query query = entityManager.createNativeQuery( dbQuery ).unwrap( org.hibernate.query.Query.class ).setResultTransformer( AliasToEntityMapResultTransformer.INSTANCE );
        if (dbQuery.contains(":date")) {
            query.setParameter("date", repdate);
        }
        return query.getResultList();
    }
}
