package com.obvelin.jira.data;

/**
 * Checked exception declared by save, delete and remove.
 */
public class ScheduleException extends Exception {
	public ScheduleException() {
	}

	public ScheduleException(String message, Throwable cause) {
		super(message, cause);
	}

	public ScheduleException(String message) {
		super(message);
	}

	public ScheduleException(Throwable cause) {
		super(cause);
	}
}
