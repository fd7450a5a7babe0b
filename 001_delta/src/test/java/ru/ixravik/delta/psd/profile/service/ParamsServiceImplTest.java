/*
 * Tests ParamsServiceImpl directly in a small Spring context that KoTestContext starts over a
 * temporary folder, with JasyptService registered beside it. Each test builds parameters with
 * validParams, whose folders are created under the temporary folder, changes the fields under
 * test, then calls checkPluginParams or the setPluginParamsFromXml and getPluginParams pair. The
 * context is started before and closed after each test, so no service state passes between tests.
 */
package ru.ixravik.delta.psd.profile.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import ru.ixravik.delta.common.config.KoTestContext;
import ru.ixravik.delta.common.model.Result;
import ru.ixravik.delta.common.service.JasyptService;
import ru.ixravik.delta.psd.profile.model.profile.Bank;
import ru.ixravik.delta.psd.profile.model.profile.DatabaseParams;
import ru.ixravik.delta.psd.profile.model.profile.Employee;
import ru.ixravik.delta.psd.profile.model.profile.PluginParams;
import ru.ixravik.delta.psd.profile.model.profile.Tmpl;

/**
 * Plugin parameters (/params): the rules of the form values check, which the route answers
 * only as true or false, and the parameters handed to the plugin (user.dir, plain password), with
 * ParamsServiceImpl built by Spring on the real ConfigProperties and JasyptService.
 */
class ParamsServiceImplTest {

    @TempDir
    Path dir;

    AnnotationConfigApplicationContext ctx;
    ParamsService params;

    @BeforeEach
    void start() {
        // Map.of() adds no extra properties; only the two service classes are registered on top of
        // the base context.
        ctx = KoTestContext.start(dir, Map.of(), c -> c.register(JasyptService.class, ParamsServiceImpl.class));
        params = ctx.getBean(ParamsService.class);
    }

    @AfterEach
    void stop() {
        ctx.close();
    }

    @Test
    void wrongValuesAreCountedAndAHoldingNeedsNoBik() throws Exception {
        // Starts from parameters that pass, then breaks four values; the holding bank added after
        // them shows that an empty real BIK with type -50 adds no error.
        PluginParams bad = validParams();
        bad.setPathNsi("nsi");                                        // relative
        bad.setPathForms(Files.createDirectories(dir.resolve("forms")).toString());  // not "formslist"
        Bank bank = bad.getBanks().get(0);
        bank.setRealBik("04452500");                                  // 8 digits
        // Type 1000 produces the type-field error, one of the four counted.
        bank.setBnkPzn(1000);
        Bank holding = validBank();
        holding.setBik(2);
        holding.setBnkPzn(-50);                                       // a holding needs no BIK
        holding.setRealBik("");
        bad.getBanks().add(holding);

        // Result code 1 means the check failed, and the message opens with the error count.
        Result result = params.checkPluginParams(bad);
        assertThat(result.getResultCode()).isEqualTo(1);
        assertThat(result.getMessage()).startsWith("Ошибок 4.")
            .contains("Путь к каталогу НСИ задан неверно.", "Путь к каталогу метаданных задан неверно.",
                "Поле «Тип» заполнено не верно.", "Поле «БИК» должно содержать 9 цифр.");
        // Null parameters also give code 1 instead of an exception.
        assertThat(params.checkPluginParams(null).getResultCode()).isEqualTo(1);
    }

    @Test
    void bankWithoutOkpoPassesTheCheck() throws Exception {
        PluginParams params = validParams();
        // An empty OKPO still gives result code 0.
        params.getBanks().get(0).setOkpo("");

        assertThat(this.params.checkPluginParams(params).getResultCode()).isEqualTo(0);
    }

    @Test
    void paramsForThePluginHaveUserDirAndPlainPassword() throws Exception {
        PluginParams stored = validParams();
        // The placeholder is stored as written and is replaced with the user.dir property only in
        // the parameters that getPluginParams hands out.
        stored.setPathFile("${user.dir}/files");
        // The stored password is encrypted with the context's own JasyptService, so
        // getPluginParams can return it decrypted.
        stored.getDbPsdParams().setPassword(ctx.getBean(JasyptService.class).encrypt("secret"));
        params.setPluginParamsFromXml(stored);

        PluginParams forPlugin = params.getPluginParams();
        assertThat(forPlugin.getPathFile()).isEqualTo(System.getProperty("user.dir") + "/files");
        assertThat(forPlugin.getDbPsdParams().getPassword()).isEqualTo("secret");
    }

    private PluginParams validParams() throws Exception {
        // A mutable list, so tests can add banks.
        List<Bank> banks = new ArrayList<>(List.of(validBank()));
        // Folder order is forms, NSI, data load, data upload, files; the forms folder is named
        // formslist so that the path check passes.
        return new PluginParams(dir("formslist"), dir("nsi"), dir("load"), dir("upload"), dir("files"),
            new Tmpl("", "", "", ""),
            new DatabaseParams("ko", "", "jdbc:postgresql://localhost/ko_psd", "org.postgresql.Driver"), banks);
    }

    private String dir(String name) throws Exception {
        // Creates the folder if it is missing and returns its absolute path text.
        return Files.createDirectories(dir.resolve(name)).toString();
    }

    private static Bank validBank() {
        return new Bank("Банк", "основная", 20, 1, 0, "044525000", "1", "7700000000", "Москва", "45000", "12345678", "45",
            "1027700000000", new Employee("Иванов", "Председатель"), new Employee("", ""), new Employee("", ""));
    }
}
