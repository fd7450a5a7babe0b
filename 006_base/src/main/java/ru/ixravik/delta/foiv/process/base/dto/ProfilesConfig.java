/*
 * Extends ApiResult with a list of ProfilesConfigInfo summaries read from the JSON key profiles,
 * which the annotation maps onto the differently named field.
 */
package ru.ixravik.delta.foiv.process.base.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import ru.ixravik.delta.foiv.common.dto.ApiResult;

@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ProfilesConfig extends ApiResult {
    @Getter
    @JsonProperty("profiles")
    private List<ProfilesConfigInfo> profileConfig;
}
