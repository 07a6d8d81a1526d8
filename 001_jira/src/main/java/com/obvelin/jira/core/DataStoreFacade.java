/*
 * Static entry points that forward scheduling, ranking, allocation, date and formatting calls to a
 * ScheduleService, which is fetched again from JiraHelper2.getCurrentContext() on every call. No
 * state is held here, so each call reaches whichever service is current at that moment, and
 * callers need no setup or call order beyond what that service itself requires. Most methods pass
 * their arguments through unchanged; linkTasks unboxes its key, and the two date getters map onto
 * the service's calculate methods.
 */
package com.obvelin.jira.core;

import com.obvelin.jira.data.Allocation;
import com.obvelin.jira.data.Component;
import com.obvelin.jira.data.Issue2;
import com.obvelin.jira.data.Project2;
import com.obvelin.jira.data.ScheduleItem;
import com.obvelin.jira.data.ScheduleService;
import com.obvelin.jira.data.Task2;
import com.obvelin.jira.module.ModuleBase;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public class DataStoreFacade {

	/**
	 * Looked up on every call rather than kept in a field, so a change of current context is
	 * picked up by the next call.
	 */
	private static ScheduleService getStore() {
		return JiraHelper2.getCurrentContext();
	}

	public static boolean isEnabled() {
		return getStore().isEnabled();
	}

	public static boolean isProjectGranted(Long key) {
		return getStore().isProjectGranted(key);
	}

	public static Allocation findAllocation(long key) {
		return getStore().findAllocation(key);
	}

	public static Collection<Allocation> findAllocations(ScheduleItem user) {
		return getStore().findAllocations(user);
	}

	public static void updateAllocations(Issue2 issue, Allocation task, Set<ScheduleItem> assignees) {
		getStore().updateAllocations(issue, task, assignees);
	}

	public static void rankBefore(Issue2 user, ScheduleItem issue, ScheduleItem anchor) {
		getStore().rankBefore(user, issue, anchor);
	}

	public static void rankLast(Issue2 user, ScheduleItem issue) {
		getStore().rankLast(user, issue);
	}

	public static Collection<Allocation> findAllocationsFor(Collection<ScheduleItem> assignees) {
		return getStore().findAllocationsFor(assignees);
	}

	public static void relinkAllocations(Collection<Allocation> tasks, Collection<ScheduleItem> assignees) {
		getStore().relinkAllocations(tasks, assignees);
	}

	public static void rankAfter(Issue2 user, ScheduleItem issue, ScheduleItem anchor) {
		getStore().rankAfter(user, issue, anchor);
	}

	public static String getNonWorkingDays() {
		return getStore().getNonWorkingDays();
	}

	public static Task2 getLinkedVersion(Task2 issue) {
		return getStore().getLinkedVersion(issue);
	}

	public static void setStartDate(Task2 issue, Date value) {
		getStore().setStartDate(issue, value);
	}

	public static void setEndDate(Task2 issue, Date value) {
		getStore().setEndDate(issue, value);
	}

	public static Component findComponent(Component issue, Project2 project) {
		return getStore().findComponent(issue, project);
	}

	public static String formatAllocations(ModuleBase context, Collection<Allocation> sprints) {
		return getStore().formatAllocations(context, sprints);
	}

	/**
	 * sprintKey is unboxed before the call, so a null sprintKey throws NullPointerException here
	 * instead of reaching the service.
	 */
	public static void linkTasks(long issueKey, Long sprintKey) {
		getStore().linkTasks(issueKey, sprintKey.longValue());
	}

	public static void associateComponent(Project2 project, Long sprintKey, Long periodKey) {
		getStore().associateComponent(project, sprintKey, periodKey);
	}

	/**
	 * Maps onto the service's calculateStartDate; getEndDate below does the same with
	 * calculateEndDate.
	 */
	public static Date getStartDate(Project2 project, Task2 task) {
		return getStore().calculateStartDate(project, task);
	}

	public static Date getEndDate(Project2 project, Task2 task) {
		return getStore().calculateEndDate(project, task);
	}

	public static Map<Long, Long> mapIdPairs(Collection<Long> ids) {
		return getStore().mapIdPairs(ids);
	}

	public static String formatKeys(Collection<Allocation> sprints) {
		return getStore().formatKeys(sprints);
	}

}
