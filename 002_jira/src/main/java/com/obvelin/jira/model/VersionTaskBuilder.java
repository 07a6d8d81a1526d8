/*
 * Builds gantt tasks for project versions and places tasks under them. buildVersionTasks walks
 * each project's versions, creates the missing version tasks in the TaskIndex under "V" plus the
 * version id, and adopts indexed rows whose parentId already names that task. applyVersionData
 * attaches a base task as a child, sets the version's dates, adds the base's duration, marks
 * released versions as fixed and done, and turns empty spans into one-working-day milestones. It
 * then calls getOrCreateVersionTask for the version GreenHopperHelper matches, passing the current
 * task as base, so chains of matched versions are linked. Agile dates can replace version dates
 * when the project is granted and the setting is on.
 */
package com.obvelin.jira.model;

import com.obvelin.jira.domain.Assignment;
import com.obvelin.jira.domain.IssueKind;
import com.obvelin.jira.greenhopper.CalendarUtil;
import com.obvelin.jira.greenhopper.GreenHopperHelper;
import com.obvelin.jira.greenhopper.TaskIds;
import com.obvelin.jira.plugins.PluginContext;
import com.obvelin.jira.views.ViewDefinition;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

public class VersionTaskBuilder {
	public static JiraTask fromVersion(Assignment data) {
		IssueKind project = data.getProject();

		JiraTask task = new JiraTask(project);
		task.setId(TaskIds.toVersionId(String.valueOf(data.getId())));
		task.setName(data.getName());
		return task;
	}

	public static JiraTask getOrCreateVersionTask(ViewDefinition source, TaskIndex taskIndex, Assignment version,
			JiraTask startWith) {
		// Reuses an indexed task so repeated calls apply their data to one instance.
		JiraTask task = taskIndex.getTask("V" + version.getId());
		if (task == null) {
			task = fromVersion(version);
			taskIndex.addTask(task);
		}

		applyVersionData(source, task, taskIndex, version, startWith);

		return task;
	}

	public static void buildVersionTasks(ViewDefinition source, Collection<IssueKind> projects, TaskIndex taskIndex) {
		if (projects != null && projects.size() > 0) {
			for (IssueKind project : projects) {
				for (Assignment data : project.getVersions()) {
					JiraTask task = taskIndex.getTask("V" + data.getId());
					if (task == null) {
						// With a null base, applyVersionData only applies dates, release state and
						// the milestone rule; no child is attached.
						task = getOrCreateVersionTask(source, taskIndex, data, null);

						taskIndex.addTask(task);

						Collection<JiraTask> tasks = taskIndex.getTasks();
						for (JiraTask row : tasks) {
							String parentId = row.getParentId();
							if (parentId != null) {
								if (parentId.equals(task.getId())) {
									task.addChildren(row);
									applyVersionDates(task, data, row);
								}
							}
						}
					}
				}
			}
		}
	}

