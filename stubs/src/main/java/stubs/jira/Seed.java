// Seeds the stand-in's store from a JSON document (the example host's data file).
package stubs.jira;

import com.atlassian.greenhopper.api.rank.RankService;
import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.project.version.Version;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 * The JSON document, every part optional (the ids of new types, fields, projects, versions,
 * components and issues are given by the store; a fresh store already holds Jira's standard
 * issue types 1-5, statuses 1, 3-6, priorities 1-5 and resolutions 1-5):
 *
 * <pre>
 * {
 *   "properties":  { "jira.baseurl": "http://127.0.0.1:8080", "jira.version": "6.4.14", ... },
 *   "serverId":    "BX4Q-...",
 *   "jiraLicense": { "organisation": "Example Ltd", "description": "...", "commercial": true,
 *                    "maximumNumberOfUsers": 50, ... }      (one entry per LicenseDetails getter)
 *   "features":    [ "com.atlassian.jira.projects.ProjectCentricNavigation" ],
 *   "users":       [ { "name": "admin", "displayName": "Ada Admin", "email": "ada@example.com",
 *                      "admin": true, "groups": [ "jira-users" ],
 *                      "preferences": { "jira.user.locale": "en_US" } } ],
 *   "issueTypes":  [ { "id": "6", "name": "Epic", "subTask": false } ],
 *   "statuses":    [ { "id": "10000", "name": "Review" } ],
 *   "priorities":  [ { "id": "6", "name": "Urgent" } ],
 *   "resolutions": [ { "id": "6", "name": "Done" } ],
 *   "customFields": [ { "name": "Start", "type": "com.atlassian.jira.plugin.system.customfieldtypes:datetime" } ],
 *   "linkTypes":   [ { "name": "Blocks", "outward": "blocks", "inward": "is blocked by" } ],
 *   "agile":       { "version": "6.7.12", "projects": [ "DEMO" ],
 *                    "sprints": [ { "name": "Sprint 1", "state": "CLOSED", "startDate": "2024-01-08",
 *                                   "endDate": "2024-01-19", "completeDate": "2024-01-19" } ] },
 *   "projects":    [ { "key": "DEMO", "name": "Demo", "lead": "admin",
 *                      "avatar": { "id": 10011, "fileName": "cloud.png" },
 *                      "versions": [ { "name": "1.0", "description": "", "startDate": "2024-01-08",
 *                                      "releaseDate": "2024-03-29", "released": false, "archived": false } ],
 *                      "components": [ { "name": "Backend", "description": "", "lead": "admin" } ],
 *                      "issues": [ { "key": "DEMO-1", "type": "3", "summary": "Plan", "description": "",
 *                                    "status": "3", "priority": "3", "resolution": "1",
 *                                    "assignee": "admin", "reporter": "admin",
 *                                    "created": "2024-01-08", "dueDate": "2024-02-02 17:00:00",
 *                                    "originalEstimate": 28800, "estimate": 14400, "timeSpent": 14400,
 *                                    "fixVersions": [ "1.0" ], "components": [ "Backend" ], "labels": [ "ui" ],
 *                                    "parent": "DEMO-0", "values": { "Start": "2024-01-08" },
 *                                    "worklogs": [ { "author": "admin", "startDate": "2024-01-09",
 *                                                    "timeSpent": 14400, "comment": "" } ] } ] } ],
 *   "links":       [ { "from": "DEMO-1", "to": "DEMO-2", "type": "Blocks" } ],
 *   "filters":     [ { "name": "Open work", "owner": "admin", "jql": "project = DEMO AND resolution is EMPTY",
 *                      "shares": [ "group:jira-users" ] } ]
 * }
 * </pre>
 *
 * Dates are yyyy-MM-dd or yyyy-MM-dd HH:mm:ss; estimates and times in seconds. A parent must come
 * before its sub-tasks. Custom field values are given by field name, as the field's form strings
 * (a list for several values). With "agile" the agile add-on is installed and enabled, granted on
 * the listed projects, with the given sprints (state FUTURE, ACTIVE or CLOSED) and its "Rank" field
 * (values "000001", "000002" ... order the issues); a custom field of type
 * "com.pyxis.greenhopper.jira:gh-sprint" takes sprint names as values.
 */
public final class Seed {
	private Seed() {
	}

