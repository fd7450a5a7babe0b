/*
 * User profile bound from JSON by Jackson. The no-args constructor and setters let Jackson fill
 * uid, fullName, groups and authentication, while unknown JSON properties are skipped instead of
 * failing the parse.
 */
package ru.ixravik.delta.psd.db.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class ShellUserInfo {

    @JsonProperty("uid")
    private String uid;

    @JsonProperty("fullName")
    private String fullName;

    /**
     * Null when the JSON has no groups property.
     */
    @JsonProperty("groups")
    private List<String> groups;

    @JsonProperty("authentication")
    private String authentication;

}
