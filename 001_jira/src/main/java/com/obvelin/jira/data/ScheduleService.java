/*
 * Schedules work across issues and versions. It checks project grants, looks up and rewrites
 * allocations for issues, ranks issues against an anchor issue or at the end for a given Issue2,
 * and sets or calculates start and end dates of Task2 versions. It also links tasks and components
 * and formats allocations as text.
 */
package com.obvelin.jira.data;

import com.obvelin.jira.module.ModuleBase;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Mixes boxed and primitive id types: isProjectGranted takes a Long, while findAllocation and linkTasks
 * take long.
 */
public abstract interface ScheduleService {

	public abstract boolean isProjectGranted(Long paramLong);

	public abstract Allocation findAllocation(long paramLong);

	public abstract void updateAllocations(Issue2 paramIssueAdapter, Allocation paramTaskAllocation,
			Collection<ScheduleItem> paramCollection);

	/**
	 * The first argument is the Issue2 named user, and issue is ranked relative to anchor.
	 */
	public abstract void rankBefore(Issue2 user, ScheduleItem issue, ScheduleItem anchor);

	public abstract void rankLast(Issue2 user, ScheduleItem issue);

	public abstract Collection<Allocation> findAllocations(ScheduleItem paramTaskAdapter);

	public abstract Collection<Allocation> findAllocationsFor(Collection<ScheduleItem> paramCollection);

	public abstract void rankAfter(Issue2 user, ScheduleItem issue, ScheduleItem anchor);

	public abstract boolean isEnabled();

	public abstract String getNonWorkingDays();

	/**
	 * Start and end dates are set per Task2 as java.util.Date, not as the Timestamp used by
	 * ScheduleItem.
	 */
	public abstract void setStartDate(Task2 paramTaskAdapter, Date paramDate);

	public abstract void setEndDate(Task2 paramTaskAdapter, Date paramDate);

	public abstract void linkTasks(long paramLong1, long paramLong2);

	public abstract void associateComponent(Project2 paramProjectAdapter, Long paramLong1, Long paramLong2);

	public abstract Component findComponent(Component paramComponent, Project2 paramProjectAdapter);

	public abstract Task2 getLinkedVersion(Task2 paramTaskAdapter);

	public abstract Date calculateStartDate(Project2 paramProjectAdapter, Task2 paramTaskAdapter);

	public abstract Date calculateEndDate(Project2 paramProjectAdapter, Task2 paramTaskAdapter);

	public abstract String formatAllocations(ModuleBase paramModuleBase, Collection<Allocation> paramCollection);

	public abstract String formatKeys(Collection<Allocation> paramCollection);

	public abstract void relinkAllocations(Collection<Allocation> paramCollection,
			Collection<ScheduleItem> paramCollection2);

	/**
	 * Builds pairs of Long ids from the given collection of ids.
	 */
	public abstract Map<Long, Long> mapIdPairs(Collection<Long> paramCollection);
}
