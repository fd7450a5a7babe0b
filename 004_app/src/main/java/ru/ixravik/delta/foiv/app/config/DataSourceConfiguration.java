/*
 * Spring configuration that builds the application's JPA stack from the foiv.datasource settings:
 * a one-connection Hikari pool reserved for Liquibase, a tuned primary Hikari pool, a
 * JdbcTemplate, an entity manager factory and a JPA transaction manager. Both pools are built from
 * the same DataSourceProperties bean qualified "foiv". The primary pool's session setup depends on
 * which database ConfigService reports.
 */
package ru.ixravik.delta.foiv.app.config;

import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.autoconfigure.liquibase.LiquibaseDataSource;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.orm.jpa.EntityManagerFactoryBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

import ru.ixravik.delta.foiv.common.repo.ProcessingJournal;
import ru.ixravik.delta.foiv.common.repo.entity.DeltaDbInfo;
import ru.ixravik.delta.foiv.common.service.ConfigService;

@Configuration
@EnableJpaRepositories(basePackages = {"ru.ixravik.delta.foiv.common.repo"})
@EntityScan(basePackages = {"ru.ixravik.delta"})
@EnableTransactionManagement
public class DataSourceConfiguration {

	// Pool timings come from foiv.datasource.hikari.*; these placeholders have no defaults, so
	// each key must resolve for the configuration to be created.
	@Value("${foiv.datasource.hikari.maxLifetime}")
	private long maxLifetime;
	@Value("${foiv.datasource.hikari.idleTimeout}")
	private long idleTimeout;
	@Value("${foiv.datasource.hikari.minimumIdle}")
	private int minimumIdle;
	@Value("${foiv.datasource.hikari.validationTimeout}")
	private long validationTimeout;
	@Value("${foiv.datasource.hikari.connectionTimeout}")
	private long connectionTimeout;
	@Value("${foiv.datasource.hikari.maximumPoolSize}")
	private int maximumPoolSize;
	@Value("${foiv.datasource.hikari.keepaliveTime}")
	private long keepaliveTime;

	private final ConfigService configService;

	public DataSourceConfiguration(ConfigService configService) {
		this.configService = configService;
	}

	// Binds foiv.datasource.* (url, driver, username, password) and is injected into both pools by
	// the "foiv" qualifier.
	@Bean
	@ConfigurationProperties("foiv.datasource")
	@Qualifier("foiv")
	public DataSourceProperties dbDataSourceProperties() {
		return new DataSourceProperties();
	}

	/**
	 * Создание дополнительного пула
	 * @param properties foiv конфигурация
	 */
	@Bean(name="liquibaseDataSource")
	@LiquibaseDataSource
	public DataSource liquibaseDataSource(@Qualifier("foiv") DataSourceProperties properties) {
		// Separate pool capped at one connection so migrations run over a single connection apart
		// from the primary pool.
		HikariDataSource hikariDataSource = properties.initializeDataSourceBuilder()
				.type(HikariDataSource.class)
				.build();
		hikariDataSource.setPoolName("LiquibasePool");
		hikariDataSource.setMaximumPoolSize(1);
		return hikariDataSource;
	}

	/**
	 * Создание основного пула
	 * @param properties foiv конфигурация
	 */
	@Primary
	@Bean(name = "dataSource")
	@ConfigurationProperties("foiv.datasource.config")
	public DataSource dbDataSource(@Qualifier("foiv") DataSourceProperties properties) {
		HikariDataSource hikariDataSource = properties.initializeDataSourceBuilder()
				.type(HikariDataSource.class)
				.build();
		hikariDataSource.setPoolName("DbPool");
		hikariDataSource.setConnectionTimeout(connectionTimeout);
		hikariDataSource.setValidationTimeout(validationTimeout);
		hikariDataSource.setMaxLifetime(maxLifetime);
		hikariDataSource.setIdleTimeout(idleTimeout);
		hikariDataSource.setMinimumIdle(minimumIdle);
		hikariDataSource.setMaximumPoolSize(maximumPoolSize);
		hikariDataSource.setKeepaliveTime(keepaliveTime);
		if (configService.isOracle()) {
			//при сортировке строк без учета регистра использовать бинарное сравнение
			hikariDataSource.setConnectionInitSql("alter session set nls_sort=binary");
		}
		// Postgres and H2 select the schema name reported by ConfigService as the pool's default
		// schema; Oracle gets no schema setting here.
		if (configService.isPostgres() || configService.isH2()) {
            hikariDataSource.setSchema(configService.getSchemaName());
		}
		return hikariDataSource;
	}

	@Bean(name = "jdbcTemplate")
	public JdbcTemplate dbJdbcTemplate(DataSource dataSource) {
		return new JdbcTemplate(dataSource);
	}

	@Bean(name = "entityManagerFactory")
	public LocalContainerEntityManagerFactoryBean entityManagerFactory(EntityManagerFactoryBuilder builder) {
		// In a proxied @Configuration class this call returns the singleton "dataSource" bean
		// instead of building a second pool; entities are scanned in the packages of the two
		// listed classes.
		return builder
				.dataSource(this.dbDataSource(dbDataSourceProperties()))
				.packages(DeltaDbInfo.class, ProcessingJournal.class)
				.build();
	}


	@Bean(name = "transactionManager")
	public PlatformTransactionManager transactionManager(@Qualifier("entityManagerFactory") final LocalContainerEntityManagerFactoryBean entityManagerFactory) {
	    // Uses the EntityManagerFactory produced by the factory bean, so transactions run against
	    // the primary pool.
	    return new JpaTransactionManager(entityManagerFactory.getObject());
	}
}
