/*
 * Extends ApiResult with a single profile: its id, its blocked flag and the full ProfileConfigItv
 * settings under used_itv, where ProfilesConfigInfo keeps only strings under that key.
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
public class ProfileConfig extends ApiResult {
    @JsonProperty("id")
    @Getter
    private String id;
    @JsonProperty("blocked")
    @Getter
    private boolean blocked;
    @JsonProperty("used_itv")
    @Getter
    private List<ProfileConfigItv> usedItv;
}
