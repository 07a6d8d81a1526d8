/*
 * Gantt row model for an issue or version, holding dates, durations, percent done, schedule mode,
 * a bitmask of fixed-value flags and child tasks linked through parentId. Parents aggregate their
 * children: updateFromChildren sums child durations and asks a PercentCalculator for the percent,
 * while updateStartTime and updateEndTime widen the parent's span to cover a child within
 * fixed-date limits. Duration and percent each keep a local record value that the getters fall
 * back to when no aggregate is set. Copies made through deepContentCopy get a new id from
 * IdGenerator.copyId but share child tasks, issue and versions with the source.
 */
package com.obvelin.jira.model;

import com.obvelin.jira.RuntimeMarker;
import com.obvelin.jira.domain.Assignment;
import com.obvelin.jira.domain.Issue2;
import com.obvelin.jira.domain.IssueKind;
import com.obvelin.jira.greenhopper.CalendarUtil;
import com.obvelin.jira.greenhopper.IdGenerator;
import com.obvelin.jira.greenhopper.PercentCalculator;
import com.obvelin.jira.plugins.PluginLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@RuntimeMarker
/**
 * Tasks in gantt chart, perform as Gantt record.
 * 
 */
public class JiraTask extends TimedModel {
	/**
	 * Distinct power-of-two bits ORed into flags; this class only sets them and never clears them.
	 */
	public static final int	FLAGS_FIXED_START_DATE	= 1;
	public static final int	FLAGS_FIXED_END_DATE	= 2;
	public static final int	FLAGS_FIXED_DURATION	= 4;
	public static final int	FLAGS_FIXED_DONE		= 8;

	private int				flags					= 0;

	/**
	 * getDuration returns the aggregate when set and otherwise this record value.
	 */
	private Long			localDuration;					// as record
	private Long			duration;								// sum with children

	private List<JiraTask>	childTasks				= new ArrayList<JiraTask>();

	/**
	 * Left out of XML serialization.
	 */
	@XmlTransient
	private Collection<Assignment>	parentVersions;

	private String			name					= "";
	/**
	 * Holds a ScheduleMode name; isAutoScheduled compares against Auto's name.
	 */
	private String			scheduled				= ScheduleMode.Auto.name();

	private Calendar		startDate;

	private Calendar		endDate;

	private String			parentId				= null;

	private Integer			localPercentDone;				// as record
	private Integer			percentDone;							// sum with
																	// children

	private String			id;

	private String			creationId;

	private Integer			units					= 100;

	private Issue2			issue;

	private IssueKind					project;

	public JiraTask(IssueKind project) {
		super();
		this.project = project;
	}

	public int getFlags() {
		return flags;
	}

	public boolean isFixedStartDate() {
		// The test works because every flag is a small positive bit.
		return (flags & FLAGS_FIXED_START_DATE) > 0;
	}

	public void setFixedStartDate() {
		flags |= FLAGS_FIXED_START_DATE;
	}

	public boolean isFixedEndDate() {
		return (flags & FLAGS_FIXED_END_DATE) > 0;
	}

	public void setFixedEndDate() {
		flags |= FLAGS_FIXED_END_DATE;
	}

	public void setFixedDuration() {
		flags |= FLAGS_FIXED_DURATION;
	}

	public void setFixedDone() {
		flags |= FLAGS_FIXED_DONE;
	}

	public Issue2 getIssue() {
		return issue;
	}

	public void setIssue(Issue2 issue) {
		this.issue = issue;
	}

	public String getScheduled() {
		return scheduled;
	}

	public boolean isAutoScheduled() {
		return ScheduleMode.Auto.name().equals(scheduled);
	}

	public void setScheduled(String scheduled) {
		this.scheduled = scheduled;
	}

	public Integer getUnits() {
		return units;
	}

	public void setUnits(Integer units) {
		this.units = units;
	}

	public String getCreationId() {
		return creationId;
	}

	public void setCreationId(String creationId) {
		this.creationId = creationId;
	}

	public Long getDuration() {
		if (duration != null) {
			return duration;
		}

		return localDuration;
	}

