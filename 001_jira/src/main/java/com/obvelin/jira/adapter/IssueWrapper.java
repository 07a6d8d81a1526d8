/*
 * Adapts one JIRA issue to the ScheduleItem interface. Reads go straight to the wrapped Issue.
 * Related objects (project, people, parent, sub-tasks, fix versions, components) are wrapped
 * through the shared WrapperFactory on first request and kept in fields. Writes go to the same
 * object viewed as a MutableIssue and stay in memory until update sends them through the issue
 * manager with an update event, or save stores the raw entity row. Worklog queries hit the worklog
 * manager on every call. Status changes run a JIRA workflow action picked from a fixed table of
 * status pairs.
 */
package com.obvelin.jira.adapter;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.util.JiraUtils;
import com.atlassian.jira.workflow.WorkflowActionsBean;
import com.atlassian.jira.workflow.WorkflowTransitionUtil;
import com.atlassian.jira.workflow.WorkflowTransitionUtilImpl;
import com.opensymphony.workflow.Workflow;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import com.obvelin.jira.data.Component;
import com.obvelin.jira.data.Project2;
import com.obvelin.jira.data.ScheduleItem;
import com.obvelin.jira.data.ScheduleException;
import com.obvelin.jira.data.Issue2;
import com.obvelin.jira.data.Task2;
import com.obvelin.jira.core.DateUtils;
import com.obvelin.jira.core.GanttFieldSupport;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.core.StringUtil;
import com.obvelin.jira.plugins.ServiceRegistry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

/**
 * Adapt JIRA Issue to Schedule.
 * 
 */
public class IssueWrapper implements ScheduleItem {

	/**
	 * The factory that built this wrapper; related objects are wrapped through it, and update,
	 * delete and isEditableBy reach the issue manager and logged-in user through it.
	 */
	private WrapperFactory factory;
	private Issue issue;
	/**
	 * Set to the same object as issue when that is a MutableIssue and null otherwise; every setter
	 * writes through it, and the asserts guarding them only fire when assertions are enabled.
	 */
	private MutableIssue mutableIssue;
	/**
	 * This and the fields below are lazy caches: each is filled on the first getter call and kept
	 * for the life of the wrapper, since reset clears none of them.
	 */
	private Project2 project;
	private Issue2 assignee;
	private Issue2 reporter;
	private Collection<ScheduleItem> subTasks;
	private ScheduleItem parent;
	private Collection<Task2> fixVersions;
	private Collection<Long> componentIds;
	private Collection<Component> components;

	public IssueWrapper(Issue issue, WrapperFactory factory) {
		this.issue = issue;
		this.factory = factory;
		if (issue instanceof MutableIssue) {
			mutableIssue = (MutableIssue) issue;
		}
	}

	public void reset() {
	}

	public Long getId() {
		return issue.getId();
	}

	/**
	 * Hashes on the issue id, while equals compares the wrapped issues, so separate wrappers of
	 * equal issues match as set or map keys.
	 */
	public int hashCode() {
		return getId().hashCode();
	}

	public Project2 getProject() {
		if (project == null) {
			project = factory.wrapProject(issue.getProjectObject());
		}
		return project;
	}

	public String getSummary() {
		return issue.getSummary();
	}

	public Issue2 getAssignee() {
		if (assignee == null) {
			assignee = factory.wrapUser(issue.getAssignee());
		}
		return assignee;
	}

	public Issue2 getReporter() {
		if (reporter == null) {
			reporter = factory.wrapUser(issue.getReporter());
		}
		return reporter;
	}

	public String getKey() {
		return issue.getKey();
	}

	public Long getOriginalEstimate() {
		return issue.getOriginalEstimate();
	}

	public Long getEstimate() {
		return issue.getEstimate();
	}

	public Long getTimeSpent() {
		return issue.getTimeSpent();
	}

	public String getIssueTypeId() {
		return issue.getIssueTypeObject().getId();
	}

	public String getStatusId() {
		Status status = issue.getStatusObject();
		return status == null ? null : status.getId();
	}

	public String getPriorityId() {
		Priority appPriority = issue.getPriorityObject();
		return appPriority == null ? null : appPriority.getId();
	}

