package ru.ixravik.delta.core;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import ru.ixravik.delta.core.services.ConfigX;

/**
 * MainLogic set up as MainLogicServiceImpl sets it up for EVALUATE, in a temporary folder.
 */
abstract class MainLogicTestBase {

    static {
        // As inside the application, where CoreServiceImpl clears it before Config's pool is made.
        ConfigX.runJVM = false;
    }

    @TempDir
    Path dir;

    MainLogic logic;

    @BeforeEach
    void init() {
        logic = new MainLogic(dir.toFile(), () -> "tester");
        logic.init("044525000", "2024-01-01", false);
        logic.init_params(null, "F0409101", null, null, null, null, false);
    }

    @AfterEach
    void cleanup() {
        logic.cleanup();
    }

    String eval(String formula) {
        return logic.Evaluate(formula);
    }
}
