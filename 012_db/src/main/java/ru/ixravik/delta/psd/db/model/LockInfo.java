/*
 * Lock state for an item: whether it is locked, by which user and since when, with Lombok
 * accessors, builder and all-args constructor.
 */
package ru.ixravik.delta.psd.db.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.time.LocalDateTime;

@Getter
@Setter
@AllArgsConstructor
@Builder
@ToString
public class LockInfo {

    /**
     * Boxed Boolean, so it can be null as well as true or false.
     */
    private Boolean lock;
    private String userName;
    private LocalDateTime lockDate;
}
