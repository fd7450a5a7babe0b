package ru.ixravik.delta.psd.profile.model.profile.description;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
@ToString
public class BankDesc extends GroupBase {

    private StringParam fname; // - Полное наименование банка, филиала
    private StringParam ename; // - Краткое наименованиебанка , филиала
    private IntegerParam bnkPzn; // - Признак вида учреждения
    private IntegerParam bik; // - Номер bik
    private IntegerParam linkBik; // - Номер bik cвязанной к УК
    private StringParam realBik; // - Фактический БИК КО
    private StringParam regnom; // - Регистрационный номер
    private StringParam inn; // - Номер ИНН
    private StringParam addr; // - ,Адрес
    private StringParam okato;
    private StringParam okpo; // - Код по Общероссийской классификации предприятий и организаций
    private StringParam tu;
    private StringParam ogrn; // - Регистрационный номер Госреестра
    private StringParam chiefName; // - Ф. И. О. Руководителя
    private StringParam chiefPosition; // - Должность Руководителя
    private StringParam accountantName; // - Ф. И. О. Главного бухгалтера
    private StringParam accountantPosition; // - Должность Главного бухгалтера
    private StringParam controlName;
    private StringParam controlPosition;

    /**
     * Only the inherited title is set here; every parameter field stays null.
     */
    public BankDesc(String title){
        this.title = title;
    }

}
