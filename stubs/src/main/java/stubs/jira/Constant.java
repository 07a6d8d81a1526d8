// The stand-in's issue types, statuses, priorities and resolutions: Jira's constants, one class for the four kinds.
package stubs.jira;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;

import java.util.HashMap;
import java.util.Map;

import org.ofbiz.core.entity.GenericValue;

public class Constant implements IssueType, Status, Priority, Resolution {
	private final String entityName;
	private final String id;
	private final String name;
	private final String iconUrl;
	private final boolean subTask;

	Constant(String entityName, String id, String name, String iconUrl, boolean subTask) {
		this.entityName = entityName;
		this.id = id;
		this.name = name;
		this.iconUrl = iconUrl;
		this.subTask = subTask;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Untranslated here; Jira translates for the user's locale.
	 */
	public String getNameTranslation() {
		return name;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public boolean isSubTask() {
		return subTask;
	}

	/**
	 * New row of id and name only; Jira gives its stored row.
	 */
	public GenericValue getGenericValue() {
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("id", id);
		fields.put("name", name);
		return new GenericValue(entityName, fields);
	}
}
