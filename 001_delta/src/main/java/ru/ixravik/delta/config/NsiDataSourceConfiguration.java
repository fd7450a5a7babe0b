/*
 * Mirrors the PSD setup for the NSI database. Properties bound under app.datasource.nsi feed a
 * one-connection Liquibase pool and a main pool whose schema is set through
 * DataSourceConfiguration.setSchema. The main pool backs a JdbcTemplate and a separate persistence
 * unit with its own transaction manager. None of these beans is primary, so callers reach them
 * only by qualifier or bean name. The repository scan is tied to them by the factory and manager
 * names in the annotation, so renaming those beans breaks the repositories.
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
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;

import ru.ixravik.delta.common.service.ConfigService;
import ru.ixravik.delta.common.utulity.DbDest;

/**
 * БД НСИ (app.datasource.nsi.*): основной пул, пул Liquibase, JPA-репозитории psd.nsi
 * (persistence unit "nsi-persistence-unit", nsiTransactionManager).
 */
@Configuration
@EnableJpaRepositories(basePackages = {"ru.ixravik.delta.psd.nsi.repository"},
		entityManagerFactoryRef = "nsiEntityManagerFactory", transactionManagerRef = "nsiTransactionManager")
public class NsiDataSourceConfiguration {

	private final ConfigService configService;

	public NsiDataSourceConfiguration(ConfigService configService) {
		this.configService = configService;
	}

	@Bean
	@ConfigurationProperties("app.datasource.nsi")
	@Qualifier("nsi")
	public DataSourceProperties nsiDataSourceProperties() {
		// The nsi qualifier keeps this instance apart from the PSD properties bean of the same
		// type.
		return new DataSourceProperties();
	}

	/**
	 * Пул для Liquibase: схема подключения по умолчанию (в ней журнал Liquibase)
	 * @param properties nsi конфигурация
	 */
	@Bean(name = "nsiLiquibaseDataSource")
	public DataSource nsiLiquibaseDataSource(@Qualifier("nsi") DataSourceProperties properties) {
		HikariDataSource hikariDataSource = properties.initializeDataSourceBuilder()
				.type(HikariDataSource.class)
				.build();
		hikariDataSource.setPoolName("NsiLiquibasePool");
		// Limited to one connection and left without an explicit schema, unlike the main NSI pool.
		hikariDataSource.setMaximumPoolSize(1);
		return hikariDataSource;
	}

	/**
	 * Основной пул НСИ
	 * @param properties nsi конфигурация
	 */
	@Bean(name = "nsiDataSource")
	public DataSource nsiDataSource(@Qualifier("nsi") DataSourceProperties properties) {
		HikariDataSource hikariDataSource = properties.initializeDataSourceBuilder()
				.type(HikariDataSource.class)
				.build();
		hikariDataSource.setPoolName("NsiPool");
		// Uses the NSI destination, so the schema name and database type are looked up separately
		// from PSD.
		DataSourceConfiguration.setSchema(hikariDataSource, configService, DbDest.NSI);
		return hikariDataSource;
	}

	@Bean(name = "nsiJdbcTemplate")
	public JdbcTemplate nsiJdbcTemplate(@Qualifier("nsiDataSource") DataSource dataSource) {
		// Callers must inject this template by the nsiJdbcTemplate qualifier; an unqualified
		// JdbcTemplate resolves elsewhere.
		return new JdbcTemplate(dataSource);
	}

	@Bean(name = "nsiLiquibase")
	public SpringLiquibase nsiLiquibase(@Qualifier("nsiLiquibaseDataSource") DataSource dataSource) {
		SpringLiquibase liquibase = new SpringLiquibase();
		liquibase.setDataSource(dataSource);
		// Applied at bean initialisation through the NSI Liquibase pool, independently of the PSD
		// changelog.
		liquibase.setChangeLog("classpath:db/changelog/nsi-changelog.xml");
		return liquibase;
	}

	@Bean(name = "nsiEntityManagerFactory")
	public LocalContainerEntityManagerFactoryBean nsiEntityManagerFactory(EntityManagerFactoryBuilder builder,
			@Qualifier("nsiDataSource") DataSource dataSource) {
		// The distinct persistence unit name lets this factory coexist with the primary PSD one.
		return builder
				.dataSource(dataSource)
				.packages("ru.ixravik.delta.psd.nsi.entity")
				.persistenceUnit("nsi-persistence-unit")
				.build();
	}

	@Bean(name = "nsiTransactionManager")
	public PlatformTransactionManager nsiTransactionManager(@Qualifier("nsiEntityManagerFactory") final LocalContainerEntityManagerFactoryBean entityManagerFactory) {
		// Transactions on NSI repositories or nsiJdbcTemplate work must name this manager, because
		// unqualified @Transactional goes to the primary one.
		return new JpaTransactionManager(entityManagerFactory.getObject());
	}
}
