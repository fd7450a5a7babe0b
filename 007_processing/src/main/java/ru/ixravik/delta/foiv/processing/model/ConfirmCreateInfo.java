package ru.ixravik.delta.foiv.processing.model;

import java.util.List;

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
public class ConfirmCreateInfo {

    // Сообщение подтверждения о приеме <ConfirmParams>
    /**
     * Признак полного результата приема ТПкгов.
     * true – входной контейнер ФАЙЛЫ ИНФОРМАЦИИ К ТРАНСПОРТНЫМ ПАКЕТАМ был полностью обработан.
     */
    private Boolean isAllCreated;

    /**
     * Список информации о файлах <ErrorFiles>
     * Информация об обрабатываемых ТПкгах
     * из каждого файла состава ФАЙЛЫ ИНФОРМАЦИИ К ТРАНСПОРТНЫМ ПАКЕТАМ
     */
    private List<ErrorFileInfo> ErrorFiles;

}