	/**
	 * Returns the due date with the stored due time (minutes of the day) applied, or adjusted to the end of the day
	 * when no due time is stored.
	 */
	public java.sql.Timestamp getDueDate() {
		java.sql.Timestamp dueDate = issue.getDueDate();
		if (dueDate == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(dueDate);
		// The due time is kept apart from the issue's date, as a value from the session helper
		// that this method treats as minutes after midnight.
		GanttFieldSupport.GanttIssueFields plugin = ServiceRegistry.getInstance().getSessionHelper();
		Double isVelocity = plugin.getDueTime(this, null);
		// No stored time: DateUtils moves a midnight value to the end of that same day.
		if (isVelocity == null) {
			DateUtils.adjustMidnightToEndOfDay(cal);
		} else {
			// Example: a stored 870.0 gives hour 870 / 60 = 14 and minute 870 % 60 = 30, so the
			// due date becomes 14:30 on its day.
			cal.set(Calendar.HOUR_OF_DAY, (int) (isVelocity / 60));
			cal.set(Calendar.MINUTE, (int) (isVelocity % 60));
		}
		// The adjusted instant is written back into the Timestamp object obtained from the issue,
		// and that same object is returned.
		dueDate.setTime(cal.getTime().getTime());
		return dueDate;
	}

	public java.sql.Timestamp getUpdated() {
		return issue.getUpdated();
	}

	public Collection<ScheduleItem> getSubTasks() {
		if (subTasks == null) {
			subTasks = factory.wrapIssues(issue.getSubTaskObjects());
		}
		return subTasks;
	}

	public void setProjectId(Long projectId) {
		assert mutableIssue != null;
		mutableIssue.setProjectId(projectId);
	}

	public void setIssueTypeId(String issueTypeId) {
		assert mutableIssue != null;
		mutableIssue.setIssueTypeId(issueTypeId);
	}

	public void setSummary(String summary) {
		assert mutableIssue != null;
		mutableIssue.setSummary(summary);
	}

	public void setDescription(String description) {
		assert mutableIssue != null;
		mutableIssue.setDescription(description);
	}

	public void setPriorityId(String priority) {
		assert mutableIssue != null;
		mutableIssue.setPriorityId(priority);
	}

	public void setStatus(String statusId) {
		assert mutableIssue != null;
		mutableIssue.setStatusId(statusId);
	}

	public void setOriginalEstimate(Long estimateTime) {
		assert mutableIssue != null;
		mutableIssue.setOriginalEstimate(estimateTime);
	}

	public void setTimeSpent(Long sec) {
		assert mutableIssue != null;
		mutableIssue.setTimeSpent(sec);
	}

	public void setEstimate(Long timeEstimate) {
		assert mutableIssue != null;
		mutableIssue.setEstimate(timeEstimate);
	}

	public void setParentId(Long parentId) {
		assert mutableIssue != null;
		mutableIssue.setParentId(parentId);
	}

	public void setDueDate(java.sql.Timestamp timeStamp) {
		assert mutableIssue != null;
		GanttFieldSupport.GanttIssueFields plugin = ServiceRegistry.getInstance().getSessionHelper();
		// A null date clears both the issue's due date and the separately stored due time, so a
		// later getDueDate on a new date falls back to end of day.
		if (timeStamp == null) {
			mutableIssue.setDueDate(null);
			plugin.clearDueTime(this);
		} else {
			Calendar cal = Calendar.getInstance();
			cal.setTime(timeStamp);
			// Stores the time of day as minutes after midnight; 14:30 becomes 14 * 60 + 30 =
			// 870.0, which getDueDate splits back into hour and minute.
			plugin.setDueTime(this, cal.get(Calendar.HOUR_OF_DAY) * 60.0 + cal.get(Calendar.MINUTE));
			timeStamp.setTime(cal.getTime().getTime());
			mutableIssue.setDueDate(timeStamp);
		}
	}

	/**
	 * Returns the wrapped issue whatever class is asked for; callers cast it to Issue or
	 * MutableIssue themselves.
	 */
	public Object adapt(Class clz) {
		return issue;
	}

	/**
	 * The column must be a CustomField or the cast throws; convertValue is the lenient form that
	 * returns null for other columns.
	 */
	public Object getCustomFieldValue(Object column) {
		return issue.getCustomFieldValue((CustomField) column);
	}

	public Long getParentId() {
		return issue.getParentId();
	}

	public ScheduleItem getParent() {
		if (parent == null) {
			// Only an issue that has a parent gets a cached parent wrapper; for a top-level issue
			// the lookup runs again on every call and null is returned.
			Issue wrapper = issue.getParentObject();
			if (wrapper != null) {
				parent = factory.wrapIssue(wrapper);
			}
		}
		return parent;
	}

	public Collection<Task2> getFixVersions() {
		// Null entries are skipped and a null version collection yields an empty list, so callers
		// never get null here.
		if (fixVersions == null) {
			Collection<Version> versions = issue.getFixVersions();
			fixVersions = new ArrayList<Task2>();
			if (versions != null) {
				for (Version version : versions) {
					if (version == null) {
						continue;
					}
					fixVersions.add(factory.wrapVersion(version));
				}
			}
		}
		return fixVersions;
	}

	public String getResolutionId() {
		return issue.getResolutionId();
	}

	public Collection<Long> getComponentIds() {
		if (componentIds == null) {
			componentIds = new ArrayList<Long>();
			// Collects only the component ids; an issue with no component collection gives an
			// empty list.
			Collection<ProjectComponent> components = issue.getComponentObjects();
			if (components != null) {
				for (ProjectComponent component : components) {
					componentIds.add(component.getId());
				}
			}
		}
		return componentIds;
	}

	public boolean isSubTask() {
		return issue.getIssueTypeObject().isSubTask();
	}

	public String getDescription() {
		return issue.getDescription();
	}

	public void setAssigneeId(String assignee) {
		assert mutableIssue != null;
		mutableIssue.setAssigneeId(assignee);
	}

	// Copies the labels of the given item onto this issue.
	public void copyLabelsFrom(ScheduleItem child) {
		assert mutableIssue != null;
		// The given item must adapt to a MutableIssue; its whole label set replaces this issue's
		// labels instead of being merged with them.
		MutableIssue childIssue = (MutableIssue) child.adapt(MutableIssue.class);
		assert childIssue != null;
		mutableIssue.setLabels(childIssue.getLabels());
	}

	public void setAssignee(Issue2 person) {
		// A null person, or one whose isSubtask returns true, leaves the issue unassigned; anyone
		// else is assigned as the User that person adapts to.
		if (person == null) {
			mutableIssue.setAssignee(null);
			return;
		}
		if (!person.isSubtask()) {
			mutableIssue.setAssignee((User) person.adapt(User.class));
		} else {
			mutableIssue.setAssignee(null);
		}
	}

	public void setReporter(Issue2 reporter) {
		assert mutableIssue != null;
		// The reporter is dereferenced, so passing null throws rather than clearing the reporter.
		mutableIssue.setReporter((User) reporter.adapt(User.class));
	}

	public void setReporterId(String reporterId) {
		assert mutableIssue != null;
		mutableIssue.setReporterId(reporterId);
	}

	public void setKey(String key) {
		assert mutableIssue != null;
		mutableIssue.setKey(key);
	}

	public void setUpdated(java.sql.Timestamp updated) {
		assert mutableIssue != null;
		mutableIssue.setUpdated(updated);
	}

	public String getAssigneeKey() {
		// Maps the stored assignee id to the key of the matching user holder; if no holder is
		// found the raw id is returned, and an unassigned issue gives null.
		String author = issue.getAssigneeId();
		if (author != null) {
			Issue2 wrapper = JiraHelper2.getUserHolder(author);
			if (wrapper != null) {
				author = wrapper.getKey();
			}
		}
		return author;
	}

	public void save() throws ScheduleException {
		try {
			// Writes the issue's entity row directly, bypassing the issue manager, so no issue
			// event is dispatched here; update is the path that sends ISSUE_UPDATED.
			issue.getGenericValue().store();
		} catch (GenericEntityException e) {
			throw new ScheduleException(e);
		}
	}

	public void setFixVersions(Collection<Task2> subIssues) {
		assert mutableIssue != null;
		Collection<Version> temp = new ArrayList<Version>();
		// Each item must adapt to a JIRA Version; the new list replaces all fix versions, and the
		// cached fixVersions list is left as it was.
		for (Task2 subIssue : subIssues) {
			temp.add((Version) subIssue.adapt(Version.class));
		}
		mutableIssue.setFixVersions(temp);
	}

	public java.sql.Timestamp getResolutionDate() {
		return issue.getResolutionDate();
	}

	public String getModifiedBy() {
		return issue.getReporterId();
	}

	public String getIssueTypeName() {
		return issue.getIssueTypeObject().getName();
	}

	public java.sql.Timestamp getCreated() {
		return issue.getCreated();
	}

	public void setCreated(java.sql.Timestamp updated2) {
		assert mutableIssue != null;
		mutableIssue.setCreated(updated2);
	}

	/**
	 * Only a GenericValue is applied, and it is taken as the issue's status; any other value is
	 * silently ignored.
	 */
	public void setValue(Object value) {
		assert mutableIssue != null;
		if (value instanceof GenericValue) {
			mutableIssue.setStatus((GenericValue) value);
		}
	}

	public Collection<Component> getComponents() {
		if (components == null) {
			components = factory.wrapComponents(issue.getComponentObjects());
		}
		return components;
	}

	public void setComponents(Collection<Component> components2) {
		assert mutableIssue != null;
		// Each item must adapt to a ProjectComponent; the result replaces the issue's components,
		// and the cached components list is not touched.
		Collection<ProjectComponent> temp = new ArrayList<ProjectComponent>(components2.size());
		for (Component component : components2) {
			temp.add((ProjectComponent) component.adapt(ProjectComponent.class));
		}
		mutableIssue.setComponentObjects(temp);
	}

	public void addLabels(String... name) {
		assert mutableIssue != null;

		// Replaces the issue's labels with a fresh set built from the given names, so existing
		// labels are dropped and calling with no names clears them; each new label has a null id
		// and this issue's id.
		Set<Label> labels = new HashSet<Label>();
		for (int i = 0; i < name.length; i++) {
			Label label = new Label(null, issue.getId(), name[i]);
			labels.add(label);
		}
		mutableIssue.setLabels(labels);
	}

	public Collection<String> getLabels() {
		// Always returns a new list, empty when the issue has no labels.
		List<String> list = new ArrayList<String>();
		Set<Label> labels = issue.getLabels();
		if (labels != null && labels.size() > 0) {
			for (Label label : labels) {
				list.add(label.getLabel());
			}
		}
		return list;
	}

	/**
	 * @param column
	 *            Custom Field
	 * @return Custom Field value, or null if the column is not a custom field
	 */
	public Object convertValue(Object column) {
		if (column instanceof CustomField) {
			return ((CustomField) column).getValue(issue);
		}
		return null;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		IssueWrapper other = (IssueWrapper) obj;
		if (issue == null) {
			if (other.issue != null)
				return false;
		} else if (!issue.equals(other.issue))
			return false;
		return true;

	}

	/**
	 * Replaces the label {@code key} with the label {@code value}; a blank value only removes the key.
	 */
	public void replaceLabel(String key, String value) {
		assert mutableIssue != null;
		Set<Label> labels = issue.getLabels();

		// Example: labels {a, b} with replaceLabel("a", "c") become {c, b}, and with value "  "
		// they become {b}; value is trimmed, so it must not be null.
		Set<Label> temps = new HashSet<Label>();
		if (value.trim().length() > 0) {
			Label temp = new Label(null, issue.getId(), value);
			temps.add(temp);
		}
		// Every kept label is rebuilt with a null id; key is compared against each non-null label,
		// so a null key throws once the issue has any label.
		for (Label label : labels) {
			if (label != null) {
				if (!key.equals(label.getLabel())) {
					Label temp = new Label(null, issue.getId(), label.getLabel());
					temps.add(temp);
				}
			}
		}
		mutableIssue.setLabels(temps);
	}

	public boolean transitionStatus(String issueStatus, String nextStatus) {

		// Status ids as strings, named by these local variables; the table below maps a (current,
		// next) pair of them to a workflow action id.
		String open = String.valueOf(1);
		String inProgress = String.valueOf(3);
		String resolved = String.valueOf(4);
		String reOpened = String.valueOf(5);
		String closed = String.valueOf(6);

		int id = 0;

		// At most one of the following blocks can set id, since nextStatus equals at most one
		// status; example: current "1" (open) to next "3" (inProgress) selects action 301, and any
		// pair not listed leaves id at 0.
		if (nextStatus.equals(open)) {
			if (issueStatus.equals(inProgress)) {
				id = 4;
			} else if (issueStatus.equals(reOpened)) {
				id = 5;
			} else if (issueStatus.equals(closed)) {
				id = 2;
			}

		}
		if (nextStatus.equals(inProgress)) {
			if (issueStatus.equals(open)) {
				id = 301;
			}
			else if (issueStatus.equals(reOpened)) {
				id = 5;
			} else if (issueStatus.equals(closed)) {
				id = 2;
			}
		}
		if (nextStatus.equals(reOpened)) {
			if (issueStatus.equals(closed)) {
				id = 701;
			} else if (issueStatus.equals(resolved)) {
				id = 3;
			}
		}
		if (nextStatus.equals(resolved)) {
			if (issueStatus.equals(inProgress)) {
				id = 4;
			} else if (issueStatus.equals(reOpened)) {
				id = 5;
			} else if (issueStatus.equals(closed)) {
				id = 2;
			}
		}
		if (nextStatus.equals(closed)) {
			if (issueStatus.equals(resolved)) {
				id = 3;
			}
		}

		// No action for this pair, so nothing runs and false tells the caller the status was not
		// changed.
		if (id == 0) {
			return false;
		}
		try {
			assert mutableIssue != null;
			// 执行这个动作
			WorkflowTransitionUtil wtu = (WorkflowTransitionUtil) JiraUtils.loadComponent(WorkflowTransitionUtilImpl.class);
			wtu.setIssue(mutableIssue);
			wtu.setAction(id);

			// If the issue's workflow has no action with this id the descriptor is null and
			// getView throws, which the catch below turns into false.
			ActionDescriptor actionDescriptor = findActionDescriptor(this, id);
			// 判断是否要设置resolution
			HashMap<String, Object> params = new HashMap<String, Object>();
			// When the action shows a screen that holds the resolution field, a resolution value
			// of "1" is supplied; the issue type id is passed in every case.
			if (StringUtil.isNotEmpty(actionDescriptor.getView())) {
				WorkflowActionsBean wab = new WorkflowActionsBean();
				FieldScreen fieldScreen = wab.getFieldScreenForView(actionDescriptor);
				if (fieldScreen.containsField("resolution")) {
					if (params.get("resolution") == null) {
						params.put("resolution", "1");
					}
				}
			}
			params.put("issuetype", getIssueTypeId());
			wtu.setParams(params);
			wtu.progress();
		} catch (Exception e) {
			// Any exception is printed and reported as false; a normal return from progress yields
			// true.
			e.printStackTrace();
			return false;
		}
		return true;
	}

	ActionDescriptor findActionDescriptor(ScheduleItem item, int actionId) {
		// Resolves the action through the workflow named by the issue entity's workflowId field,
		// using a workflow made for the current user holder's getField(null) value.
		MutableIssue mutableIssue = (MutableIssue) item.adapt(MutableIssue.class);
		Issue2 userHolder = JiraHelper2.getCurrentUserHolder();
		Workflow workflow = ComponentAccessor.getWorkflowManager().makeWorkflow(userHolder.getField(null));
		long workflowId = mutableIssue.getLong("workflowId");
		WorkflowDescriptor jiraWorkflow = workflow.getWorkflowDescriptor(workflow.getWorkflowName(workflowId));
		return jiraWorkflow.getAction(actionId);
	}

	public void replaceComponent(String oldComponentId, String newComponentId) {
		// Scans all of the project's components and edits the issue's component entity values: an
		// empty oldComponentId skips removal and an empty newComponentId skips addition, so ("10",
		// "") only removes component 10; non-empty ids must parse as longs or
		// NumberFormatException is thrown.
		Collection<Component> appComponents = getProject().getAllComponents();
		Collection<GenericValue> jiraComponents = issue.getComponents();
		for (Component temp : appComponents) {
			GenericValue jiraComponent = ((ProjectComponent) temp.adapt(ProjectComponent.class)).getGenericValue();
			if (oldComponentId.length() > 0) {
				if (temp.getId().longValue() == Long.parseLong(oldComponentId)) {
					jiraComponents.remove(jiraComponent);
				}
			}
			if (newComponentId.length() > 0) {
				if (temp.getId().longValue() == Long.parseLong(newComponentId)) {
					jiraComponents.add(jiraComponent);
				}
			}
		}
		assert mutableIssue != null;
		mutableIssue.setComponents(jiraComponents);
	}

	/**
	 * the assignee of this issue.
	 * 
	 * @param defaultValue returned when there is no issue or no assignee
	 */
	public String getAssigneeId(String defaultValue) {
		if (issue == null) {
			return defaultValue;
		}
		String value = issue.getAssigneeId();
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	/**
	 * the reporter of this issue.
	 * 
	 * @param defaultValue returned when there is no issue or no reporter
	 */
	public String getReporterId(String defaultValue) {
		if (issue == null) {
			return defaultValue;
		}
		String value = issue.getReporterId();
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	/**
	 * If there is worklog in this issue, return true
	 */
	public boolean hasWorklogs() {
		List<Worklog> worklogs = getWorklogs();
		return worklogs != null && !worklogs.isEmpty();
	}

	/**
	 * If there is worklog in this issue, and its startDate is not null, return true
	 * 
	 * @see com.obvelin.jira.adapter.IssueWrapper#hasWorklogs()
	 */
	public boolean hasStartedWorklog() {
		// True as soon as one worklog has a start date; worklogs without one are ignored.
		List<Worklog> worklogs = getWorklogs();
		if (worklogs != null) {
			for (int i = 0; i < worklogs.size(); i++) {
				Date startDate = worklogs.get(i).getStartDate();
				if (startDate != null) {
					return true;
				}
			}
		}
		return false;
	}

	public Calendar getFirstWorklogStart() {
		// Keeps the earliest start date seen, so starts at 10:00 and 09:00 give 09:00; null when
		// no worklog has a start date.
		Date minTime = null;
		List<Worklog> worklogs = getWorklogs();
		if (worklogs != null) {
			for (int i = 0; i < worklogs.size(); i++) {
				Date startDate = worklogs.get(i).getStartDate();
				if (startDate != null && (minTime == null || minTime.after(startDate))) {
					minTime = startDate;
				}
			}
		}
		return minTime != null ? DateUtils.toCalendar(minTime) : null;
	}

	public String getWorklogsJson() {
		List<Worklog> worklogs = getWorklogs();
		// Null when the issue has no worklogs; if none of them has a start date the result is the
		// empty array "[]".
		if (worklogs == null || worklogs.isEmpty()) {
			return null;
		}

		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < worklogs.size(); i++) {
			Worklog worklog = worklogs.get(i);
			Date started = worklog.getStartDate();
			if (started == null) {
				continue;
			}
			JSONObject timezone = new JSONObject();
			// Each entry is {"Start": epoch milliseconds, "Spent": time spent}, with Spent left
			// out when the worklog has no value.
			timezone.put("Start", started.getTime());
			Long spent = worklog.getTimeSpent();
			if (spent != null) {
				timezone.put("Spent", spent);
			}
			jsonArray.add(timezone);
		}
		return jsonArray.toString();
	}

	private List<Worklog> getWorklogs() {
		// Queries the worklog manager anew on each call; nothing is cached, so every worklog
		// method here runs its own query.
		return (List<Worklog>) ComponentAccessor.getWorklogManager().getByIssue(issue);
	}

	public boolean isResolved() {
		return issue.getResolutionId() != null;
	}

	public void update(boolean sendMail) {
		assert mutableIssue != null;
		// Persists the in-memory changes as the logged-in user and dispatches ISSUE_UPDATED;
		// sendMail decides whether notification mail goes out.
		this.factory.issueManager.updateIssue(factory.getLoggedInUser(), mutableIssue, EventDispatchOption.ISSUE_UPDATED, sendMail);
	}

	public void delete(boolean sendMail) throws ScheduleException {
		try {
			// Any failure from the issue manager is rethrown as ScheduleException.
			this.factory.issueManager.deleteIssue(factory.getLoggedInUser(), issue, EventDispatchOption.ISSUE_DELETED, sendMail);
		} catch (Exception e) {
			throw new ScheduleException(e);
		}
	}

	public boolean isEditableBy(Issue2 owner) {
		return this.factory.issueManager.isEditable(issue, (User) owner.adapt(User.class));
	}

	public void setFixVersionIds(Long... ids) {
		assert mutableIssue != null;
		// Looks each id up in the version manager and replaces all fix versions with the results;
		// calling with no ids clears them.
		VersionManager versionManager = JiraHelper2.getVersionManager();
		Collection<Version> newVersions = new ArrayList<Version>();
		for (Long id : ids) {
			newVersions.add(versionManager.getVersion(id));
		}
		mutableIssue.setFixVersions(newVersions);
	}

}
