/*
 * Maps user details read from JSON: uid, full name, group list and authentication value. Unknown
 * JSON properties are ignored rather than failing deserialization, and Lombok supplies accessors
 * and both constructors.
 */
package ru.ixravik.delta.foiv.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class ShellUserInfo {

    @JsonProperty("uid")
    private String uid;

    @JsonProperty("fullName")
    private String fullName;

    @JsonProperty("groups")
    private List<String> groups;

    @JsonProperty("authentication")
    private String authentication;

}