	public void setLocalDuration(long rd) {
		this.localDuration = rd;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public List<JiraTask> getChildtasks() {
		return this.childTasks;
	}

	public void addChildren(JiraTask child) {
		// The id must be set first. An id containing '-' after its first character refuses
		// children: the exception only produces a logged stack trace, and the method returns
		// without adding anything.
		if (id.indexOf('-') > 0) {
			try {
				throw new RuntimeException("Proxy container");
			} catch (Exception e) {
				PluginLogger.logStackTrace(e);
				return;
			}
		}

		String containerId = child.getParentId();
		String parentId = this.getId();

		// A child already under another parent is only logged; it is still re-parented below.
		if (containerId != null && !containerId.equals(parentId)) {
			try {
				throw new RuntimeException("Container exists:" + child.getId() + " " + child.getParentId()
						+ " != " + this.getId());
			} catch (Exception e) {
				PluginLogger.logStackTrace(e);
			}
		}

		// add in children list.
		if (!childTasks.contains(child)) {
			childTasks.add(child);
		}

		// set delivered child's parent id.
		child.setParentId(parentId);
	}

	public Collection<Assignment> getParentVersions() {
		return parentVersions;
	}

	public void setParentVersions(Collection<Assignment> parentVersions) {
		this.parentVersions = parentVersions;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public Integer getPercentDone() {
		if (percentDone == null) {
			return localPercentDone;
		}
		return percentDone;
	}

	public void setLocalPercentDone(Integer lpd) {
		this.localPercentDone = lpd;
	}

	public void setPercentDone(Integer percentDone) {
		this.percentDone = percentDone;
	}

	public Calendar getStartDate() {
		return startDate;
	}

	public void setStartDate(Calendar startDate) {
		if (startDate == null) {
			this.startDate = null;
			return;
		}

		// Reuses the existing Calendar and copies only the millis, so a Calendar returned earlier
		// by getStartDate changes as well and keeps its own time zone.
		if (this.startDate != null) {
			this.startDate.setTimeInMillis(startDate.getTimeInMillis());
		} else {
			this.startDate = (Calendar) startDate.clone();
		}
	}

	public Calendar getEndDate() {
		return endDate;
	}

	public void setEndDate(Calendar endDate) {
		if (endDate == null) {
			this.endDate = null;
			return;
		}

		if (this.endDate != null) {
			this.endDate.setTimeInMillis(endDate.getTimeInMillis());
		} else {
			this.endDate = (Calendar) endDate.clone();
		}
	}

	public void updateStartTime(JiraTask model) {
		// Keeps the earlier of this start and the child's start; when CalendarUtil.earlier returns
		// null, the start is left unchanged.
		Calendar date = CalendarUtil.earlier(this.startDate, model.getStartDate());

		if (date != null) {
			if (isFixedEndDate()) {
				Calendar edate = getEndDate();

				// if we have fixed end date, make sure we can update
				// this.startDate
				if (edate != null) {
					// Start must stay before a fixed end: with a fixed end of 10:00 and a
					// candidate start of 10:00 or later, the start becomes 09:59:59.
					if (date.compareTo(edate) >= 0) {
						// if we cannot update, then correct with problem
						// solution.
						Calendar edateClone = (Calendar) edate.clone();
						edateClone.add(Calendar.SECOND, -1);
						this.startDate = edateClone;
						return;
					}
				}
			}

			// update issue's start datetime.
			this.startDate = (Calendar) date.clone();
		}
	}

	public void updateEndTime(JiraTask model) {
		Calendar date = CalendarUtil.later(this.endDate, model.getEndDate());

		if (date != null) {
			if (isFixedStartDate()) {
				Calendar sdate = getStartDate();

				// if we have fixed start date, make sure we can update
				// this.endDate
				if (sdate != null) {
					// End must stay after a fixed start: with a fixed start of 09:00 and a
					// candidate end of 08:00, the end becomes 09:00:01.
					if (date.compareTo(sdate) <= 0) {
						// if we cannot update, then correct with problem
						// solution.
						Calendar sdateClone = (Calendar) sdate.clone();
						sdateClone.add(Calendar.SECOND, 1);
						this.endDate = sdateClone;
						return;
					}
				}

				// if can update by fixed start date, then try to reset the
				// end date.
				date = CalendarUtil.later(date, getStartDate());
			}

			// update issue's end datetime.
			this.endDate = (Calendar) date.clone();
		}
	}

	public void addWorkingDuration(JiraTask model) {
		// Reads the other task's aggregate field, not its local value: null plus 5 gives 5, 3600
		// plus null stays 3600, and 3600 plus 1800 gives 5400.
		if (this.duration == null) {
			this.duration = model.duration;
		} else if (model.duration != null) {
			this.duration += model.duration;
		}

		return;
	}

	public void updateFromChildren(PercentCalculator calculator) {
		// cannot be updated if have no children
		try {
			// Version tasks (ids starting with "V") and leaf tasks keep their values; a null id
			// lands in the catch below.
			if (getId().startsWith("V") || childTasks.size() == 0) {
				return;
			}

			// Starts from this task's own record and adds each child's getDuration, skipping
			// nulls: own 7200, children 3600 and null, result 10800. The calculator runs before
			// the aggregate is stored, so it still sees the old duration field.
			Long localDuration = this.localDuration;

			for (JiraTask child : childTasks) {
				if (localDuration == null) {
					localDuration = child.getDuration();
				} else {
					Long ld = child.getDuration();
					if (ld != null) {
						localDuration += ld;
					}
				}
			}

			this.percentDone = (int) Math.round(calculator.computePercentDone(this, childTasks));
			this.duration = localDuration;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public IssueKind getProject() {
		// Resolution order is the explicit project, then the issue's project, then the first child
		// in list order that resolves to a project, searched depth-first.
		if (project != null) {
			return project;
		}

		Issue2 issue = getIssue();
		if (issue != null) {
			return issue.getProject();
		}

		// child version tasks
		Collection<JiraTask> children = getChildtasks();
		for (JiraTask child : children) {
			if (child != null) {
				IssueKind project = child.getProject();
				if (project != null) {
					return project;
				}
			}
		}

		return null;
	}

	public boolean isMilestone() {
		// A milestone has an end equal to its start; Calendar.equals also compares calendar
		// settings such as the time zone.
		if (this.endDate != null) {
			return this.endDate.equals(this.startDate);
		}

		return false;
	}

	/**
	 * Dates are cloned, but the child list receives the source's child instances. localDuration,
	 * name, id, flags and parentId are not copied.
	 */
	public void cloneTime(JiraTask source) {
		if (source.startDate != null) {
			this.startDate = (Calendar) source.startDate.clone();
		} else {
			this.startDate = null;
		}
		if (source.endDate != null) {
			this.endDate = (Calendar) source.endDate.clone();
		} else {
			this.endDate = null;
		}

		this.childTasks.clear();
		this.childTasks.addAll(source.getChildtasks());

		this.duration = source.duration;
		this.localPercentDone = source.localPercentDone;
		this.percentDone = source.percentDone;
	}

	public JiraTask taskCopy() {
		return deepContentCopy(this);
	}

	public JiraTask deepCopyChild(JiraTask parent) {
		// Same as taskCopy, but the copy is attached to the given parent by id only; the parent's
		// child list is not changed.
		JiraTask copy = deepContentCopy(this);
		copy.parentId = parent.getId();
		return copy;
	}

	/**
	 * Flags, localDuration, localPercentDone (set through cloneTime) and parentId follow the rules
	 * of cloneTime and the plain constructor; the issue, parent versions and child instances are
	 * shared, and only the id is regenerated.
	 */
	public static JiraTask deepContentCopy(JiraTask source) {
		JiraTask copy = new JiraTask(source.getProject());
		copy.cloneTime(source);
		copy.duration = source.duration;
		copy.name = source.name;
		copy.parentVersions = source.parentVersions;
		copy.units = source.units;
		copy.scheduled = source.scheduled;
		copy.id = IdGenerator.copyId(source.id);
		copy.percentDone = source.percentDone;
		copy.issue = source.issue;

		return copy;
	}
}
