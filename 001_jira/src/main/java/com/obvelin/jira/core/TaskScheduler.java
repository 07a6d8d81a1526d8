/*
 * Computes dates and effort for issues on a module's schedule. shiftDate moves a date by a
 * duration in seconds: by calendar days for free-time issues, otherwise by working days of the
 * assignee's calendar, then nudges off day boundaries as the small move and snap methods do.
 * applyScheduleDates picks a task's start and end from custom fields, then due or resolution date
 * and first worklog, then dependency-derived dates, and marks what it found as fixed. The estimate
 * helpers fall back from original estimate to working time between custom dates, and
 * ProgressCalculator turns leaf time spent and remaining estimates into a percent.
 */
package com.obvelin.jira.core;

import com.obvelin.jira.calendar.CalendarInfo;
import com.obvelin.jira.data.Issue2;
import com.obvelin.jira.data.ScheduleItem;
import com.obvelin.jira.model.JiraTask;
import com.obvelin.jira.model.ScheduleMode;
import com.obvelin.jira.model.TaskRegistry;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.TimeTrackingSettings;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class TaskScheduler {
	private Map<String, Object> attributes = new HashMap<String, Object>();

	private ModuleBase schedule;
	/**
	 * Hours in a workday, read once in the constructor and used to turn seconds into days.
	 */
	private float workHoursPerDay;

	private TimeTrackingSettings settings;
	private GanttFieldSupport.GanttIssueFields schedulingDates;

	public TaskScheduler(ModuleBase schedule) {
		this.settings = ServiceRegistry.getInstance().getConfig();
		this.workHoursPerDay = this.settings.getTotalHours(schedule
				.isEnabled());
		this.schedule = schedule;
		this.schedulingDates = ServiceRegistry.getInstance().getSessionHelper();
	}

	public ModuleBase getSchedule() {
		return schedule;
	}

	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	public void removeAttribute(String key) {
		attributes.remove(key);
	}

	public Calendar shiftDate(final Calendar startDateParam,
			final Long durationSeconds, final int direction,
			final ScheduleItem issue, boolean isPredecessor) {
		// Works on a clone so the caller's calendar is untouched; a null or zero duration returns
		// that clone without any boundary nudging.
		Calendar result = (Calendar) startDateParam.clone();
		if (durationSeconds == null || durationSeconds == 0) {
			return result;
		}
		float secondsInWorkDay = 3600f * workHoursPerDay;
		// For example, with 10 work hours, 36000 seconds is 1.0 day, and 45000 seconds is 1.25
		// days.
		float durationDays = durationSeconds / secondsInWorkDay;
		if (schedule.getDataSource().isFreeTime(issue)) {
			// Free time adds whole days, then the remainder in seconds; e.g. 45000 s forward at 10
			// hours adds 1 day and 9000 seconds.
			result.add(Calendar.DATE, (int) (direction * durationDays));
			result.add(Calendar.SECOND, Math.round(direction * durationSeconds
					% secondsInWorkDay));
		} else {
			CalendarInfo calendar = getWorkCalendar(issue);
			// Working time steps whole working days with the count rounded up, e.g. 1.25 days
			// steps 2 working days.
			int counter = Integer.valueOf((int) Math.ceil(durationDays));

			// A start on a non-working day first snaps to start of day and moves onto a working
			// day; going backward, that move already counts as one of the days.
			if (!calendar.isWorkingDay(result)) {
				DateUtils.setStartOfDay(result);
				calendar.moveToWorkingDay(result, direction);
				if (direction < 0) {
					counter--;
				}
			}

			// Each step moves one day, then onto a working day in the same direction, so
			// non-working days are skipped.
			while (counter > 0) {
				--counter;
				result.add(Calendar.DATE, direction);
				calendar.moveToWorkingDay(result, direction);
			}

			// correct for the unused fraction of the last day, counted in 12-hour units
			double fractionDays = durationDays - Math.floor(durationDays);
			if (fractionDays > 0.0D) {
				// The value is in milliseconds because it is applied to getTime; e.g. fraction
				// 0.25 gives 0.75 × 12 h = 9 h = 32400000 ms, pulled back from a forward result.
				long corrSeconds = Math
						.round((1.0D - fractionDays) * 12.0D * 3600.0D * 1000.0D);

				Date dateTime = result.getTime();

				if (direction == 1) {
					dateTime.setTime(dateTime.getTime() - corrSeconds);
				} else if (direction == -1) {
					dateTime.setTime(dateTime.getTime() + corrSeconds);
				}
				result.setTime(dateTime);
				// After the correction, the result moves toward a working day in the opposite
				// direction, in case it landed on a non-working day.
				calendar.moveToWorkingDay(result, -direction);
			}
		}
		// Predecessor results step back off midnight; all others step forward off end of day.
		if (isPredecessor) {
			moveToPreviousWorkTime(issue, result);
		} else {
			moveToNextWorkTime(issue, result);
		}
		return result;
	}

	/**
	 * Only a date exactly at midnight moves: one second back into the previous day, then back to a
	 * working day, passing the free-time flag to the calendar.
	 */
	public void moveToPreviousWorkTime(final ScheduleItem issue,
			Calendar result) {
		if (DateUtils.isMidnight(result)) {
			result.add(Calendar.SECOND, -1);
			CalendarInfo calendar = getWorkCalendar(issue);
			calendar.moveToWorkingDay(result, -1,
					schedule.getDataSource().isFreeTime(issue));
		}
	}

	/**
	 * Only an end-of-day date moves: one second forward into the next day, then forward to a
	 * working day, passing the free-time flag to the calendar.
	 */
	public void moveToNextWorkTime(final ScheduleItem issue, Calendar result) {
		if (DateUtils.isEndOfDay(result)) {
			result.add(Calendar.SECOND, 1);
			CalendarInfo calendar = getWorkCalendar(issue);
			calendar.moveToWorkingDay(result, 1,
					schedule.getDataSource().isFreeTime(issue));
		}
	}

	/**
	 * The calendar is chosen by the issue's assignee, so issues with different assignees can skip
	 * different days.
	 */
	private CalendarInfo getWorkCalendar(final ScheduleItem issue) {
		final Issue2 parentIssue = issue.getAssignee();
		return schedule.getCalendarFor(parentIssue);
	}

	/**
	 * Same move as moveToPreviousWorkTime, but free-time issues are left untouched.
	 */
	public void rollBackOneSecond(final ScheduleItem issue, Calendar date) {
		if (schedule.getDataSource().isFreeTime(issue)) {
			return;
		}

		if (DateUtils.isMidnight(date)) {

			date.add(Calendar.SECOND, -1);

			CalendarInfo calendar = getWorkCalendar(issue);
			calendar.moveToWorkingDay(date, -1);

		}

	}

	/**
	 * Free-time issues are left untouched; a midnight date goes through adjustMidnightToEndOfDay
	 * and then back to a working day.
	 */
	public void snapToStartOfDay(final ScheduleItem issue, Calendar date) {
		if (schedule.getDataSource().isFreeTime(issue)) {
			return;
		}

		if (DateUtils.isMidnight(date)) {

			DateUtils.adjustMidnightToEndOfDay(date);

			CalendarInfo calendar = getWorkCalendar(issue);
			calendar.moveToWorkingDay(date, -1);

		}

	}

	/**
	 * Free-time issues are left untouched; an end-of-day date moves one second forward, then
	 * forward to a working day.
	 */
	public void advanceOneSecond(final ScheduleItem issue, Calendar date) {
		if (schedule.getDataSource().isFreeTime(issue)) {
			return;
		}

		if (DateUtils.isEndOfDay(date)) {

			date.add(Calendar.SECOND, 1);

			CalendarInfo calendar = getWorkCalendar(issue);
			calendar.moveToWorkingDay(date, 1);

		}

	}

	/**
	 * Free-time issues are left untouched; an end-of-day date is reset with setStartOfDay and
	 * moved back to a working day.
	 */
	public void snapToEndOfDay(final ScheduleItem issue, Calendar date) {
		if (schedule.getDataSource().isFreeTime(issue)) {
			return;
		}

		if (DateUtils.isEndOfDay(date)) {

			DateUtils.setStartOfDay(date);

			CalendarInfo calendar = getWorkCalendar(issue);
			calendar.moveToWorkingDay(date, -1);

		}

	}

	public void applyScheduleDates(JiraTask node, final ScheduleItem issue,
			final boolean preserve, Long startOffset, TaskRegistry taskList) {
		Calendar endDate = null;
		boolean manualEnd = false;
		boolean manualStart = false;
		Calendar startDate = null;
		boolean autoStart = false;
		// Custom start and end fields are used first when configured, and any found is marked
		// fixed.
		if (ServiceRegistry.getInstance().getConfig().hasCustomDates()) {
			Timestamp endTS = schedulingDates.getEndDate(issue);
			if (endTS != null) {
				endDate = DateUtils.toCalendar(endTS);
				manualEnd = true;
			}
			Timestamp startTS = schedulingDates.getStartDate(issue);
			if (startTS != null) {
				startDate = DateUtils.toCalendar(startTS);
				manualStart = true;
			}
		}
		// Without a custom end, the due date, or else the resolution date, becomes the end, pushed
		// from midnight to end of day. autoStart then stops the worklog from supplying a start.
		if (endDate == null) {
			Timestamp endTS = issue.getDueDate();
			if (endTS == null) {
				endTS = issue.getResolutionDate();
			}
			if (endTS != null) {
				endDate = DateUtils.toCalendar(endTS);

				DateUtils.adjustMidnightToEndOfDay(endDate);
				manualEnd = true;
				autoStart = true;
			}
		}
		Calendar calendarDate = null;

		// The first worklog start is read when preserve is set or when there is no start and no
		// autoStart, but only the second case uses it as the start.
		if (preserve || startDate == null && !autoStart) {
			calendarDate = issue.getFirstWorklogStart();
		}

		if (startDate == null && !autoStart) {
			startDate = calendarDate;
			if (startDate != null) {
				manualStart = true;
			}
		}

		// Dependency dates are tried only for tasks not scheduled as Auto, and only when no end
		// date was found.
		boolean autoScheduleCandidate = !ScheduleMode.Auto.name().equals(
				node.getScheduled());
		boolean isFreeTime = schedule.getDataSource().isFreeTime(issue);

		CalendarInfo calendar = getWorkCalendar(issue);
		if (endDate == null && autoScheduleCandidate) {
			if (startDate == null) {
				startDate = DependencySchedule.computeEarliestStart(this, issue,
						taskList);
				if (startDate != null) {

					// A dependency start on a non-working day moves to the start of the next
					// working day, except for free-time issues.
					if (!isFreeTime && !calendar.isWorkingDay(startDate)) {

						DateUtils.setStartOfDay(startDate);

						calendar.moveToWorkingDay(startDate, 1);
					}
					manualStart = true;
				}
			}
			endDate = DependencySchedule.computeLatestFinish(this, issue,
					taskList);
			if (endDate != null) {

				// A dependency end on a non-working day is set to end of day and moved forward to
				// a working day.
				if (!isFreeTime && !calendar.isWorkingDay(endDate)) {

					DateUtils.setEndOfDay(endDate);
					calendar.moveToWorkingDay(endDate, 1);
				}
				manualEnd = true;
			}
		}

		// Each date set here also gets its fixed flag; a side left null keeps whatever the node
		// already had.
		if (startDate != null) {
			node.setStartDate(startDate);
		}

		if (endDate != null) {
			node.setEndDate(endDate);
		}

		if (manualStart) {
			node.setFixedStartDate();
		}

		if (manualEnd) {
			node.setFixedEndDate();
		}
	}

	public long getWorkingDuration(final ScheduleItem issue) {
		// Returns working time between the custom start and end, with a midnight end pushed to end
		// of day so the last day counts; returns -1 when custom dates are off or either date is
		// missing.
		if (ServiceRegistry.getInstance().getConfig().hasCustomDates()) {
			Timestamp startTS = schedulingDates.getStartDate(issue);
			Timestamp endTS = schedulingDates.getEndDate(issue);
			if (startTS != null && endTS != null) {
				Calendar calendar = DateUtils.toCalendar(endTS);
				DateUtils.adjustMidnightToEndOfDay(calendar);
				endTS = new Timestamp(calendar.getTimeInMillis());
				return getWorkCalendar(issue).countWorkingTime(startTS, endTS,
						schedule.getDataSource().isFreeTime(issue));
			}
		}
		return -1;
	}

	/**
	 * Returns the original estimate if present, else the custom-date working time, else null.
	 */
	public Long getEffortOrComputed(final ScheduleItem issue) {
		Long duration = issue.getOriginalEstimate();
		if (duration != null) {
			return duration;
		} else {
			Long computed = getWorkingDuration(issue);
			return computed != -1L ? computed : duration;
		}
	}

	/**
	 * Gives the same result as getEffortOrComputed.
	 */
	public Long resolveEstimate(final ScheduleItem issue) {
		Long effort = issue.getOriginalEstimate();
		if (effort != null) {
			return effort;
		}
		Long computed = getWorkingDuration(issue);
		if (computed != -1L) {
			return computed;
		} else {
			return null;
		}
	}

	/**
	 * Returns 0 when there are no children; otherwise it sums the leaf descendants, then the
	 * parent's own issue.
	 */
	public double calculateProgress(JiraTask parentNode,
			List<JiraTask> children) {
		double result = 0;
		if (children != null && children.size() > 0) {
			ProgressCalculator pc = new ProgressCalculator();
			pc.accumulate(children);
			pc.accumulateTask(parentNode);
			result = pc.getPercentDone();
		}
		return result;
	}

	public Long getEffortEstimate(final ScheduleItem issue,
			boolean takingUnitsIntoAccount) {
		Long effort = getEffortOrComputed(issue);
		// With no effort, a writable issue with sub-issues returns null. A read-only issue instead
		// measures working seconds from the custom start to the custom, due or resolution end.
		if (effort == null) {
			boolean isReadOnly = TaskUtils.isReadOnly(issue);
			if (IssueLinkUtil.hasSubIssues(issue) && !isReadOnly) {
				return null;
			}
			if (isReadOnly) {

				Timestamp endTS = schedulingDates.getEndDate(issue);
				Timestamp startTS = schedulingDates.getStartDate(issue);

				if (endTS == null) {
					endTS = issue.getDueDate();
				}
				if (endTS == null) {
					endTS = issue.getResolutionDate();
				}

				if (endTS != null && startTS != null) {

					Calendar start = GregorianCalendar.getInstance();
					start.setTime(startTS);
					Calendar end = GregorianCalendar.getInstance();
					end.setTime(endTS);
					DateUtils.adjustMidnightToEndOfDay(end);

					return getWorkCalendar(issue).workingSecondsBetween(start, end,
							schedule.getDataSource().isFreeTime(issue));
				}

			}
			return null;
		}

		// Units act as a percentage; e.g. 36000 s of effort at 50 units gives 72000 s.
		if (takingUnitsIntoAccount) {
			Double units = schedulingDates.getUnits(issue, (Double) null);
			return units != null ? (long) (effort * 100L / units) : effort;
		}
		return effort;
	}

	/**
	 * Sums time spent and positive estimates over leaf issues, visiting each issue id once, so an
	 * issue listed under two parents counts a single time.
	 */
	class ProgressCalculator {
		private double doneTime = 0;
		private long remainingTime = 0;
		private HashSet<Long> visitedIssueIds = new HashSet<Long>();

		public void accumulate(List<JiraTask> issues) {
			if (issues != null && issues.size() > 0) {
				for (JiraTask node : issues) {
					ScheduleItem issue = node.getIssue();
					if (issue != null) {
						Long id = issue.getId();
						if (visitedIssueIds.contains(id)) {
							continue;
						}
						visitedIssueIds.add(id);
					} else {
						continue;
					}
					// Only leaves add their own time; parents recurse, so their subtasks are
					// counted instead.
					List<JiraTask> subIssues = node.getChildtasks();
					if (subIssues.isEmpty()) {
						accumulateTask(node);
					}

					accumulate(subIssues);
				}
			}
		}

		private void accumulateTask(JiraTask node) {
			ScheduleItem task = node.getIssue();
			// When TaskUtils.hasTask holds for the issue, it adds nothing.
			if (TaskUtils.hasTask(task)) {
				return;
			}
			Long endOffset = task.getEstimate();
			Long duration = task.getTimeSpent();
			// A null estimate falls back to resolveEstimate; an estimate of zero or less adds
			// nothing.
			Long estimate = endOffset;
			if (estimate == null) {
				estimate = resolveEstimate(task);
			}
			if (duration != null) {
				doneTime += duration;
			}
			if (estimate != null && estimate > 0L) {
				remainingTime += estimate;
			}
		}

		public double getPercentDone() {
			double retVal;
			if (remainingTime > 0L) {
				// E.g. 3600 s spent and 10800 s remaining give 3600 / 14400 = 25 percent; with no
				// remaining time the result is 0 even if time was spent.
				retVal = doneTime / (remainingTime + doneTime) * 100.0D;
			} else {
				retVal = 0.0D;
			}
			return retVal;
		}
	}
}
