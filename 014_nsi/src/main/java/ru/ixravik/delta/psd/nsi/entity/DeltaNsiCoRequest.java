/*
 * Maps one DELTA_NSI_CO_REQUEST row: start and end time, user, counts of all and failed files,
 * status and message. The key and the user have no setters and are not updatable, so they are
 * fixed at creation. Everything else is changed through setters as the request runs.
 */
package ru.ixravik.delta.psd.nsi.entity;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Запрос доставки НСИ из ЦО: ключ - время начала запроса (без долей секунды)
 */
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "DELTA_NSI_CO_REQUEST")
public class DeltaNsiCoRequest {
	/**
	 * Rows that share the same start second share this key and are one entity.
	 */
	@Id
	@Column(name = "BEG_TS", nullable = false, updatable = false)
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
	private LocalDateTime begTs;

	/**
	 * Null while unset, since the column allows it.
	 */
	@Setter
	@Column(name = "END_TS")
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
	private LocalDateTime endTs;

	@Column(name = "USER_NAME", updatable = false, length = 100)
	private String user;

	@Setter
	@Column(name = "ALL_FILES", nullable = false)
	private int allFiles;

	@Setter
	@Column(name = "ERR_FILES", nullable = false)
	private int errFiles;

	/**
	 * L - выполняется, S - успешно, F - с ошибкой
	 */
	@Setter
	@Column(name = "STATUS", nullable = false, length = 1)
	private String status;

	@Setter
	@Column(name = "MSG", length = 1000)
	private String msg;
}
