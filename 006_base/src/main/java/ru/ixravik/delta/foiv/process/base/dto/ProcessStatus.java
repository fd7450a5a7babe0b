/*
 * Reports the number of active and idle processes as a JSON payload on ApiResult. The constructor
 * sets only these two counts and leaves code and message to ApiResult's no-argument constructor.
 */
package ru.ixravik.delta.foiv.process.base.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import ru.ixravik.delta.foiv.common.dto.ApiResult;

@Getter
@NoArgsConstructor
@ToString
public class ProcessStatus extends ApiResult {
    @JsonProperty("active")
    private int active;
    @JsonProperty("idle")
    private int idle;

    public ProcessStatus(
            final int active,
            final int idle
    ) {
        this.active = active;
        this.idle = idle;
    }
}
