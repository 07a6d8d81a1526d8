package com.obvelin.jira.model;

/**
 * Defines an enumeration of the modes in which the schedule can be operated
 * 
 */
public enum ScheduleMode {
	/**
	 * Declaration order sets ordinal() and compareTo results, so reordering changes both.
	 */
	Auto,
	Frozen,
	Fixed
}