	public static void load(String json) {
		Store store = Store.get();
		JSONObject data = JSONObject.fromObject(json);
		JSONObject properties = object(data, "properties");
		for (Iterator<?> it = properties.keys(); it.hasNext();) {
			String key = (String) it.next();
			store.setProperty(key, properties.getString(key));
		}
		store.setServerId(string(data, "serverId"));
		JSONObject license = object(data, "jiraLicense");
		for (Iterator<?> it = license.keys(); it.hasNext();) {
			String key = (String) it.next();
			store.setJiraLicense(key, license.get(key));
		}
		for (Object feature : array(data, "features")) {
			store.enableFeature((String) feature);
		}
		for (JSONObject user : objects(data, "users")) {
			String name = user.getString("name");
			List<String> groups = strings(user, "groups");
			if (user.optBoolean("admin")) {
				groups.add(Store.ADMIN_GROUP);
			}
			store.addUser(name, string(user, "displayName"), string(user, "email"), groups.toArray(new String[0]));
			JSONObject prefs = object(user, "preferences");
			for (Iterator<?> it = prefs.keys(); it.hasNext();) {
				String key = (String) it.next();
				store.setPreference(name, key, prefs.getString(key));
			}
		}
		for (JSONObject type : objects(data, "issueTypes")) {
			store.addIssueType(type.getString("id"), type.getString("name"), type.optBoolean("subTask"));
		}
		for (JSONObject status : objects(data, "statuses")) {
			store.addStatus(status.getString("id"), status.getString("name"));
		}
		for (JSONObject priority : objects(data, "priorities")) {
			store.addPriority(priority.getString("id"), priority.getString("name"));
		}
		for (JSONObject resolution : objects(data, "resolutions")) {
			store.addResolution(resolution.getString("id"), resolution.getString("name"));
		}
		for (JSONObject field : objects(data, "customFields")) {
			if (Fields.type(field.getString("type")) == null) {
				throw new IllegalArgumentException("Unknown custom field type " + field.getString("type"));
			}
			store.addCustomField(field.getString("name"), field.getString("type"));
		}
		for (JSONObject type : objects(data, "linkTypes")) {
			store.addLinkType(type.getString("name"), type.getString("outward"), type.getString("inward"));
		}
		JSONObject agile = data.optJSONObject("agile");
		if (agile != null) {
			store.addPlugin("com.pyxis.greenhopper.jira", string(agile, "version"), Seed.class.getClassLoader(), false);
			store.addCustomField("Rank", RankService.RANK_TYPE);
			for (JSONObject sprint : objects(agile, "sprints")) {
				store.addSprint(sprint.getString("name"), Sprint.State.valueOf(sprint.getString("state")),
						date(sprint, "startDate"), date(sprint, "endDate"), date(sprint, "completeDate"));
			}
		}
		for (JSONObject project : objects(data, "projects")) {
			loadProject(store, project);
		}
		for (String key : strings(object(data, "agile"), "projects")) {
			store.addAgileProject(ComponentAccessor.getProjectManager().getProjectObjByKey(key).getId());
		}
		for (JSONObject link : objects(data, "links")) {
			store.addLink(issue(link.getString("from")).getId(), issue(link.getString("to")).getId(),
					ComponentAccessor.getComponent(IssueLinkTypeManager.class).getIssueLinkTypesByName(link.getString("type")).iterator().next().getId());
		}
		for (JSONObject filter : objects(data, "filters")) {
			store.addFilter(filter.getString("name"), filter.getString("owner"), filter.getString("jql"),
					strings(filter, "shares").toArray(new String[0]));
		}
	}

