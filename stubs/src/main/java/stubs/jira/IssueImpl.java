// The stand-in's issue: Jira's IssueImpl, an "Issue" row plus components, versions, labels, values and parent.
package stubs.jira;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ofbiz.core.entity.GenericValue;

/**
 * The store keeps one IssueImpl per issue; the managers hand out copies, which reach the store
 * again only through the writes (IssueManager, IssueService, the row's store(), custom field
 * values, worklogs, workflow transitions).
 */
public class IssueImpl implements MutableIssue {
	final GenericValue row;
	final List<Long> componentIds;
	final List<Long> versionIds;
	Set<Label> labels;
	final Map<Long, Object> values;
	Long parentId;
	/** Whether setParentId was called on this copy: only then does a write move the issue to another parent. */
	boolean parentSet;
	private final Map<String, ModifiedValue> modified = new LinkedHashMap<String, ModifiedValue>();

	public IssueImpl() {
		this(new GenericValue("Issue", new HashMap<String, Object>()), new ArrayList<Long>(), new ArrayList<Long>(),
				new LinkedHashSet<Label>(), new HashMap<Long, Object>(), null);
	}

	private IssueImpl(GenericValue row, List<Long> componentIds, List<Long> versionIds, Set<Label> labels,
			Map<Long, Object> values, Long parentId) {
		this.row = row;
		this.componentIds = componentIds;
		this.versionIds = versionIds;
		this.labels = labels;
		this.values = values;
		this.parentId = parentId;
	}

	IssueImpl copy() {
		return new IssueImpl(new GenericValue("Issue", row.getAllFields()), new ArrayList<Long>(componentIds),
				new ArrayList<Long>(versionIds), new LinkedHashSet<Label>(labels), new HashMap<Long, Object>(values),
				parentId);
	}

	private void set(String field, Object value) {
		modified.put(field, new ModifiedValue(row.get(field), value));
		row.set(field, value);
	}

	private Timestamp timestamp(String field) {
		Timestamp value = (Timestamp) row.get(field);
		return value == null ? null : new Timestamp(value.getTime());
	}

	public Long getId() {
		return row.getLong("id");
	}

	public String getKey() {
		return row.getString("key");
	}

	public GenericValue getGenericValue() {
		return row;
	}

	public Long getLong(String name) {
		return row.getLong(name);
	}

	public Project getProjectObject() {
		return Store.get().projects.get(row.getLong("project"));
	}

	public IssueType getIssueTypeObject() {
		return Store.get().issueTypes.get(row.getString("type"));
	}

	public String getSummary() {
		return row.getString("summary");
	}

	public String getDescription() {
		return row.getString("description");
	}

	public String getEnvironment() {
		return row.getString("environment");
	}

	public User getAssignee() {
		return user(getAssigneeId());
	}

	private static User user(String key) {
		ApplicationUser user = Store.get().component(UserUtil.class).getUserByKey(key);
		return user == null ? null : user.getDirectoryUser();
	}

	public String getAssigneeId() {
		return row.getString("assignee");
	}

	public User getReporter() {
		return user(getReporterId());
	}

	public String getReporterId() {
		return row.getString("reporter");
	}

	public Priority getPriorityObject() {
		return Store.get().priorities.get(row.getString("priority"));
	}

	public Status getStatusObject() {
		return Store.get().statuses.get(row.getString("status"));
	}

	public String getResolutionId() {
		return row.getString("resolution");
	}

	public Timestamp getResolutionDate() {
		return timestamp("resolutiondate");
	}

	public Timestamp getCreated() {
		return timestamp("created");
	}

	public Timestamp getUpdated() {
		return timestamp("updated");
	}

	public Timestamp getDueDate() {
		return timestamp("duedate");
	}

	public Long getOriginalEstimate() {
		return row.getLong("timeoriginalestimate");
	}

	public Long getEstimate() {
		return row.getLong("timeestimate");
	}

	public Long getTimeSpent() {
		return row.getLong("timespent");
	}

	public Collection<ProjectComponent> getComponentObjects() {
		List<ProjectComponent> result = new ArrayList<ProjectComponent>();
		for (Long id : componentIds) {
			result.add(Store.get().components.get(id));
		}
		return result;
	}

	public Collection<GenericValue> getComponents() {
		List<GenericValue> result = new ArrayList<GenericValue>();
		for (ProjectComponent component : getComponentObjects()) {
			result.add(component.getGenericValue());
		}
		return result;
	}

