/*
 * Caches the current metadata version, its database id and its file timestamp in static fields,
 * reading them from the elo_modify and delta_metadata_modify tables. Listeners can subscribe to be
 * told when the cache is reset. getMetaVersion fills in the version and id on first use, and
 * getMetaTS uses that id to look up the timestamp. updatedMetaData clears all three fields and
 * starts each subscriber on a new thread. The storageRunnable reference object serves as the
 * monitor for loading and clearing, while the separate ReentrantLock guards the subscriber set.
 */
package ru.ixravik.delta.psd.metadata.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
class MetaInfoServiceImpl implements MetaInfoService {

	private final static Logger log = LoggerFactory.getLogger(MetaInfoServiceImpl.class);
	@Autowired
	@Qualifier("psdDataSource")
	private DataSource dataSource;

	/**
	 * These fields are static, so the cache is shared by every instance. Volatile lets the
	 * unlocked null checks see values written under the monitor.
	 */
	private static volatile String currentVersionMetaData;
	private static AtomicReference<Timestamp> currentDateMetaData = new AtomicReference<Timestamp>(null);
	private static volatile Integer currentID;
	
	private static AtomicReference<Set<Runnable>> storageRunnable = new AtomicReference<Set<Runnable>>(
			new HashSet<Runnable>());
	private static AtomicReference<Lock> lock = new AtomicReference<Lock>(new ReentrantLock());

	@Override
	public String getMetaVersion() throws SQLException {
		// Double-checked loading: the outer check skips locking once the value is loaded, and the
		// inner check stops a waiting thread from querying again after another thread has loaded
		// it.
		if (currentVersionMetaData == null)
			synchronized (storageRunnable) {
				if (currentVersionMetaData == null)
					try (Connection connection = dataSource.getConnection();
							PreparedStatement stmt = connection.prepareStatement(
									"select vermeta, vermeta_tu from elo_modify where date_=(select max(date_) from elo_modify where vermeta>'0' and vermeta <= '9999999999')");
							ResultSet rs = stmt.executeQuery()) {
						// The query picks the row with the latest date_ among rows whose vermeta
						// lies in a string range, so the comparison is lexicographic. An empty
						// result makes isBeforeFirst false and raises the exception; if several
						// rows share that date, only the first is used.
						if (!rs.isBeforeFirst() || !rs.next()) { 
							 throw new SQLException("Метаданные в БД не обнаружены"); }
							// The id is parsed from text and set before the version. If parsing
							// throws, the version stays null and the next call queries again.
							currentID = Integer.parseInt(rs.getString(2));
							currentVersionMetaData = rs.getString(1);
					} catch (SQLException e) {
						log.error("getMetaVersion: {}", e.getMessage());
						throw e;
					}
			}
		log.debug("getMetaVersion: {}", currentVersionMetaData);
		return currentVersionMetaData;
	}
	public Timestamp getMetaTS() throws SQLException {
		// This path reloads under the storageRunnable monitor, so concurrent callers may each query
		// the database in turn; the last set wins.
		if (currentDateMetaData.get() == null) {
			synchronized (storageRunnable) {
			// getMetaVersion loads the id first. Java monitors are reentrant, so calling it while
			// holding storageRunnable does not block.
			if (currentID==null) getMetaVersion();
			
			try (Connection connection = dataSource.getConnection();
					PreparedStatement stmt = connection.prepareStatement(
							"select file_date from delta_metadata_modify where id=?" );
				) {
				// currentID cannot be cleared between the load above and this line, because
				// updatedMetaData clears it under the same monitor.
				stmt.setInt(1,currentID);
				try (ResultSet rs = stmt.executeQuery();){
					if (!rs.isBeforeFirst() || !rs.next()) { 
						 throw new SQLException("Дата метаданных не определена"); }
				currentDateMetaData.set(rs.getTimestamp(1));
				}
			} catch (SQLException e) {
				log.error("getMetaTS: {}", e.getMessage());
				throw e;
			}
			}
		}
		log.debug("getMetaTS: {}", currentDateMetaData.get());			

		return currentDateMetaData.get();
	}


	public boolean subscribeNotify(Runnable runnable) {
		try {
			lock.get().lock();		
			// Returns false if this runnable is already subscribed, because the HashSet keeps each
			// element only once.
			return storageRunnable.get().add(runnable);
		}
		finally {
			lock.get().unlock();
		}
	}

	public boolean unsubscribeNotify(Runnable runnable) {
		try {
			lock.get().lock();		
			// Returns false if the runnable was not subscribed.
			return storageRunnable.get().remove(runnable);
		}
		finally {
			lock.get().unlock();
		}
	}


	void deleteOldMetaInfo() throws SQLException{
		try (Connection connection = dataSource.getConnection()){
			// Auto-commit is off so that both deletes take effect together at the commit below.
			connection.setAutoCommit(false);
			// The cutoff is midnight UTC three calendar months back; a run at 15:40 UTC gives
			// 00:00 of the same day of the month three months earlier.
			OffsetDateTime odt = OffsetDateTime.now(ZoneOffset.UTC).minusMonths(3).truncatedTo(ChronoUnit.DAYS);
			try (PreparedStatement stmt = connection.prepareStatement(
					"delete from elo_modify where date_<?")) {
				log.info("deleteOldMetaInfo(elo_modify): {}", odt);
				stmt.setObject(1, odt);
				int rows = stmt.executeUpdate();
				log.info("deleted: {} rows", rows);				
			}
			try (PreparedStatement stmt2 = connection.prepareStatement(
					"delete from delta_metadata_modify where concat('',id) not in (select vermeta_tu from elo_modify)")) {
				log.info("deleteOldMetaInfo(delta_metadata_modify)");
				int rows2 = stmt2.executeUpdate();
				log.info("deleted: {} rows", rows2);			
			}			
			connection.commit();
		} catch (SQLException e) {
			log.error("deleteOldMetaInfo: {}", e.getMessage());
			throw e;
		}
	}

	static void updatedMetaData() {
		// Clearing under the loading monitor means a load already in progress finishes first, so
		// that load cannot write stale values back afterwards.
		synchronized (storageRunnable) {
		currentVersionMetaData = null;
		currentDateMetaData.set(null);
		currentID = null;
		}
		// Listeners are started outside the monitor, so a listener that calls getMetaVersion can
		// take the monitor and reload.
		callback();
	}

	private static void callback() {
		try {
			lock.get().lock();
			for (Runnable runnable : storageRunnable.get()) {
				log.info("callback: {}", runnable.toString());
				// Each listener gets its own new thread, so callback returns without waiting and
				// listeners run concurrently in no fixed order.
				new Thread(runnable).start();
			}
		}
		finally {
			lock.get().unlock();
		}
	}
	
}
