package ru.ixravik.delta.foiv.common.repo;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Единица транспортного пакета для системы
 */
@Entity
@Table(name = "PROCESSING_TPKG_IN")
@IdClass(ProcessingTpkgInPK.class)
public class ProcessingTpkgIn {

	/**
	 * id транспортного пакета
	 */
	@Id
	@Column(name = "TPKG_ID", nullable = false, updatable = false)
	private Integer tpkgId;
	
	/**
	 * код ИTV, которой принадлежит пакет
	 */
	@Column(name = "ITV_ID", nullable = false, updatable = false, length = 2)
	private String itvId;
	
	/**
	 * код if-информации
	 */
	@Column(name = "BRANCH_ID", updatable = false, length = 9)
	private Integer branchId;
	
	/**
	 * дата регистрации пакета
	 */
	@Column(name = "RECEIVE_DATE", nullable = false)
	@Temporal(TemporalType.TIMESTAMP)
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss", timezone = "##default") 
	private Date receiveDate;
	
	/**
	 * статус обработки файла
	 */
	@Column(name = "STATUS", nullable = false)
	private int status;
	
	/**
	 * This is the package name. It is nullable and holds at most 60 characters.
	 * ProcessingTpkgInRepository finds and renames packages by this value.
	 */
	@Column(name = "TPKG_NAME", length = 60)
	private String tpkgName;
	
	/**
	 * Пустой конструктор
	 */
	public ProcessingTpkgIn() {
	}

	/**
	 * Заполненный конструктор
	 * 
	 * @param tpkgId
	 * @param itvId
	 * @param branchId
	 * @param receiveDate
	 * @param status
	 * @param tpkgName
	 */
	public ProcessingTpkgIn(final Integer tpkgId, final String itvId, final Integer branchId, final Date receiveDate,
			final int status, final String tpkgName) {
		this.tpkgId = tpkgId;
		this.itvId = itvId;
		this.branchId = branchId;
		this.receiveDate = receiveDate;
		this.status = status;
		this.tpkgName = tpkgName;
	}

	/**
	 * There is no setter. The id is the entity key, and its column is marked not updatable.
	 */
	public Integer getTpkgId() {
		return tpkgId;
	}

	/**
	 * There is no setter. The column is not updatable, so the value is fixed once the row is
	 * inserted.
	 */
	public String getItvId() {
		return itvId;
	}

	/**
	 * Получить код IF
	 * 
	 * @return код IF
	 */
	public Integer getBranchId() {
		return branchId;
	}

	/**
	 * Заполнить код IF
	 * 
	 * @param branchId код if
	 */
	public void setBranchId(final Integer branchId) {
		// BRANCH_ID is mapped with updatable = false. A value set on an entity that is already
		// stored is not written by JPA updates, only on insert.
		this.branchId = branchId;
	}

	/**
	 * Получить дату регистрации пакета
	 * 
	 * @return дата регистрации пакета
	 */
	public Date getReceiveDate() {
		return receiveDate;
	}

	/**
	 * Заполнить дату регистрации пакета
	 * 
	 * @param receiveDate дата регистрации пакета
	 */
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss", timezone = "##default") 
	public void setReceiveDate(final Date receiveDate) {
		// The same pattern on the setter makes JSON input parse in the format used for output.
		// "##default" means Jackson's default time zone is used.
		this.receiveDate = receiveDate;
	}

	/**
	 * Получить статус обработки файла
	 * 
	 * @return статус обработки файла
	 */
	public int getStatus() {
		// This is a plain int code. ProcessingTpkgInRepository filters and updates packages by it.
		return status;
	}

	/**
	 * Заполнить статус обработки файла
	 * 
	 * @param status статус
	 */
	public void setStatus(final int status) {
		this.status = status;
	}

	public String getTpkgName() {
		return tpkgName;
	}

	public void setTpkgName(String tpkgName) {
		// updateTpkgName changes the stored name through a bulk update without going through this
		// setter.
		this.tpkgName = tpkgName;
	}

	@Override
	public String toString() {
		// The date is printed with Date.toString, not with the JSON pattern above.
		return "ProcessingTpkgIn(tpkgId=" + getTpkgId() + ", itvId=" + getItvId() + ", branchId=" + getBranchId()
				+ ", receiveDate=" + getReceiveDate() + ", status=" + getStatus() + ", tpkgName=" + getTpkgName() + ")";
	}

}
