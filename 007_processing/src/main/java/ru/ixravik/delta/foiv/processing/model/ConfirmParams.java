/*
 * Mutable holder of confirmation parameters, built only through the Lombok builder or
 * all-arguments constructor, since no no-argument constructor is generated; fields left unset on
 * the builder stay null.
 */
package ru.ixravik.delta.foiv.processing.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
public class ConfirmParams {

        private String ptType;
        private String ptPath;
        private List<String> fileName;
        private String checkCode;
        private String desc;
        private String phone;
        private String position;
        private String fio;
        private String ffff;

        private String strId;

}
