/*
 * JAXB-mapped bank entry with field access. Lombok supplies a builder, accessors, equality,
 * toString and both constructors. The four Integer fields are converted through IntegerAdapter,
 * and the three Employee fields nest as child elements.
 */
package ru.ixravik.delta.psd.shellapi.model.profile.plugin;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import ru.ixravik.delta.psd.profile.model.profile.Employee;
import ru.ixravik.delta.psd.shellapi.util.IntegerAdapter;

/**
 * With FIELD access, JAXB reads and writes the private fields directly and ignores the
 * Lombok-generated getters and setters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@Builder
@Data
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class Bank {

    @XmlJavaTypeAdapter(IntegerAdapter.class)
    private Integer bik;

    /**
     * Without this explicit name, JAXB would default to the field name, realBik, and the
     * hyphenated element would not bind.
     */
    @XmlElement(name = "real-bik")
    @XmlJavaTypeAdapter(IntegerAdapter.class)
    private Integer realBik;

    @XmlElement(name = "link-bik")
    @XmlJavaTypeAdapter(IntegerAdapter.class)
    private Integer linkBik;

    /**
     * Unannotated fields bind to elements named exactly like the field.
     */
    private String regnom;
    private String fname;
    private String addr;
    private String okpo;
    private String okato;

    @XmlElement(name = "bnk-pzn")
    @XmlJavaTypeAdapter(IntegerAdapter.class)
    private Integer bnkPzn;

    private String tu;
    private String ogrn;
    private Employee chief;
    private Employee accountant;
    private Employee control;

}
