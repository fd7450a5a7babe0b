package ru.ixravik.delta.psd.profile.model.profile;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Должностное лицо организации: ФИО и должность
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
public class Employee {
    private String name;
    private String position;

    /**
     * Null gives a new Employee of empty strings. Otherwise null fields become empty in place and
     * the same instance is returned.
     */
    public static Employee mappingToNotNull(Employee employee) {
        if (employee == null) return new Employee("", "");
        if (employee.getName() == null) employee.setName("");
        if (employee.getPosition() == null) employee.setPosition("");
        return employee;
    }
}