	public static void applyVersionDates(JiraTask task, Assignment version, JiraTask base) {
		IssueKind version_project = version.getProject();

		Date startDate = version.getStartDate();
		Date dueDate = version.getReleaseDate();

		if (GreenHopperHelper.isProjectGranted(version_project.getKey())
				&& PluginContext.getInstance().getSettings().isAgileDatesEnabled()) {
			Date startDateForRand = GreenHopperHelper.getVersionStartDate(version_project, version);
			// The agile start replaces the version start when the version has none or the agile
			// start is earlier, for example day 10 against day 3 gives day 3.
			if (startDate == null || (startDateForRand != null && startDate.after(startDateForRand))) {
				startDate = startDateForRand;
			}

			// With no start yet, follows the matched-version chain until some version has an agile
			// start.
			if (startDate == null) {
				Assignment v = GreenHopperHelper.findMatchedVersion(version);
				if (v != null) {
					while (v != null) {
						startDate = GreenHopperHelper.getVersionStartDate(version_project, v);
						if (startDate != null) {
							break;
						}
						v = GreenHopperHelper.findMatchedVersion(v);
					}
				}
			}

			Date endDateForRand = GreenHopperHelper.getVersionEndDate(version_project, version);
			// The agile end replaces the release date when there is none or the agile end is
			// later.
			if (dueDate == null || (endDateForRand != null && dueDate.before(endDateForRand))) {
				dueDate = endDateForRand;
			}

			if (dueDate == null) {
				Assignment v = GreenHopperHelper.findMatchedVersion(version);
				if (v != null) {
					while (v != null) {
						dueDate = GreenHopperHelper.getVersionEndDate(version_project, v);
						if (dueDate != null) {
							break;
						}
						v = GreenHopperHelper.findMatchedVersion(v);
					}
				}
			}
		}

		// The end is applied first so that updateStartTime below respects a fixed end set here. A
		// known due date fixes the end and switches the task to Fixed; otherwise it stays Auto and
		// grows to cover the base.
		if (dueDate != null) {
			Calendar cd = CalendarUtil.toCalendar(dueDate);
			CalendarUtil.adjustDueDate(cd);

			task.setEndDate(cd);
			task.setScheduled(ScheduleMode.Fixed.name());
			task.setFixedEndDate();
		} else {
			task.setScheduled(ScheduleMode.Auto.name());
			if (base != null) {
				task.updateEndTime(base);
			}
		}
		if (startDate != null) {
			task.setStartDate(CalendarUtil.toCalendar(startDate));
			task.setFixedStartDate();
		} else if (base != null) {
			task.updateStartTime(base);
		}
	}

	public static void applyVersionData(ViewDefinition source, JiraTask task, TaskIndex taskIndex, Assignment version,
			JiraTask base) {
		// A base that TaskIds reports as already linked to this task changes nothing.
		if (taskIndex != null && base != null) {
			if (TaskIds.isAlreadyLinked(base, taskIndex, task)) {
				return;
			}
		}

		// An issue task already under some parent is not moved under the version.
		if (base != null && base.getIssue() != null && base.getParentId() != null) {
			return;
		}

		if (base != null && base.getParentId() == null) {
			task.addChildren(base);
		}
		if (taskIndex != null && base != null) {
			// The base is indexed even when it already had a non-issue parent and was not attached
			// above.
			taskIndex.addTask(base);
		}

		applyVersionDates(task, version, base);

		if (base != null) {
			task.addWorkingDuration(base);
		}

		if (version.isReleased()) {
			task.setFixedDone();

			String propAutoPercent = source.getSettings().getAutoPercentMode();

			// In GLOBAL auto-percent mode, a released version with no percent or 0 gets a local
			// value of 100.
			if ("GLOBAL".equals(propAutoPercent)) {
				Integer percentDone = task.getPercentDone();
				if (percentDone == null || percentDone == 0) {
					task.setLocalPercentDone(100);
				}
			}

			task.setFixedEndDate();
			task.setFixedStartDate();
		}

		Calendar endDate = task.getEndDate();
		if (endDate != null) {
			Calendar startDate = task.getStartDate();
			// A start-less or zero-length span becomes a milestone: the end is adjusted and the
			// local duration is set to one working day in seconds, so 8 hours per day gives 28800.
			if (startDate == null || startDate.equals(endDate)) {
				Date date = endDate.getTime();
				Calendar calendar = CalendarUtil.toCalendar(date);
				CalendarUtil.adjustMilestoneEnd(calendar);
				task.setEndDate(calendar);
				float timeForProjectOpen = PluginContext.getInstance().getSettings()
						.getHoursPerDay(source.isFeatureEnabled());
				task.setLocalDuration((long) (timeForProjectOpen * 3600.0F));
			}
		}

		// The recursion continues while findMatchedVersion returns a version, with each call
		// making this task a child of the matched version's task.
		Assignment matchedVersion = GreenHopperHelper.findMatchedVersion(version);
		if (matchedVersion != null) {
			getOrCreateVersionTask(source, taskIndex, matchedVersion, task);
		}
	}

}
