package ru.ixravik.delta;

import javax.annotation.PostConstruct;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.scheduling.annotation.EnableScheduling;

import ru.ixravik.delta.common.utulity.exception.CheckEnvException;
import ru.ixravik.delta.psd.shellapi.service.CheckEnvService;

/**
 * Старт расширения КО. Источники данных ПСД и НСИ задает ru.ixravik.delta.config, поэтому
 * автоконфигурация DataSource и его менеджера транзакций исключена.
 */
@SpringBootApplication(exclude = {DataSourceAutoConfiguration.class, DataSourceTransactionManagerAutoConfiguration.class})
@EnableScheduling
public class DeltaKoApplication {

    private final CheckEnvService checkEnvService;

    public DeltaKoApplication(CheckEnvService checkEnvService) {
        this.checkEnvService = checkEnvService;
    }

    public static void main(String[] args) {
        SpringApplication.run(DeltaKoApplication.class, args);
    }

    /**
     * Контроль окружения и ресурсов (delta.check.*): ошибка включенной проверки прерывает старт.
     */
    @PostConstruct
    public void post() throws CheckEnvException {
        checkEnvService.checkEnv(false);
    }
}