	public Collection<Version> getFixVersions() {
		List<Version> result = new ArrayList<Version>();
		for (Long id : versionIds) {
			result.add(Store.get().versions.get(id));
		}
		return result;
	}

	public Set<Label> getLabels() {
		return new LinkedHashSet<Label>(labels);
	}

	public Object getCustomFieldValue(CustomField customField) {
		return values.get(customField.getIdAsLong());
	}

	public Long getParentId() {
		return parentId;
	}

	public Issue getParentObject() {
		IssueImpl parent = Store.get().issue(parentId);
		return parent == null ? null : parent.copy();
	}

	public Collection<Issue> getSubTaskObjects() {
		List<Issue> result = new ArrayList<Issue>();
		for (IssueImpl issue : Store.get().issues.values()) {
			if (issue.parentId != null && issue.parentId.equals(getId())) {
				result.add(issue.copy());
			}
		}
		return result;
	}

	public Map<String, ModifiedValue> getModifiedFields() {
		return modified;
	}

	public void setProjectId(Long projectId) {
		set("project", projectId);
	}

	public void setIssueTypeId(String issueTypeId) {
		set("type", issueTypeId);
	}

	public void setKey(String key) {
		set("key", key);
	}

	public void setSummary(String summary) {
		set("summary", summary);
	}

	public void setDescription(String description) {
		set("description", description);
	}

	public void setEnvironment(String environment) {
		set("environment", environment);
	}

	public void setAssignee(User assignee) {
		setAssigneeId(assignee == null ? null : Store.get().user(assignee.getName()).getKey());
	}

	public void setAssigneeId(String assigneeId) {
		set("assignee", assigneeId);
	}

	public void setReporter(User reporter) {
		setReporterId(reporter == null ? null : Store.get().user(reporter.getName()).getKey());
	}

	public void setReporterId(String reporterId) {
		set("reporter", reporterId);
	}

	public void setPriorityId(String priorityId) {
		set("priority", priorityId);
	}

	public void setStatus(GenericValue status) {
		setStatusId(status == null ? null : status.getString("id"));
	}

	public void setStatusId(String statusId) {
		set("status", statusId);
	}

	/** The resolution and its date go together, as in Jira. */
	public void setResolutionId(String resolutionId) {
		set("resolution", resolutionId);
		set("resolutiondate", resolutionId == null ? null : new Timestamp(System.currentTimeMillis()));
	}

	public void setCreated(Timestamp created) {
		set("created", created);
	}

	public void setUpdated(Timestamp updated) {
		set("updated", updated);
	}

	public void setDueDate(Timestamp dueDate) {
		set("duedate", dueDate);
	}

	public void setOriginalEstimate(Long estimate) {
		set("timeoriginalestimate", estimate);
	}

	public void setEstimate(Long estimate) {
		set("timeestimate", estimate);
	}

	public void setTimeSpent(Long timeSpent) {
		set("timespent", timeSpent);
	}

	public void setComponentObjects(Collection<ProjectComponent> components) {
		modified.put("components", new ModifiedValue(getComponentObjects(), components));
		componentIds.clear();
		for (ProjectComponent component : components) {
			componentIds.add(component.getId());
		}
	}

	public void setComponents(Collection<GenericValue> components) {
		modified.put("components", new ModifiedValue(getComponents(), components));
		componentIds.clear();
		for (GenericValue component : components) {
			componentIds.add(component.getLong("id"));
		}
	}

	public void setFixVersions(Collection<Version> fixVersions) {
		modified.put("fixVersions", new ModifiedValue(getFixVersions(), fixVersions));
		versionIds.clear();
		for (Version version : fixVersions) {
			versionIds.add(version.getId());
		}
	}

	public void setLabels(Set<Label> labels) {
		modified.put("labels", new ModifiedValue(this.labels, labels));
		this.labels = new LinkedHashSet<Label>(labels);
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
		parentSet = true;
	}

	public void setCustomFieldValue(CustomField customField, Object value) {
		modified.put(customField.getId(), new ModifiedValue(getCustomFieldValue(customField), value));
		if (value == null) {
			values.remove(customField.getIdAsLong());
		} else {
			values.put(customField.getIdAsLong(), value);
		}
	}

	public boolean equals(Object o) {
		return o instanceof IssueImpl && getId() != null && getId().equals(((IssueImpl) o).getId());
	}

	public int hashCode() {
		return getId() == null ? 0 : getId().hashCode();
	}

	public String toString() {
		return getKey();
	}
}
