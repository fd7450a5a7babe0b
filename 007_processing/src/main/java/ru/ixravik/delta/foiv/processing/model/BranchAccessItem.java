/*
 * Lombok-built pair of a string id and a map from string keys to Boolean flags.
 */
package ru.ixravik.delta.foiv.processing.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@ToString
@Builder
public class BranchAccessItem {

    private String strId;
    private Map<String, Boolean> itvList;

}
