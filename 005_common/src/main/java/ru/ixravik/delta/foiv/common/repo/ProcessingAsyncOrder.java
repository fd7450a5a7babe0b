/*
 * JPA entity for one row of PROCESSING_ASYNC_ORDERS, identified by order id and carrying a group
 * key and a creation timestamp. Every column is non-updatable and there are no setters, so the
 * values are fixed by the full constructor and never written back by updates.
 */
package ru.ixravik.delta.foiv.common.repo;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "PROCESSING_ASYNC_ORDERS")
public class ProcessingAsyncOrder {

	@Id
	@Column(name = "ORDER_ID", nullable = false, updatable = false)
	private Long orderId;
	
	/**
	 * Group keys longer than 30 characters won't fit this column.
	 */
	@Column(name = "GROUP_KEY", length = 30, nullable = false, updatable = false)
	private String groupKey;
	
	@Column(name = "CREATE_DATE", nullable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
	private Date createDate;

	public Long getOrderId() {
		return orderId;
	}

	public String getGroupKey() {
		return groupKey;
	}

	public Date getCreateDate() {
		return createDate;
	}
	
	/**
	 * JPA needs this no-argument constructor to instantiate the rows it loads.
	 */
	public ProcessingAsyncOrder() {
    	// NOP HibernateConstructor
    }

	public ProcessingAsyncOrder(final Long orderId, final String groupKey, final Date createDate) {
		this.orderId = orderId;
		this.groupKey = groupKey;
		this.createDate = createDate;
	}

	@Override
	public String toString() {
		return "ProcessingAsyncOrder(orderId=" + this.getOrderId() + ", groupKey=" + this.getGroupKey() + ", createDate=" + this.getCreateDate() + ")";
	}
}
