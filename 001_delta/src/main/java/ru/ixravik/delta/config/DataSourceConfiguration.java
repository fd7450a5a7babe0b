/*
 * Builds the PSD database beans from one set of properties bound under app.datasource.psd. A
 * single-connection pool serves Liquibase, and a main pool with a per-database-type schema carries
 * the JdbcTemplate, the JPA EntityManagerFactory and its JpaTransactionManager. The primary
 * markers decide which bean an unqualified injection point gets. The bean names
 * entityManagerFactory and transactionManager are the defaults that the repositories enabled here
 * look up. setSchema is also called by the NSI configuration.
 */
package ru.ixravik.delta.config;

import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import liquibase.integration.spring.SpringLiquibase;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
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

import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.common.utulity.DbDest;
import ru.ixravik.delta.common.utulity.DbType;

/**
 * БД ПСД (app.datasource.psd.*): основной пул, пул Liquibase, JPA-репозитории psd.db и psd.profile.
 * Бины без квалификатора (@PersistenceContext, @Transactional) относятся к этой БД.
 */
@Configuration
@EnableJpaRepositories(basePackages = {"ru.ixravik.delta.psd.db.repository", "ru.ixravik.delta.psd.profile.repository"})
@EnableTransactionManagement
public class DataSourceConfiguration {

	private final ConfigService configService;

	public DataSourceConfiguration(ConfigService configService) {
		this.configService = configService;
	}

	@Bean
	@ConfigurationProperties("app.datasource.psd")
	@Qualifier("psd")
	public DataSourceProperties psdDataSourceProperties() {
		// The psd qualifier is how both pool methods select this properties instance over the NSI
		// one.
		return new DataSourceProperties();
	}

	/**
	 * Пул для Liquibase: схема подключения по умолчанию (в ней журнал Liquibase)
	 * @param properties psd конфигурация
	 */
	@Bean(name = "psdLiquibaseDataSource")
	public DataSource psdLiquibaseDataSource(@Qualifier("psd") DataSourceProperties properties) {
		HikariDataSource hikariDataSource = properties.initializeDataSourceBuilder()
				.type(HikariDataSource.class)
				.build();
		hikariDataSource.setPoolName("PsdLiquibasePool");
		// Capped at one connection; unlike the main pool, no schema is set on it.
		hikariDataSource.setMaximumPoolSize(1);
		return hikariDataSource;
	}

	/**
	 * Основной пул ПСД
	 * @param properties psd конфигурация
	 */
	@Primary
	@Bean(name = "psdDataSource")
	public DataSource psdDataSource(@Qualifier("psd") DataSourceProperties properties) {
		HikariDataSource hikariDataSource = properties.initializeDataSourceBuilder()
				.type(HikariDataSource.class)
				.build();
		hikariDataSource.setPoolName("PsdPool");
		// Sets the schema before the pool is returned, so every connection it opens gets it.
		setSchema(hikariDataSource, configService, DbDest.PSD);
		return hikariDataSource;
	}

	@Bean(name = "psdJdbcTemplate")
	public JdbcTemplate psdJdbcTemplate(@Qualifier("psdDataSource") DataSource dataSource) {
		return new JdbcTemplate(dataSource);
	}

	@Bean(name = "psdLiquibase")
	public SpringLiquibase psdLiquibase(@Qualifier("psdLiquibaseDataSource") DataSource dataSource) {
		SpringLiquibase liquibase = new SpringLiquibase();
		liquibase.setDataSource(dataSource);
		// SpringLiquibase applies this classpath changelog when the bean is initialised, using the
		// one-connection pool.
		liquibase.setChangeLog("classpath:db/changelog/psd-changelog.xml");
		return liquibase;
	}

	@Primary
	@Bean(name = "entityManagerFactory")
	public LocalContainerEntityManagerFactoryBean entityManagerFactory(EntityManagerFactoryBuilder builder,
			@Qualifier("psdDataSource") DataSource dataSource) {
		// Entities from both PSD packages share this single persistence context.
		return builder
				.dataSource(dataSource)
				.packages("ru.ixravik.delta.psd.db.entity", "ru.ixravik.delta.psd.profile.entity")
				.build();
	}

	@Primary
	@Bean(name = "transactionManager")
	public PlatformTransactionManager transactionManager(@Qualifier("entityManagerFactory") final LocalContainerEntityManagerFactoryBean entityManagerFactory) {
		// getObject yields the EntityManagerFactory built by the factory bean above, which this
		// manager binds its transactions to.
		return new JpaTransactionManager(entityManagerFactory.getObject());
	}

	/**
	 * Схема по умолчанию для каждого подключения пула (PostgreSQL, H2)
	 */
	static void setSchema(HikariDataSource hikariDataSource, ConfigService configService, DbDest db) {
		// The database type and schema name come from ConfigService for the given destination.
		DbType dbType = configService.getDbType(db);
		// For any other database type the schema is left unset, so the connection's default
		// applies.
		if (dbType == DbType.POSTGRES || dbType == DbType.H2) {
			hikariDataSource.setSchema(configService.getSchemaName(db));
		}
	}
}
