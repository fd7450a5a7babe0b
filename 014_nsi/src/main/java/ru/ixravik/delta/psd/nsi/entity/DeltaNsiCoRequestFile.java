/*
 * Maps one DELTA_NSI_CO_REQUEST_FILE row, keyed by request time, classifier name, version and file
 * name through DeltaNsiCoRequestFilePK. There are no setters and every key column is
 * non-updatable, so values come only from the all-args constructor or from JPA loading.
 */
package ru.ixravik.delta.psd.nsi.entity;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Результат получения одного файла классификатора в запросе доставки НСИ из ЦО
 */
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "DELTA_NSI_CO_REQUEST_FILE")
@IdClass(DeltaNsiCoRequestFilePK.class)
public class DeltaNsiCoRequestFile {
    /**
     * Serialized to JSON as a second-precision string, with the same pattern DeltaNsiCoRequest
     * uses for its times.
     */
    @Id
    @Column(name = "REQ_TS", nullable = false, updatable = false)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime reqTs;

    @Id
    @Column(name = "NAME", nullable = false, updatable = false, length = 30)
    private String clsName;

    @Id
    @Column(name = "VER", nullable = false, updatable = false, length = 30)
    private String clsVersion;

    @Id
    @Column(name = "FILENAME", nullable = false, updatable = false, length = 30)
    private String fileName;

    /**
     * Primitive long, so an object built by the no-args constructor holds 0.
     */
    @Column(name = "FILESIZE", nullable = false)
    private long fileSize;

    /**
     * S - файл получен, F - ошибка получения
     */
    @Column(name = "STATUS", nullable = false, length = 1)
    private String status;

    @Column(name = "MSG", length = 1000)
    private String msg;
}
