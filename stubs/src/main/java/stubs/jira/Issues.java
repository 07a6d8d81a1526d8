// The stand-in's issue writes, sub-tasks, links, worklogs and issue events, over the store.
package stubs.jira;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.worklog.WorklogAdjustmentAmountInputParameters;
import com.atlassian.jira.bc.issue.worklog.WorklogAdjustmentAmountResult;
import com.atlassian.jira.bc.issue.worklog.WorklogInputParameters;
import com.atlassian.jira.bc.issue.worklog.WorklogInputParametersImpl;
import com.atlassian.jira.bc.issue.worklog.WorklogNewEstimateInputParameters;
import com.atlassian.jira.bc.issue.worklog.WorklogNewEstimateResult;
import com.atlassian.jira.bc.issue.worklog.WorklogResult;
import com.atlassian.jira.bc.issue.worklog.WorklogService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.event.issue.AbstractIssueEventListener;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.history.ChangeLogUtils;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.util.SimpleErrorCollection;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ofbiz.core.entity.GenericValue;

/**
 * Every write that Jira records in an issue's history (updates, worklogs, transitions) stores a
 * change group with its change items and dispatches an IssueEvent, carrying that change group, to
 * the listeners registered with the store.
 */
public class Issues implements IssueManager, IssueFactory, IssueService, SubTaskManager, IssueLinkManager,
		IssueLinkTypeManager, WorklogManager, WorklogService, IssueEventManager {
	private static final int EDIT_ISSUE = 12;
	private static final Pattern DURATION = Pattern.compile("\\s*(\\d+(?:\\.\\d+)?)\\s*([wdhm]?)");

	private final Store store;

	Issues(Store store) {
		this.store = store;
	}

	// ---- stored issues ----

	IssueImpl store(IssueImpl issue, boolean created) {
		IssueImpl record = issue.copy();
		Projects.ProjectImpl project = store.projects.get(record.getLong("project"));
		if (project == null) {
			throw new IllegalArgumentException("An issue needs a project");
		}
		Long id = store.nextId();
		record.row.set("id", id);
		if (record.getKey() == null) {
			record.row.set("key", project.getKey() + "-" + (++project.counter));
		} else {
			project.counter = Math.max(project.counter, Long.parseLong(record.getKey().replaceAll(".*-", "")));
		}
		Timestamp now = new Timestamp(System.currentTimeMillis());
		if (record.getCreated() == null) {
			record.row.set("created", now);
		}
		if (record.getUpdated() == null) {
			record.row.set("updated", now);
		}
		if (created || record.row.get("status") == null) {
			record.row.set("status", Workflows.INITIAL_STATUS);
		}
		record.row.set("workflowId", store.workflows().createEntry(record.row.getString("status")));
		record.getModifiedFields().clear();
		store.issues.put(id, record);
		if (record.parentId != null) {
			store.addLink(record.parentId, id, subTaskLinkTypeId());
		}
		return record;
	}

	/**
	 * Stores the changed issue over its stored state, records what changed as one change group and
	 * dispatches the event of the given type with it (no event when eventTypeId is null). As in
	 * Jira, the issue's row is stored whole, its components, versions, labels and custom field
	 * values only where the issue object changed them, and its parent only where setParentId was
	 * called on that object (the sub-task link then follows, with a Parent change item).
	 */
	void write(IssueImpl changed, User user, Long eventTypeId) {
		IssueImpl old = store.issue(changed.getId());
		IssueImpl record = old.copy();
		if (changed.parentSet) {
			record.parentId = changed.parentId;
		}
		for (Map.Entry<String, Object> field : changed.row.getAllFields().entrySet()) {
			record.row.set(field.getKey(), field.getValue());
		}
		Map<String, ModifiedValue> modified = changed.getModifiedFields();
		if (modified.containsKey("components")) {
			record.componentIds.clear();
			record.componentIds.addAll(changed.componentIds);
		}
		if (modified.containsKey("fixVersions")) {
			record.versionIds.clear();
			record.versionIds.addAll(changed.versionIds);
		}
		if (modified.containsKey("labels")) {
			record.labels = new LinkedHashSet<Label>(changed.labels);
		}
		for (Fields.CustomFieldImpl field : store.customFields.values()) {
			if (modified.containsKey(field.getId())) {
				record.values.remove(field.getIdAsLong());
				if (changed.values.get(field.getIdAsLong()) != null) {
					record.values.put(field.getIdAsLong(), changed.values.get(field.getIdAsLong()));
				}
			}
		}
		List<ChangeItemBean> items = new ArrayList<ChangeItemBean>(ChangeLogUtils.generateChangeItems(old.row, record.row));
		for (Fields.CustomFieldImpl field : store.customFields.values()) {
			Object before = old.values.get(field.getIdAsLong());
			Object after = record.values.get(field.getIdAsLong());
			if (before == null ? after != null : !before.equals(after)) {
				items.add(new ChangeItemBean("custom", field.getName(), null, string(before), null, string(after)));
			}
		}
		if (!old.componentIds.equals(record.componentIds)) {
			items.add(new ChangeItemBean("jira", "Component", string(old.componentIds), string(old.getComponentObjects()),
					string(record.componentIds), string(record.getComponentObjects())));
		}
		if (!old.versionIds.equals(record.versionIds)) {
			items.add(new ChangeItemBean("jira", "Fix Version", string(old.versionIds), string(old.getFixVersions()),
					string(record.versionIds), string(record.getFixVersions())));
		}
		if (!labels(old).equals(labels(record))) {
			items.add(new ChangeItemBean("jira", "labels", null, labels(old), null, labels(record)));
		}
		if (old.parentId == null ? record.parentId != null : !old.parentId.equals(record.parentId)) {
			IssueImpl oldParent = store.issue(old.parentId);
			IssueImpl newParent = store.issue(record.parentId);
			items.add(new ChangeItemBean("jira", "Parent", string(old.parentId), oldParent == null ? null : oldParent.getKey(),
					string(record.parentId), newParent == null ? null : newParent.getKey()));
			removeSubTaskLink(record.getId());
			if (record.parentId != null) {
				store.addLink(record.parentId, record.getId(), subTaskLinkTypeId());
			}
		}
		record.row.set("updated", new Timestamp(System.currentTimeMillis()));
		record.getModifiedFields().clear();
		changed.getModifiedFields().clear();
		changed.parentSet = false;
		store.issues.put(record.getId(), record);
		if (eventTypeId != null) {
			GenericValue changeLog = items.isEmpty() ? null : store.entities().changeGroup(record.getId(), user, items);
			dispatchEvent(eventTypeId, record.copy(), user, changeLog, true, false);
		}
	}

	private static String string(Object value) {
		return value == null ? null : value.toString();
	}

	private static String labels(IssueImpl issue) {
		List<String> names = new ArrayList<String>();
		for (Label label : issue.labels) {
			names.add(label.getLabel());
		}
		return names.toString();
	}

	public GenericValue createIssue(User remoteUser, Issue issue) {
		IssueImpl record = store((IssueImpl) issue, true);
		dispatchEvent(EventType.ISSUE_CREATED_ID, record.copy(), remoteUser, null, true, false);
		return new GenericValue("Issue", record.row.getAllFields());
	}

	public MutableIssue getIssueObject(Long id) {
		IssueImpl record = store.issue(id);
		return record == null ? null : record.copy();
	}

	public MutableIssue getIssueObject(String key) {
		for (IssueImpl record : store.issues.values()) {
			if (record.getKey().equalsIgnoreCase(key)) {
				return record.copy();
			}
		}
		return null;
	}

	public Issue updateIssue(User user, MutableIssue issue, EventDispatchOption eventDispatchOption, boolean sendMail) {
		// sendMail is ignored in this stub, which mails nothing; Jira sends the notifications when
		// it is true.
		write((IssueImpl) issue, user, eventDispatchOption.getEventTypeId());
		return issue;
	}

	/** Deletes the issue with its sub-tasks, links and worklogs. */
	public void deleteIssue(User user, Issue issue, EventDispatchOption eventDispatchOption, boolean sendMail) {
		IssueImpl record = store.issues.remove(issue.getId());
		if (record == null) {
			throw new IllegalArgumentException("No issue with id " + issue.getId());
		}
		for (Issue subTask : record.getSubTaskObjects()) {
			deleteIssue(user, subTask, null, false);
		}
		for (Iterator<LinkImpl> it = store.links.iterator(); it.hasNext();) {
			LinkImpl link = it.next();
			if (link.getSourceId().equals(record.getId()) || link.getDestinationId().equals(record.getId())) {
				it.remove();
			}
		}
		for (Iterator<WorklogImpl> it = store.worklogs.iterator(); it.hasNext();) {
			if (it.next().issueId.equals(record.getId())) {
				it.remove();
			}
		}
		if (eventDispatchOption != null) {
			dispatchEvent(eventDispatchOption.getEventTypeId(), record, user, null, sendMail, false);
		}
	}

	public boolean isEditable(Issue issue, User user) {
		// Only the permission is checked in this stub; Jira also refuses the edit when the issue's
		// workflow step marks the issue not editable.
		return ComponentAccessor.getPermissionManager().hasPermission(EDIT_ISSUE, issue.getProjectObject(), user);
	}

	public MutableIssue getIssue() {
		return new IssueImpl();
	}

	public MutableIssue getIssue(GenericValue issueGV) {
		IssueImpl record = store.issue(issueGV.getLong("id"));
		IssueImpl issue = record == null ? new IssueImpl() : record.copy();
		for (Map.Entry<String, Object> field : issueGV.getAllFields().entrySet()) {
			issue.row.set(field.getKey(), field.getValue());
		}
		return issue;
	}

	public IssueResult update(User user, UpdateValidationResult result) {
		if (!result.isValid()) {
			return new IssueResult(null, result.getErrorCollection());
		}
		updateIssue(user, result.getIssue(), EventDispatchOption.ISSUE_UPDATED, true);
		return new IssueResult(result.getIssue(), new SimpleErrorCollection());
	}

	// ---- sub-tasks and links ----

	public boolean isSubTasksEnabled() {
		return "true".equals(store.properties.get("jira.option.allowsubtasks"));
	}

	public void createSubTaskIssueLink(Issue parentIssue, Issue subTaskIssue, User remoteUser) {
		IssueImpl subTask = store.issue(subTaskIssue.getId());
		removeSubTaskLink(subTask.getId());
		subTask.parentId = parentIssue.getId();
		store.addLink(parentIssue.getId(), subTask.getId(), subTaskLinkTypeId());
	}

	private Long subTaskLinkTypeId() {
		return getIssueLinkTypesByName("jira_subtask_link").iterator().next().getId();
	}

	private void removeSubTaskLink(Long subTaskId) {
		for (IssueLink link : getInwardLinks(subTaskId)) {
			if (link.getIssueLinkType().getId().equals(subTaskLinkTypeId())) {
				store.links.remove(link);
			}
		}
	}

	public void createIssueLink(Long sourceId, Long destinationId, Long issueLinkTypeId, Long sequence, User remoteUser) {
		// The sequence and user are ignored in this stub, and no change history is written; Jira
		// keeps the sequence to order the issue's links and records the new link in the history of
		// both issues.
		if (store.issue(sourceId) == null || store.issue(destinationId) == null || getIssueLinkType(issueLinkTypeId) == null) {
			throw new IllegalArgumentException("No issue or link type for " + sourceId + ", " + destinationId + ", "
					+ issueLinkTypeId);
		}
		if (getIssueLink(sourceId, destinationId, issueLinkTypeId) == null) {
			store.addLink(sourceId, destinationId, issueLinkTypeId);
		}
	}

	public void removeIssueLink(IssueLink issueLink, User remoteUser) {
		// Only the link is removed in this stub; Jira also records the removal in the history of
		// both issues.
		store.links.remove(issueLink);
	}

	public IssueLink getIssueLink(Long sourceId, Long destinationId, Long issueLinkTypeId) {
		for (LinkImpl link : store.links) {
			if (link.getSourceId().equals(sourceId) && link.getDestinationId().equals(destinationId)
					&& link.typeId.equals(issueLinkTypeId)) {
				return link;
			}
		}
		return null;
	}

	public List<IssueLink> getInwardLinks(Long issueId) {
		List<IssueLink> result = new ArrayList<IssueLink>();
		for (LinkImpl link : store.links) {
			if (link.getDestinationId().equals(issueId)) {
				result.add(link);
			}
		}
		return result;
	}

	public List<IssueLink> getOutwardLinks(Long issueId) {
		List<IssueLink> result = new ArrayList<IssueLink>();
		for (LinkImpl link : store.links) {
			if (link.getSourceId().equals(issueId)) {
				result.add(link);
			}
		}
		return result;
	}

	public void createIssueLinkType(String name, String outward, String inward, String style) {
		long id = store.nextId();
		store.linkTypes.put(id, new LinkTypeImpl(id, name, outward, inward, style));
	}

	public IssueLinkType getIssueLinkType(Long id) {
		return id == null ? null : store.linkTypes.get(id);
	}

	/** The link types users work with: the system types (sub-task links) are left out, as in Jira. */
	public Collection<IssueLinkType> getIssueLinkTypes() {
		List<IssueLinkType> result = new ArrayList<IssueLinkType>();
		for (LinkTypeImpl type : store.linkTypes.values()) {
			if (type.style == null) {
				result.add(type);
			}
		}
		return result;
	}

	public Collection<IssueLinkType> getIssueLinkTypesByName(String name) {
		List<IssueLinkType> result = new ArrayList<IssueLinkType>();
		for (LinkTypeImpl type : store.linkTypes.values()) {
			if (type.getName().equals(name)) {
				result.add(type);
			}
		}
		return result;
	}

	// ---- worklogs ----

	public List<Worklog> getByIssue(Issue issue) {
		List<Worklog> result = new ArrayList<Worklog>();
		for (WorklogImpl worklog : store.worklogs) {
			if (worklog.issueId.equals(issue.getId())) {
				result.add(worklog);
			}
		}
		return result;
	}

	public WorklogResult validateCreate(JiraServiceContext context, WorklogInputParameters params) {
		return validate(context, (WorklogInputParametersImpl) params, null, null);
	}

	public WorklogNewEstimateResult validateCreateWithNewEstimate(JiraServiceContext context,
			WorklogNewEstimateInputParameters params) {
		WorklogInputParametersImpl p = (WorklogInputParametersImpl) params;
		long estimate = seconds(p.getNewEstimate());
		return estimate < 0 ? null : validate(context, p, estimate, null);
	}

	public WorklogAdjustmentAmountResult validateCreateWithManuallyAdjustedEstimate(JiraServiceContext context,
			WorklogAdjustmentAmountInputParameters params) {
		WorklogInputParametersImpl p = (WorklogInputParametersImpl) params;
		long amount = seconds(p.getAdjustmentAmount());
		return amount < 0 ? null : validate(context, p, null, amount);
	}

	/** Null (as Jira's invalid result) for an unknown issue, an anonymous caller or a time spent that is no duration above 0. */
	private ValidWorklog validate(JiraServiceContext context, WorklogInputParametersImpl params, Long newEstimate,
			Long adjustment) {
		long spent = seconds(params.getTimeSpent());
		if (spent <= 0 || context.getLoggedInUser() == null || params.getIssue() == null
				|| store.issue(params.getIssue().getId()) == null) {
			// An invalid worklog gives null here with no error message, whereas Jira also adds the
			// reasons to the context's error collection.
			return null;
		}
		return new ValidWorklog(params, spent, newEstimate, adjustment);
	}

	/** Jira's duration format, e.g. "1w 2d 3h 30m"; a bare number is in minutes. -1 when it is no duration. */
	long seconds(String duration) {
		if (duration == null || !duration.matches("(" + DURATION.pattern() + "\\s*)+")) {
			return -1;
		}
		double hoursPerDay = Double.parseDouble(store.properties.get("jira.timetracking.hours.per.day"));
		double daysPerWeek = Double.parseDouble(store.properties.get("jira.timetracking.days.per.week"));
		double seconds = 0;
		for (Matcher m = DURATION.matcher(duration); m.find();) {
			String unit = m.group(2);
			double hours = unit.equals("w") ? daysPerWeek * hoursPerDay : unit.equals("d") ? hoursPerDay
					: unit.equals("h") ? 1 : 1 / 60.0;
			seconds += Double.parseDouble(m.group(1)) * hours * 3600;
		}
		return Math.round(seconds);
	}

	public Worklog createAndAutoAdjustRemainingEstimate(JiraServiceContext context, WorklogResult result, boolean dispatchEvent) {
		return create(context, result, dispatchEvent, "auto");
	}

	public Worklog createAndRetainRemainingEstimate(JiraServiceContext context, WorklogResult result, boolean dispatchEvent) {
		return create(context, result, dispatchEvent, "retain");
	}

	public Worklog createWithNewRemainingEstimate(JiraServiceContext context, WorklogNewEstimateResult result,
			boolean dispatchEvent) {
		return create(context, result, dispatchEvent, "new");
	}

	public Worklog createWithManuallyAdjustedEstimate(JiraServiceContext context, WorklogAdjustmentAmountResult result,
			boolean dispatchEvent) {
		return create(context, result, dispatchEvent, "manual");
	}

	/** Logs the work, adds it to the time spent and sets the remaining estimate as the mode says (never below 0). */
	private Worklog create(JiraServiceContext context, WorklogResult result, boolean dispatchEvent, String mode) {
		if (result == null) {
			throw new IllegalArgumentException("The worklog is not valid");
		}
		ValidWorklog valid = (ValidWorklog) result;
		WorklogInputParametersImpl params = valid.params;
		User user = context.getLoggedInUser();
		IssueImpl issue = store.issue(params.getIssue().getId()).copy();
		long estimate = issue.getEstimate() == null ? 0 : issue.getEstimate().longValue();
		if (mode.equals("auto")) {
			estimate = Math.max(0, estimate - valid.spent);
		} else if (mode.equals("new")) {
			estimate = valid.newEstimate.longValue();
		} else if (mode.equals("manual")) {
			estimate = Math.max(0, estimate - valid.adjustment.longValue());
		}
		long spent = (issue.getTimeSpent() == null ? 0 : issue.getTimeSpent().longValue()) + valid.spent;
		issue.setTimeSpent(Long.valueOf(spent));
		issue.setEstimate(Long.valueOf(estimate));
		WorklogImpl worklog = new WorklogImpl(store.nextId(), issue.getId(), user.getName(), params.getComment(),
				params.getStartDate() == null ? new Date() : params.getStartDate(), valid.spent);
		store.worklogs.add(worklog);
		write(issue, user, dispatchEvent ? EventType.ISSUE_WORKLOGGED_ID : null);
		return worklog;
	}

	// ---- events ----

	public void dispatchEvent(Long eventTypeId, Issue issue, User remoteUser, GenericValue changelog, boolean sendMail,
			boolean subtasksUpdated) {
		// sendMail and subtasksUpdated are ignored in this stub, and the event reaches only the
		// listeners registered with the store; Jira carries both flags on the IssueEvent, and
		// sendMail decides whether notifications go out.
		IssueEvent event = new IssueEvent(issue, changelog, eventTypeId);
		for (AbstractIssueEventListener listener : new ArrayList<AbstractIssueEventListener>(store.listeners)) {
			listener.workflowEvent(event);
		}
	}

	private static class ValidWorklog implements WorklogNewEstimateResult, WorklogAdjustmentAmountResult {
		final WorklogInputParametersImpl params;
		final long spent;
		final Long newEstimate;
		final Long adjustment;

		ValidWorklog(WorklogInputParametersImpl params, long spent, Long newEstimate, Long adjustment) {
			this.params = params;
			this.spent = spent;
			this.newEstimate = newEstimate;
			this.adjustment = adjustment;
		}
	}

	public static class WorklogImpl implements Worklog {
		private final Long id;
		final Long issueId;
		private final String author;
		private final String comment;
		private final Date startDate;
		private final Long timeSpent;

		WorklogImpl(Long id, Long issueId, String author, String comment, Date startDate, long timeSpent) {
			this.id = id;
			this.issueId = issueId;
			this.author = author;
			this.comment = comment;
			this.startDate = startDate;
			this.timeSpent = Long.valueOf(timeSpent);
		}

		public Date getStartDate() {
			return startDate;
		}

		public Long getTimeSpent() {
			return timeSpent;
		}

		public String toString() {
			return author + " " + timeSpent + "s " + comment;
		}
	}

	public static class LinkTypeImpl implements IssueLinkType {
		private final Long id;
		private final String name;
		private final String outward;
		private final String inward;
		final String style;

		LinkTypeImpl(Long id, String name, String outward, String inward, String style) {
			this.id = id;
			this.name = name;
			this.outward = outward;
			this.inward = inward;
			this.style = style;
		}

		public Long getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getOutward() {
			return outward;
		}

		public String getInward() {
			return inward;
		}

		public String toString() {
			return name + " (" + outward + " / " + inward + ")";
		}
	}

	public static class LinkImpl implements IssueLink {
		private final Long id;
		private final Long sourceId;
		private final Long destinationId;
		final Long typeId;

		LinkImpl(Long id, Long sourceId, Long destinationId, Long typeId) {
			this.id = id;
			this.sourceId = sourceId;
			this.destinationId = destinationId;
			this.typeId = typeId;
		}

		public Long getSourceId() {
			return sourceId;
		}

		public Long getDestinationId() {
			return destinationId;
		}

		public Issue getSourceObject() {
			return Store.get().component(IssueManager.class).getIssueObject(sourceId);
		}

		public Issue getDestinationObject() {
			return Store.get().component(IssueManager.class).getIssueObject(destinationId);
		}

		public IssueLinkType getIssueLinkType() {
			return Store.get().linkTypes.get(typeId);
		}

		public String toString() {
			return sourceId + " -" + getIssueLinkType().getName() + "-> " + destinationId;
		}
	}
}
