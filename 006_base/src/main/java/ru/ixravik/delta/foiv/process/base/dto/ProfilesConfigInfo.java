/*
 * Summarises one profile in ProfilesConfig with its id, title, blocked flag and used_itv as a
 * plain string list, whereas ProfileConfig carries full ProfileConfigItv objects under the same
 * key.
 */
package ru.ixravik.delta.foiv.process.base.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ProfilesConfigInfo {
    @JsonProperty("id")
    @Getter
    private String id;
    @JsonProperty("title")
    @Getter
    private String title;
    @JsonProperty("blocked")
    @Getter
    private boolean blocked;
    @JsonProperty("used_itv")
    @Getter
    private List<String> usedItv;
}
