// Stand-in for the agile add-on's Sprint: a sprint of the stand-in's store, the value of the Sprint custom field.
package com.atlassian.greenhopper.service.sprint;

import org.joda.time.DateTime;

/** Its form value (toString) is its id, as in the Sprint field's edit form and JQL. */
public class Sprint {
	public enum State {
		FUTURE, ACTIVE, CLOSED
	}

	private final Long id;
	private final String name;
	private final State state;
	private final DateTime startDate;
	private final DateTime endDate;
	private final DateTime completeDate;

	public Sprint(Long id, String name, State state, DateTime startDate, DateTime endDate, DateTime completeDate) {
		this.id = id;
		this.name = name;
		this.state = state;
		this.startDate = startDate;
		this.endDate = endDate;
		this.completeDate = completeDate;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isClosed() {
		return state == State.CLOSED;
	}

	public DateTime getStartDate() {
		return startDate;
	}

	public DateTime getEndDate() {
		return endDate;
	}

	public DateTime getCompleteDate() {
		return completeDate;
	}

	public State getState() {
		return state;
	}

	public String toString() {
		return id.toString();
	}
}
