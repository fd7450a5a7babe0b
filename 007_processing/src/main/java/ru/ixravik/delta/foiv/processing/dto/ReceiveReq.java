package ru.ixravik.delta.foiv.processing.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import ru.ixravik.delta.foiv.profile.model.enums.CommKind;
import ru.ixravik.delta.foiv.profile.model.enums.SystemTu;

/**
 * Объект с данными учетной записи ТУ для приема
 */
@Getter
@Setter
@ToString
@AllArgsConstructor
public class ReceiveReq {

    // регномер ТУ
    private String REGNOM;

    // код подразделения ТУ
    private String DEPNOM;

    // вид СТУ
    private SystemTu SYSTU;

    // вид сообщения
    private CommKind KIND;

    // входящий каталог
    private String DIR_IN;

    // подпись ФОИВ
    private String SIGNFOIV;

    // подпись ТУ
    private String SIGNTU;

    // исходящий ключ ТУ
    private String KEYTUOUT;

}