	private static void loadProject(Store store, JSONObject data) {
		JSONObject avatar = object(data, "avatar");
		Projects.ProjectImpl project = store.addProject(data.getString("key"), data.getString("name"),
				string(data, "lead"), avatar.has("id") ? Long.valueOf(avatar.getLong("id")) : null,
				string(avatar, "fileName"));
		for (JSONObject version : objects(data, "versions")) {
			store.addVersion(project.getId(), version.getString("name"), string(version, "description"),
					date(version, "startDate"), date(version, "releaseDate"), version.optBoolean("released"),
					version.optBoolean("archived"));
		}
		for (JSONObject component : objects(data, "components")) {
			store.addComponent(project.getId(), component.getString("name"), string(component, "description"),
					string(component, "lead"));
		}
		for (JSONObject data2 : objects(data, "issues")) {
			IssueImpl issue = new IssueImpl();
			issue.setProjectId(project.getId());
			issue.setKey(string(data2, "key"));
			issue.setIssueTypeId(data2.getString("type"));
			issue.setSummary(data2.getString("summary"));
			issue.setDescription(string(data2, "description"));
			issue.setStatusId(string(data2, "status"));
			issue.setPriorityId(string(data2, "priority"));
			issue.setAssigneeId(key(string(data2, "assignee")));
			issue.setReporterId(key(string(data2, "reporter")));
			issue.setCreated(date(data2, "created"));
			issue.setDueDate(date(data2, "dueDate"));
			issue.setOriginalEstimate(seconds(data2, "originalEstimate"));
			issue.setEstimate(seconds(data2, "estimate"));
			issue.setTimeSpent(seconds(data2, "timeSpent"));
			if (string(data2, "resolution") != null) {
				issue.setResolutionId(string(data2, "resolution"));
			}
			List<Version> versions = new ArrayList<Version>();
			for (String name : strings(data2, "fixVersions")) {
				versions.add(named(project.getVersions(), name));
			}
			issue.setFixVersions(versions);
			List<ProjectComponent> components = new ArrayList<ProjectComponent>();
			for (String name : strings(data2, "components")) {
				components.add(named(project.getProjectComponents(), name));
			}
			issue.setComponentObjects(components);
			for (String label : strings(data2, "labels")) {
				issue.labels.add(new Label(null, null, label));
			}
			if (string(data2, "parent") != null) {
				issue.setParentId(issue(string(data2, "parent")).getId());
			}
			JSONObject values = object(data2, "values");
			for (Iterator<?> it = values.keys(); it.hasNext();) {
				String name = (String) it.next();
				Fields.CustomFieldImpl field = (Fields.CustomFieldImpl) Jql.customField(name);
				Object value = values.get(name);
				List<String> strings = new ArrayList<String>();
				for (Object one : value instanceof JSONArray ? (JSONArray) value : Collections.singleton(value)) {
					strings.add(one.toString());
				}
				issue.setCustomFieldValue(field, ((FieldType) field.getCustomFieldType()).valueOf(strings.toArray(new String[0])));
			}
			IssueImpl stored = store.addIssue(issue);
			for (JSONObject worklog : objects(data2, "worklogs")) {
				store.addWorklog(stored.getId(), worklog.getString("author"), string(worklog, "comment"),
						date(worklog, "startDate"), worklog.getLong("timeSpent"));
			}
		}
	}

	private static <T> T named(Collection<T> items, String name) {
		for (T item : items) {
			if (item.toString().equals(name)) {
				return item;
			}
		}
		throw new IllegalArgumentException("Nothing named " + name + " in " + items);
	}

	private static IssueImpl issue(String key) {
		IssueImpl issue = (IssueImpl) ComponentAccessor.getIssueManager().getIssueObject(key);
		if (issue == null) {
			throw new IllegalArgumentException("No issue " + key + " (yet)");
		}
		return issue;
	}

	private static String key(String userName) {
		if (userName == null) {
			return null;
		}
		Users.UserImpl user = Store.get().user(userName);
		if (user == null) {
			throw new IllegalArgumentException("No user " + userName);
		}
		return user.getKey();
	}

	private static String string(JSONObject o, String key) {
		Object value = o.opt(key);
		return value == null || value instanceof JSONNull ? null : value.toString();
	}

	private static Long seconds(JSONObject o, String key) {
		return string(o, key) == null ? null : Long.valueOf(o.getLong(key));
	}

	private static Timestamp date(JSONObject o, String key) {
		String value = string(o, key);
		return value == null ? null : value.length() == 10 ? Timestamp.valueOf(value + " 00:00:00") : Timestamp.valueOf(value);
	}

	private static JSONObject object(JSONObject o, String key) {
		JSONObject value = o.optJSONObject(key);
		return value == null ? new JSONObject() : value;
	}

	private static JSONArray array(JSONObject o, String key) {
		JSONArray value = o.optJSONArray(key);
		return value == null ? new JSONArray() : value;
	}

	private static List<JSONObject> objects(JSONObject o, String key) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (Object item : array(o, key)) {
			result.add((JSONObject) item);
		}
		return result;
	}

	private static List<String> strings(JSONObject o, String key) {
		List<String> result = new ArrayList<String>();
		for (Object item : array(o, key)) {
			result.add(item.toString());
		}
		return result;
	}
}
