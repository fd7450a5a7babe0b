/*
 * Provides a minimal liveness endpoint at GET /ping/ that returns a fixed JSON Result. The
 * controller bean is registered only when StartupCondition matches, so in other contexts the
 * endpoint does not exist. It is initialized only after the bean named systemController, which
 * fixes their startup order.
 */
package ru.ixravik.delta.foiv.app.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.DependsOn;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.delta.foiv.app.config.StartupCondition;
import ru.ixravik.delta.foiv.common.dto.Result;

@RestController("pingController")
@RequestMapping("/ping")
@Tag(name = "Готовность", description = "Методы для проверки готовности (живучести) расширения")
@Conditional(StartupCondition.class)
@DependsOn("systemController")
public class PingController {
    private static final Logger log = LoggerFactory.getLogger(PingController.class);

    @GetMapping("/")
    @Operation(summary = "Пинг расширения", description = "Возврат признака готовности (живучести) расширения")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Признак готовности расширения",
                    content = {@Content(mediaType = MediaType.APPLICATION_JSON_VALUE,
                            schema = @Schema(implementation = Result.class))}),
    })
    public Result getPing() {
        log.info("Request ping");
        // No application state is inspected: code 0 and this fixed message are returned whenever
        // the handler runs, so a response only shows that the application is accepting requests.
        return new Result(0, "ping success");
    }
}
