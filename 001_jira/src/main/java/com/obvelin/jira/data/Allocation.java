/*
 * Read-only allocation with an id, name, active flag, state, and start, end and completion dates.
 */
package com.obvelin.jira.data;

import java.util.Date;

public abstract interface Allocation {

	public Long getId();

	public String getName();

	public boolean isActive();

	public Date getStartDate();

	public Date getEndDate();

	public Date getCompleteDate();

	public String getState();
}
