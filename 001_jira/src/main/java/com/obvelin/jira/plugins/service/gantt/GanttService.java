/*
 * Static entry points that take ids and JSON from the Gantt client, turn them into issue, version,
 * component or chart-setting changes, and mostly answer with freshly built task JSON. Most write
 * methods follow one path: resolve the client id with TaskUtils.resolveText, load the issue by
 * numeric id, clear its related caches, delegate the change to GanttIssueActions, DataStoreFacade
 * or the session field helper, then call toIssuesJson, which rebuilds a TaskRegistry through the
 * GanttDataBuilder and exports it. Methods that receive a raw JSON string find their module
 * through getModuleContext using the request's "moduleId". Client creation ids are mapped to the
 * ids of newly created issues and stored in the module settings, where removeTasks later reads
 * them back. The class keeps no state of its own; shared state lives in module settings, the
 * configuration state manager and the issue caches.
 */
package com.obvelin.jira.plugins.service.gantt;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.obvelin.jira.core.AcceptAllFilter;
import com.obvelin.jira.core.DataStoreFacade;
import com.obvelin.jira.core.DateUtils;
import com.obvelin.jira.core.DependencySchedule;
import com.obvelin.jira.core.GanttIssueActions;
import com.obvelin.jira.core.GanttJson;
import com.obvelin.jira.core.IssueLinkUtil;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.core.RelatedIssueCache;
import com.obvelin.jira.core.GanttFieldSupport.GanttIssueFields;
import com.obvelin.jira.core.SystemConfigBuilder;
import com.obvelin.jira.core.TaskJsonExporter;
import com.obvelin.jira.core.TaskScheduler;
import com.obvelin.jira.core.TaskUtils;
import com.obvelin.jira.core.VersionUtils;
import com.obvelin.jira.data.Allocation;
import com.obvelin.jira.data.Component;
import com.obvelin.jira.data.Issue2;
import com.obvelin.jira.data.Project2;
import com.obvelin.jira.data.ScheduleItem;
import com.obvelin.jira.data.Task2;
import com.obvelin.jira.model.JiraTask;
import com.obvelin.jira.model.ScheduleMode;
import com.obvelin.jira.model.TaskRegistry;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.plugins.GanttDataBuilder;
import com.obvelin.jira.plugins.TimeTrackingSettings;
import com.obvelin.jira.plugins.GanttSettings;
import com.obvelin.jira.plugins.PluginConstants;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.TaskEncoder;
import com.obvelin.jira.portfoliotracking.PortfolioTrackingLoader;
import com.obvelin.jira.resourcetracking.ResourceTrackingLoader;
import com.obvelin.jira.gantt.GanttStateManager;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

/**
 * Holds only static methods and no fields, so every call works on state reached through
 * ModuleBase, ServiceRegistry and the helper classes.
 */
public class GanttService {
	/**
	 * Builds task JSON for the given ids. It returns "[]" only when no ids are passed at all; if
	 * every id is skipped, the registry is still built from an empty list. A non-numeric,
	 * non-version id makes Long.parseLong throw NumberFormatException.
	 */
	public static String toIssuesJson(GanttDataBuilder gantt,
			ModuleBase moduleContext, String... issueIds) {
		List<ScheduleItem> issues = new ArrayList<ScheduleItem>();

		// Varargs can be empty, for example when a caller's id list ends up empty.
		if (issueIds.length == 0)
			return "[]";

		for (String issueId : issueIds) {
			// Empty strings and ids that VersionUtils recognises as versions are not looked up as
			// issues.
			if (issueId.length() == 0
					|| VersionUtils.isVersionId(issueId))
				continue;
			long id = Long.parseLong(issueId);
			ScheduleItem issue = JiraHelper2.getIssueById(id);
			// Ids with no matching issue are dropped silently rather than failing the whole
			// response.
			if (issue == null)
				continue;
			issues.add(issue);
		}

		TaskRegistry registry = gantt.getBuilder().buildTaskList(
				moduleContext, issues);
		// Unlike the other exporters in this class, this one is built with the extra true flag.
		return new TaskJsonExporter(registry, true).toJson(moduleContext);
	}

	/**
	 * Update ranks for issues and subtasks
	 * 
	 * @param json
	 *            - JSON-serializable map with "moduleId", "location" and
	 *            "ranks", a list of maps {"issueId": , "targetId": }
	 */
	public static String applyRanks(GanttDataBuilder gantt, String json) {
		// The current user is passed to every rank call below, so ranking is recorded for the
		// caller.
		Issue2 user = JiraHelper2.getCurrentUserHolder();
		// A set keeps an issue that is both moved and used as a target from being rebuilt twice;
		// the response order does not follow the request order.
		Collection<String> ids = new HashSet<String>();
		JSONObject jsonObject = (JSONObject) JSONSerializer.toJSON(json);
		String moduleId = jsonObject.getString("moduleId");
		String location = jsonObject.getString("location");

		// Ids in the request may be client-side ids, so the module is needed before any of them
		// can be resolved.
		ModuleBase moduleContext = getModuleContext(moduleId);

		JSONArray jsons = jsonObject.getJSONArray("ranks");
		for (int i = 0; i < jsons.size(); i++) {
			JSONObject data = (JSONObject) jsons.get(i);

			// Each id is resolved before parsing. The looked-up origin is used as returned, with
			// no null check.
			String issueId = TaskUtils.resolveText(moduleContext,
					data.getString("issueId"));

			ScheduleItem origin = JiraHelper2.getIssueById(Long
					.parseLong(issueId));
			ids.add(issueId);
			String targetId = data.getString("targetId");

			// An empty targetId means "no neighbour", and the issue is ranked last.
			if (targetId.equals("")) {
				DataStoreFacade.rankLast(user, origin);
			} else {
				targetId = TaskUtils.resolveText(moduleContext, targetId);

				ScheduleItem target = JiraHelper2.getIssueById(Long
						.parseLong(targetId));
				ids.add(targetId);
				// The single request-level location applies to every entry; any value other than
				// "before" is treated as after.
				if (location.equals("before")) {
					DataStoreFacade.rankBefore(user, origin, target);
				} else { // after
					DataStoreFacade.rankAfter(user, origin, target);
				}
			}
		}

		// Returns JSON for every origin and target touched, so the client can refresh all
		// re-ranked rows.
		return toIssuesJson(gantt, moduleContext,
				ids.toArray(new String[ids.size()]));
	}

	/**
	 * Resolves the task id, clears its caches, then hands start, end and duration together to
	 * GanttIssueActions.updateIssueSchedule. The response covers only that one task.
	 */
	public static String updateTaskSchedule(GanttDataBuilder gantt,
			ModuleBase moduleContext, final String taskId, final String start,
			final String end, final String duration, String startNoWorkingId) {

		// A new scheduler is created per call from the module context.
		TaskScheduler projectScheduler = new TaskScheduler(moduleContext);

		final String id = TaskUtils.resolveText(moduleContext, taskId);

		ScheduleItem issue = JiraHelper2.getIssueById(Long.parseLong(id));

		// Caches are cleared before the update; the JSON built afterwards reads the issue again
		// through toIssuesJson.
		RelatedIssueCache.clearIssueCaches(issue);
		GanttIssueActions.updateIssueSchedule(projectScheduler, id, start, end,
				duration);
		return toIssuesJson(gantt, moduleContext, id);
	}

	/**
	 * Switches a task between scheduling modes. Auto clears the issue's dates. Fixed writes the
	 * start date and then the end date. A blank or null mode behaves like Fixed. Any other
	 * ScheduleMode constant throws RuntimeException, and a name that is not an enum constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	public static String updateScheduledTask(GanttDataBuilder gantt,
			ModuleBase module, String taskId, String start, String end,
			String scheduled) {
		TaskScheduler projectScheduler = new TaskScheduler(module);

		final String id = TaskUtils.resolveText(module, taskId);

		ScheduleItem issue = JiraHelper2.getIssueById(Long.parseLong(id));

		RelatedIssueCache.clearIssueCaches(issue);

		if (scheduled != null && scheduled.trim().length() > 0) {
			// valueOf is case-sensitive and needs the exact constant name, for example "Auto".
			ScheduleMode type = ScheduleMode.valueOf(scheduled);
			if (type == ScheduleMode.Auto) {
				GanttIssueActions.clearIssueDates(module, id);
			} else if (type == ScheduleMode.Fixed) {
				GanttIssueActions.updateIssueStartDate(projectScheduler,
						id, start);
				GanttIssueActions.updateIssueEndDate(projectScheduler,
						id, end);
			} else {
				// Reached only for enum constants other than Auto and Fixed.
				throw new RuntimeException(
						"Unknown value of type ScheduledIssueType:" + scheduled);
			}
		} else {
			GanttIssueActions
					.updateIssueStartDate(projectScheduler, id, start);
			GanttIssueActions.updateIssueEndDate(projectScheduler, id, end);
		}

		return toIssuesJson(gantt, module, id);
	}

	/**
	 * Serialises every project returned by JiraHelper2 through GanttJson.toProjectMap for this
	 * module.
	 */
	public static String getProjectsJson(GanttDataBuilder gantt,
			ModuleBase moduleContext) {
		return GanttJson.toProjectMap(moduleContext,
				JiraHelper2.getAllProjectHolders()).toString();
	}

	/**
	 * The session field helper parses the raw value string and writes it before the caches are
	 * cleared, so the rebuilt JSON reflects the new field value.
	 */
	public static String updateIssueField(GanttDataBuilder gantt,
			ModuleBase moduleContext, String taskId, String value) {
		String id = TaskUtils.resolveText(moduleContext, taskId);

		GanttIssueFields sv = ServiceRegistry.getInstance()
				.getSessionHelper();
		sv.setFieldFromString(id, value);

		ScheduleItem issue = JiraHelper2.getIssueById(Long.parseLong(id));

		RelatedIssueCache.clearIssueCaches(issue);

		return toIssuesJson(gantt, moduleContext, id);
	}

	/**
	 * Deletes each issue, with its tree, named in a semicolon-separated list. Example: "12;5T;"
	 * splits to "12" and "5T", because String.split drops trailing empty strings. Always returns
	 * an empty string.
	 */
	public static String removeTasks(GanttDataBuilder facade,
			ModuleBase moduleContext, String tasks) {

		for (String taskId : tasks.split(";")) {
			if (taskId.length() == 0)
				continue;
			// An id ending in "T" is a client creation id. It is replaced by the issue id stored
			// for it in the module settings, and addCreationFilter is then called with the
			// original creation id.
			if (taskId.endsWith("T")) {
				String tmpId = taskId;
				GanttSettings moduleSettings = moduleContext.getSettings();
				taskId = moduleSettings.getCreation(tmpId);
				moduleSettings.addCreationFilter(tmpId);
			}
			// A creation id with no stored mapping yields an empty string and is skipped here
			// rather than reaching Long.parseLong.
			if (taskId.length() == 0)
				continue;

			ScheduleItem issue = JiraHelper2.getIssueById(Long
					.parseLong(taskId));
			RelatedIssueCache.clearIssueCaches(issue);
			// The whole issue tree is deleted, not just the single issue.
			GanttIssueActions.deleteIssueTree(issue);
		}

		return "";
	}

	/**
	 * Apply a concrete value to tasks
	 * 
	 * @param tasks
	 *            ;-separated List with task ids
	 */
	public static String applyTaskValue(GanttDataBuilder facade,
			ModuleBase moduleContext, String tasks, String value) {
		// Entries are overwritten in place with resolved ids, so the same array can be passed to
		// toIssuesJson; empty entries stay empty and are skipped there.
		String[] taskList = tasks.split(";");

		for (int i = 0; i < taskList.length; i++) {
			if (taskList[i].length() == 0)
				continue;
			taskList[i] = TaskUtils.resolveText(moduleContext, taskList[i]);
			ScheduleItem issue = JiraHelper2.getIssueById(Long
					.parseLong(taskList[i]));
			RelatedIssueCache.clearIssueCaches(issue);

			// The value is applied by name through the module's data source after the caches are
			// cleared.
			moduleContext.getDataSource().setTimeTypeByName(issue, value);
		}

		return toIssuesJson(facade, moduleContext, taskList);
	}

	/**
	 * Create copies of tasks and link them to each other
	 * 
	 * @param json
	 *            - JSON-serializable map with "moduleId", "parentId",
	 *            "group", "tasks", a list of {"id": , "creationId": ,
	 *            "childrens": }, and "links", a list of {"From": , "To": ,
	 *            "Type": }
	 */
	public static String createTasks(GanttDataBuilder facade, String json) {

		// idsMap is keyed by the client task id and creationIdsMap by the client creation id; both
		// hold the id of the new copy, and both are filled for every level of the copied trees.
		Map<String, Long> idsMap = new HashMap<String, Long>();
		Map<String, Long> creationIdsMap = new HashMap<String, Long>();
		JSONObject jsonObject = (JSONObject) JSONSerializer.toJSON(json);

		JSONArray tasks = jsonObject.getJSONArray("tasks");
		JSONArray links = jsonObject.getJSONArray("links");
		JSONObject group = jsonObject.getJSONObject("group");
		String parentId = jsonObject.getString("parentId");

		ModuleBase moduleContext = getModuleContext(jsonObject
				.getString("moduleId"));
		// An empty parent resolves to "0", which copyIssue treats as "create at top level".
		parentId = TaskUtils.resolveText(moduleContext, parentId);
		if (parentId.equals("")) {
			parentId = "0";
		}

		// Each top-level entry is copied together with its children through the recursive
		// createTaskTree.
		for (int i = 0; i < tasks.size(); i++) {
			JSONObject data = (JSONObject) tasks.get(i);
			createTaskTree(facade, data, Long.parseLong(parentId), group,
					idsMap, creationIdsMap, moduleContext);
		}

		List<ScheduleItem> issues = new ArrayList<ScheduleItem>();
		// Every copy, subtasks included, is reloaded by its new id for the response.
		for (String taskId : idsMap.keySet()) {
			issues.add(JiraHelper2.getIssueById(idsMap.get(taskId)));
		}

		// Links are created only after all copies exist, because both ends are looked up in
		// idsMap.
		if (links.size() > 0) {
			createLinks(links, idsMap);
		}

		TaskRegistry r = facade.getBuilder().buildTaskList(
				moduleContext, issues);
		// Creation ids are attached to the built tasks so the client can match each new row to the
		// placeholder it created.
		assignCreationIds(r.getTasks(), creationIdsMap);

		return new TaskJsonExporter(r).toJson(moduleContext);
	}

	/**
	 * Walks the task tree depth first. For each task it scans the creation-id map for an entry
	 * whose value equals the task's issue id, and the first match wins. The cost is tasks times
	 * creation ids. A task with a null issue gets no creation id, but its children are still
	 * visited. A null list returns immediately.
	 */
	public static void assignCreationIds(List<JiraTask> tasks,
			Map<String, Long> creationIds) {
		if (tasks == null)
			return;

		Set<String> creationIdSet = creationIds.keySet();
		for (JiraTask task : tasks) {
			ScheduleItem issue = task.getIssue();
			for (String creationId : creationIdSet) {
				if (issue != null
						&& issue.getId().equals(
								creationIds.get(creationId))) {
					task.setCreationId(creationId);
					break;
				}
			}

			// Recursion covers subtasks, because buildTaskList may nest copied children under
			// their copied parents.
			List<JiraTask> subTasks = task.getChildtasks();
			if (subTasks != null && subTasks.size() > 0) {
				assignCreationIds(subTasks, creationIds);
			}
		}
	}

	/**
	 * Copies one issue under parentId, records the new id in the module settings and in both maps,
	 * then recurses into "childrens" with the new id as parent. Example: task A with child B under
	 * parent 0 gives A' at top level, then B' under A'. Missing "id", "creationId" or "childrens"
	 * keys make the JSON getters throw.
	 */
	public static void createTaskTree(GanttDataBuilder facade, JSONObject data,
			long parentId, JSONObject groupObj, Map<String, Long> ids,
			Map<String, Long> creationIds, ModuleBase moduleContext) {

		String taskId = data.getString("id");
		String creationId = data.getString("creationId");

		long id = copyIssue(facade, moduleContext,
				TaskUtils.resolveText(moduleContext, taskId), groupObj, parentId);

		// Stores the creation-id to new-id mapping in the module settings, with the flag false.
		moduleContext.getSettings().putCreationFilter(creationId, Long.toString(id),false);

		ids.put(taskId, id);
		creationIds.put(creationId, id);

		JSONArray subtasks = data.getJSONArray("childrens");
		for (int i = 0; i < subtasks.size(); i++) {
			JSONObject subData = (JSONObject) subtasks.get(i);
			// Children get a null group, so group-based overrides in copyIssue apply only to the
			// top-level copies.
			createTaskTree(facade, subData, id, null, ids, creationIds,
					moduleContext);
		}
	}

	/**
	 * Create links
	 * 
	 * @param links
	 *            JSON-serializable list of links
	 */
	public static void createLinks(JSONArray links, Map<String, Long> ids) {
		// From and To are client task ids and must be keys of the copied-id map; a missing key
		// returns null, and unboxing it to long throws NullPointerException. linkIssues receives
		// the To end first and then the From end, and Type must parse as an int.
		for (int i = 0; i < links.size(); i++) {
			JSONObject data = (JSONObject) links.get(i);
			long fromId = ids.get(data.getString("From"));
			long toId = ids.get(data.getString("To"));
			IssueLinkUtil.linkIssues(toId, fromId, Integer.parseInt(data
					.getString("Type")));
		}
	}

	/**
	 * Builds a new issue from the issue named by id (held in the variable parent) and creates it,
	 * optionally under parentId. The issue type is chosen as follows. With a parent, if both the
	 * new parent and the source are subtasks, it uses the project's default issue type; if neither
	 * is a subtask, it uses the default subtask type; otherwise, or if no default exists, it keeps
	 * the source type. Without a parent, a subtask source gets the default issue type. Example:
	 * copying a normal task under another normal task yields the default subtask type.
	 */
	public static long copyIssue(GanttDataBuilder builder,
			ModuleBase moduleContext, String id, JSONObject group, long parentId) {
		try {
			String groupBy = "";
			String groupValue = "";
			if (group != null) {
				groupBy = group.getString("groupBy");
				groupValue = group.getString("groupId");
			}
			ScheduleItem parent = JiraHelper2.getIssueById(Long
					.parseLong(id));
			// The item from getCurrentIssue is filled field by field and only persisted by
			// createIssue further down.
			ScheduleItem target = JiraHelper2.getCurrentIssue();

			target.setSummary(parent.getSummary());

			target.setProjectId(parent.getProject().getId());

			// A parentId of 0 means the copy has no parent.
			if (parentId != 0) {
				ScheduleItem parentIssue = JiraHelper2
						.getIssueById(parentId);
				ServiceRegistry.getInstance().getConfig();
				boolean updated = false;
				if (parentIssue.isSubTask()
						&& parent.isSubTask()) {
					String subairtype = JiraHelper2.getDefaultIssueTypeId(parent.getProject());
					if (subairtype != null && subairtype.length() > 0) {
						target.setIssueTypeId(subairtype);
						updated = true;
					}
				}
				if (!parentIssue.isSubTask()
						&& !parent.isSubTask()) {
					String subairtype = JiraHelper2.getDefaultSubTaskTypeId(parent.getProject());
					if (subairtype != null && subairtype.length() > 0) {
						target.setIssueTypeId(subairtype);
						updated = true;
					}
				}
				// Falls back to the source issue's type when no default type was found or the
				// subtask flags differ.
				if (!updated) {
					target.setIssueTypeId(parent
							.getIssueTypeId());
				}
				target.setParentId(parentId);
				// The new parent's caches are cleared, since it is about to gain a child.
				RelatedIssueCache.clearIssueCaches(JiraHelper2.getIssueById(parentId));
			} else {
				if (parent.isSubTask()) {
					String taskType = JiraHelper2.getDefaultIssueTypeId(parent.getProject());
					if (taskType != null && taskType.length() > 0) {
						target.setIssueTypeId(taskType);
					}
				} else {
					target.setIssueTypeId(parent
							.getIssueTypeId());
				}
			}

			Collection<Component> coList = parent.getComponents();

			// Components are copied only when the source has at least one.
			if (coList != null && !coList.isEmpty()) {
				target.setComponents(coList);
			}

			target.copyLabelsFrom(parent);

			target.setDescription(parent.getDescription());
			Issue2 parentUser = parent.getAssignee();
			if (parentUser != null) {
				target.setAssignee(parentUser);
			}
			target.setStatus(parent.getStatusId());
			((MutableIssue) target.adapt(MutableIssue.class)).setEnvironment(((Issue) parent.adapt(Issue.class)).getEnvironment());

			// Grouping values from the drop target override the copied fields. The issue type is
			// overridden only for top-level copies, and a version group id such as "V42" loses its
			// "V" and becomes 42.
			if (!groupBy.equals("")) {
				if (groupBy.equals("gantt-group-issuetypes") && parentId == 0) {
					target.setIssueTypeId(groupValue);
				}
				if (groupBy.equals("gantt-group-statuses")) {
					target.setStatus(groupValue);
				}
				if (groupBy.equals("gantt-group-assignees")) {
					target.setAssigneeId(groupValue);
				}
				if (groupBy.equals("gantt-group-versions")) {
					if (groupValue.startsWith("V"))
						groupValue = groupValue.substring(1);
					target.setFixVersionIds(new Long[] { Long.valueOf(groupValue) });
				}
				if (groupBy.equals("gantt-group-labels")) {
					target.addLabels(new String[] { groupValue });
				}
				if (groupBy.equals("gantt-group-components")) {
					// A component group assigns all of the project's components, not a single one.
					target.setComponents(parent.getProject().getComponents());
				}
			}

			target.setPriorityId(parent.getPriorityId());
			target.setDueDate(parent.getDueDate());
			target.setOriginalEstimate(parent.getOriginalEstimate());
			target.setEstimate(parent.getEstimate());

			Issue2 parentHolder = parent.getReporter();
			if (parentHolder != null) {
				target.setReporter(parentHolder);
			}

			// The issue is persisted first; the parent link and allocations below need its new id.
			ScheduleItem issue = JiraHelper2.createIssue(target);

			long issueId = issue.getId();

			// The parent relation is written again after creation through
			// IssueLinkUtil.updateParentById.
			if (parentId != 0) {
				IssueLinkUtil.updateParentById(moduleContext, parentId,
						issueId, null, true);
			}

			GanttIssueFields sessionHelper = ServiceRegistry.getInstance()
					.getSessionHelper();

			// Each allocation that holds the source issue is updated to include the copy as well.
			Collection<Allocation> tasks = DataStoreFacade
					.findAllocations(parent);
			if (tasks != null) {
				Set<ScheduleItem> resources = new HashSet<ScheduleItem>();
				resources.add(issue);
				for (Allocation task : tasks) {
					DataStoreFacade.updateAllocations(JiraHelper2
							.getCurrentUserHolder(), task, resources);
				}
			}

			// Remaining fields are copied by the session helper after creation, once the target
			// issue id exists.
			sessionHelper.copyToIssue(parent, issueId);

			return issueId;

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Creates one issue per entry of "tasks" through buildIssue, builds their task list, then tags
	 * the top-level tasks with their creation ids and stores each mapping in the module settings.
	 * Entries for which buildIssue returns null (blank project) get no mapping.
	 */
	public static String createIssues(GanttDataBuilder gantt, String json)
			throws Exception {

		JSONObject jsonObject = (JSONObject) JSONSerializer.toJSON(json);
		JSONArray tasks = jsonObject.getJSONArray("tasks");
		ModuleBase moduleContext = getModuleContext(jsonObject
				.getString("moduleId"));

		List<ScheduleItem> issues = new ArrayList<ScheduleItem>();
		Map<String, Long> creationMap = new HashMap<String, Long>();

		for (int i = 0; i < tasks.size(); i++) {
			JSONObject taskjson = (JSONObject) tasks.get(i);
			ScheduleItem issue = buildIssue(gantt, moduleContext,
					taskjson);
			if (issue != null) {
				creationMap.put(taskjson.getString("creationId"),
						issue.getId());
				issues.add(issue);
			}
		}

		TaskRegistry r = gantt.getBuilder().buildTaskList(
				moduleContext, issues);

		if (creationMap.size() > 0) {
			GanttSettings moduleSettings = moduleContext.getSettings();
			for (String creationId : creationMap.keySet()) {
				String idStr = creationMap.get(creationId).toString();
				// Only the registry's top-level tasks are searched; the match compares the task id
				// string with the new issue id as a string.
				for (JiraTask task : r.getTasks()) {
					if (idStr.equals(task.getId())) {
						task.setCreationId(creationId);
						break;
					}
				}

				// The mapping is stored even when no built task matched that id.
				moduleSettings.putCreationFilter(creationId,
						idStr,false);
			}
		}

		return new TaskJsonExporter(r).toJson(moduleContext);
	}

	/**
	 * Creates one issue from a client JSON entry. Every key read below is required, because
	 * JSONObject.getString throws when a key is absent; only "sprint" is optional. The due date
	 * goes either to the standard due date or to the configured custom end field. Dependency links
	 * and a sprint allocation are added after creation.
	 */
	public static ScheduleItem buildIssue(GanttDataBuilder gantt,
			ModuleBase moduleContext, JSONObject taskJson) throws Exception {
		String parent = taskJson.getString("parentIssueId");
		String tasklinkStr = taskJson.getString("linkType");
		String projectId = taskJson.getString("projectKey");
		String subairissuetype = taskJson.getString("issuetype");
		String summary = taskJson.getString("summary");
		String endDate = taskJson.getString("dueDate");
		String period = taskJson.getString("duration");
		String versions = taskJson.getString("fixVersions");
		String sprintKey = null;
		String labels = taskJson.getString("labels");
		String components = taskJson.getString("components");
		String priority = taskJson.getString("priority");
		String assignee = taskJson.getString("assignee");
		String reporter = taskJson.getString("reporter");
		String depIds = taskJson.getString("depIds");
		if (taskJson.containsKey("sprint")) {
			sprintKey = taskJson.getString("sprint");
		}

		// An empty parent means a top-level issue (0).
		long parentId = parent.equals("") ? 0 : Long.parseLong(parent);
		int tasklink;
		if (tasklinkStr.trim().length() > 0) {
			tasklink = Integer.parseInt(tasklinkStr);
		} else {
			// A blank link type defaults to 4. Link types 4 and 5 create no dependency links, and
			// 5 also forces a zero original estimate.
			tasklink = 4;
		}
		// The parent's caches are cleared before the blank-project check, so they are cleared even
		// when no issue is created.
		if (parentId > 0) {
			RelatedIssueCache.clearIssueCaches(JiraHelper2.getIssueById(parentId));
		}

		// A blank project key yields null and creates nothing; createIssues skips such entries.
		if (projectId.trim().length() == 0) {
			return null;
		}

		Project2 project = JiraHelper2.getProjectByKeyOrId(projectId);
		final Collection<Component> projectComponents = project.getComponents();
		ScheduleItem target = JiraHelper2.getCurrentIssue();

		target.setProjectId(project.getId());

		// An explicit issue type wins; otherwise the project's default issue type is used for
		// top-level issues and the default subtask type for children.
		if (subairissuetype.trim().length() > 0) {
			target.setIssueTypeId(subairissuetype);
		} else {
			if (parentId == 0) {
				String taskType = JiraHelper2.getDefaultIssueTypeId(project);
				if (taskType != null && taskType.length() > 0) {
					target.setIssueTypeId(taskType);
				}
			} else {
				String taskType = JiraHelper2.getDefaultSubTaskTypeId(project);
				if (taskType != null && taskType.length() > 0) {
					target.setIssueTypeId(taskType);
				}
			}
		}

		if (parentId != 0) {
			target.setParentId(parentId);
		}

		target.setSummary(summary);
		// When a custom end field is configured, the due date is written to that field further
		// down instead of the standard due date.
		String allow = ServiceRegistry.getInstance().getConfig().getCustomEnd();
		if (endDate.trim().length() > 0 && allow == null) {
			target.setDueDate(new Timestamp(Long.parseLong(endDate)));
		}

		if(tasklink == 5) {
			target.setOriginalEstimate(Long.valueOf(0));
		} else {
			if (period.trim().length() > 0) {
				// The duration text is parsed using the negated working-time flag of the target
				// and the module's enabled flag; the result sets both the original and the
				// remaining estimate.
				Long timeEstimate = DateUtils.parseDuration(
						period,
						!moduleContext.getDataSource().isWorkingTime(
								target), moduleContext.isEnabled());

				target.setOriginalEstimate(timeEstimate);
				target.setEstimate(timeEstimate);
			}
		}

		Collection<Long> fixids = new ArrayList<Long>();
		// "-1" means no versions. Entries may carry a "V" prefix; for example "V10,11" gives fix
		// versions 10 and 11.
		if (versions.trim().length() > 0 && !versions.equals("-1")) {
			String[] fixs = versions.split(",");
			for (int i = 0; i < fixs.length; i++) {
				String fix = fixs[i];
				if (fix.startsWith("V")) {
					fix = fix.substring(1);
				}
				fixids.add(Long.valueOf(fix));
			}
			target.setFixVersionIds(fixids.toArray(new Long[fixids.size()]));
		}

		// "-1" means no labels; otherwise labels are comma-separated.
		if (labels.trim().length() > 0 && !labels.equals("-1")) {
			target.addLabels(labels.split(","));
		}

		Collection<Component> componentsList = new ArrayList<Component>();

		if (components.trim().length() > 0 && !components.equals("-1")) {
			final String[] componentKeys = components.split(",");
			for (int i = 0; i < componentKeys.length; i++) {
				// A fresh iterator per key scans all project components. Ids that match no
				// component are ignored, and a non-numeric key throws NumberFormatException.
				final Iterator<Component> itr = projectComponents.iterator();
				while (itr.hasNext()) {
					final Component component = itr.next();
					if (component.getId().longValue() == Long
							.parseLong(componentKeys[i]))
						componentsList.add(component);
				}
			}
			target.setComponents(componentsList);
		}
		// A blank priority defaults to priority id "1".
		if (priority.trim().length() > 0) {
			target.setPriorityId(priority);
		} else {
			target.setPriorityId("1");
		}
		// The assignee is set only if the user lookup finds it. Otherwise the project lead is
		// used, unless unassigned issues are allowed, in which case the assignee is left unset.
		if (JiraHelper2.getUserHolder(assignee) != null) {
			target.setAssigneeId(assignee);
		} else {
			if (!TimeTrackingSettings.isUnassignedAllowed()) {
				target.setAssigneeId(project.getLeadUserName());
			}
		}

		// An unknown or blank reporter falls back to the current user.
		if (JiraHelper2.getUserHolder(reporter) != null) {
			target.setReporterId(reporter);
		} else {
			target.setReporterId(JiraHelper2.getCurrentUserKey());
		}

		// The due date is stored in the custom end field named by the configuration, with the same
		// epoch milliseconds used for the standard due date.
		if (endDate.trim().length() > 0 && allow != null) {
			Timestamp endTimestamp = new Timestamp(Long.parseLong(endDate));
			final GanttIssueFields sv = ServiceRegistry.getInstance().getSessionHelper();
			sv.setCustomFieldValue(target, allow, endTimestamp);
		}

		ScheduleItem copy = JiraHelper2.createIssue(target);

		Long targetId = copy.getId();

		// The parent relation is written again after creation, as in copyIssue.
		if (!parent.equals("")) {
			IssueLinkUtil.updateParentById(moduleContext,
					Long.valueOf(parentId), targetId, null, true);
		}

		// "".split(";") returns one empty string, so the length check always passes for a string;
		// empty entries are skipped inside the loop. Each dependency is linked with the new issue
		// first, then the dependency id and the link type.
		String[] depIdsArray = depIds.split(";");
		if (depIdsArray.length > 0 && tasklink != 4 && tasklink != 5) {
			for (String theDepId : depIdsArray) {
				if (theDepId.length() == 0)
					continue;
				long dep = Long.parseLong(theDepId);
				IssueLinkUtil.linkIssues(targetId.longValue(), dep, tasklink);
			}
		}

		// The sprint key is parsed as an allocation id; if no allocation is found, the issue stays
		// unallocated.
		if (sprintKey != null && sprintKey.length() > 0) {
			Allocation task = DataStoreFacade.findAllocation(Long.parseLong(sprintKey));
			if (task != null) {
				Set<ScheduleItem> resources = new HashSet<ScheduleItem>();
				resources.add(copy);
				DataStoreFacade.updateAllocations(JiraHelper2.getCurrentUserHolder(), task,resources);
			}
		}
		return copy;
	}

	/**
	 * Creates each entry of "versions" and returns their ids joined with ";" followed by a
	 * trailing ";". Example: two created versions give "101;102;", and a failed createVersion
	 * contributes just ";". Any exception here, including a missing key, prints a message and
	 * discards the ids collected so far by returning "".
	 */
	public static String getVersionsJson(String json) {
		String result = "";
		try {
			JSONObject jsonObject = (JSONObject) JSONSerializer.toJSON(json);
			JSONArray versions = jsonObject.getJSONArray("versions");
			String moduleId = jsonObject.getString("moduleId");
			String enbaled = jsonObject.getString("showEmptyGroupByEnable");
			// Only the exact string "true" turns on empty-group display for version grouping, and
			// this happens before any version is created.
			if ("true".equals(enbaled)) {
				setPreference(moduleId, "gantt-group-versions", true);
			}
			for (int i = 0; i < versions.size(); i++) {
				JSONObject versionJson = (JSONObject) versions.get(i);
				String projectKey = versionJson.getString("projectKey");
				String versionName = versionJson.getString("versionName");
				String parentVersion = versionJson.getString("parentVersion");
				String startDate = versionJson.getString("startDate");
				String endDate = versionJson.getString("endDate");
				String releaseDate = versionJson.getString("releaseDate");
				String description = versionJson.getString("description");

				String vid = createVersion(versionName, parentVersion,
						startDate, endDate, releaseDate, description,
						projectKey);
				// String concatenation in a loop is fine for the small batches the client sends.
				result = result + vid + ";";
			}
			return result;
		} catch (Exception e) {
			System.out.println("version exception:" + e);
			return "";
		}
	}

	/**
	 * Creates a version in the project found by key or id. Dates are epoch milliseconds, and an
	 * empty string leaves the date unset. A parent of "-1" means no parent link. Any exception is
	 * printed and "" is returned.
	 */
	public static String createVersion(String name, String parent,
			String startDate, String endDate, String releaseDate,
			String description, String projectKey) {
		try {
			Date releaseDate_ = null;
			Project2 project2 = JiraHelper2
					.getProjectByKeyOrId(projectKey);

			if (!releaseDate.equals(""))
				releaseDate_ = new Date(Long.parseLong(releaseDate));
			Task2 version = VersionUtils.createVersion(name,
					releaseDate_, description, project2.getId());

			// The parent version is linked to the new one through DataStoreFacade.linkTasks,
			// parent id first.
			if (!parent.equals("-1")) {
				DataStoreFacade.linkTasks(Long.parseLong(parent), version
						.getId());
			}

			// Start and end dates are stored through DataStoreFacade after the version exists,
			// since they need its id.
			if (!startDate.equals("")) {
				DataStoreFacade.setStartDate(version, new Date(Long
						.parseLong(startDate)));
			}

			if (!endDate.equals("")) {
				DataStoreFacade.setEndDate(version, new Date(Long
						.parseLong(endDate)));
			}

			return version.getId().toString();
		} catch (Exception e) {
			System.out.println("version exception:" + e);
		}
		return "";
	}

	/**
	 * Creates a component and returns its id, or "" after printing any exception. isAssigneeType
	 * must parse as a long. A blank lead or "-1" skips the lead association; otherwise the lead is
	 * parsed as a numeric id.
	 */
	public static String createComponent(String projectKey, String name,
			String lead, String assigneeType, String isAssigneeType,
			String description) {
		try {
			Project2 project2 = JiraHelper2.getProjectByKeyOrId(projectKey);
			Component component = JiraHelper2.createComponent(name, description,
					assigneeType, Long.valueOf(Long.parseLong(isAssigneeType)),
					project2);

			if (lead != null
					&& lead.trim().length() > 0
					&& !"-1".equals(lead)) {

				DataStoreFacade.associateComponent(project2, Long
						.valueOf(Long.parseLong(lead)), component.getId());
			}

			return component.getId().toString();
		} catch (Exception e) {
			System.out.println("component exception:" + e);
		}
		return "";
	}

	/**
	 * Dispatches on the property type. The task id is parsed directly, without resolveText, so it
	 * must already be numeric. Duration updates pass both duration and start date; StartDate and
	 * EndDate update one date; Units and PercentDone go through the session helper. Any other type
	 * reads the value stored under a key equal to the type name.
	 */
	public static String updateTaskProperty(GanttDataBuilder facade,
			ModuleBase moduleContext, String type, String taskId,
			JSONObject updateObj) {
		GanttIssueFields sv = ServiceRegistry.getInstance()
				.getSessionHelper();

		TaskScheduler projectScheduler = new TaskScheduler(moduleContext);

		ScheduleItem issue = JiraHelper2.getIssueById(Long
				.parseLong(taskId));
		RelatedIssueCache.clearIssueCaches(issue);

		if (type.equals("Duration")) {
			String duration = updateObj.getString("duration");
			String startDate = updateObj.getString("startDate");
			GanttIssueActions.updateIssueResource(projectScheduler, taskId,
					duration, startDate);
		} else if (type.equals("StartDate")) {
			String startDate = updateObj.getString("startDate");
			GanttIssueActions.updateIssueStartDate(projectScheduler, taskId,
					startDate);
		} else if (type.equals("EndDate")) {
			String endDate = updateObj.getString("endDate");
			GanttIssueActions.updateIssueEndDate(projectScheduler, taskId,
					endDate);
		} else if (type.equals("Units")) {
			String units = updateObj.getString("units");
			// A blank units value is passed as null, which is how units are cleared.
			if (units != null && units.trim().length() != 0) {
				sv.setUnits(issue, Double.valueOf(units));
			} else {
				sv.setUnits(issue, null);
			}
		} else if (type.equals("PercentDone")) {
			String percentDone = updateObj.getString("percentDone");
			sv.setFieldFromString(taskId, percentDone);
		} else {
			// For unlisted types the key read is the type string itself, for example type "cf"
			// reads updateObj "cf".
			String value = updateObj.getString(type);
			sv.setPercentDone(taskId, type, value);
		}

		return toIssuesJson(facade, moduleContext, taskId);
	}

	/**
	 * Each non-empty argument triggers one action. name switches the current context, any
	 * non-empty state reloads the settings (its text is not read), and exportState sets the
	 * setting mode. The result is always the settings JSON after these steps.
	 */
	public static String getContextState(ModuleBase moduleContext, String name,
			String state, String exportState) {
		GanttStateManager stateManager = moduleContext.getConfiguration();
		GanttSettings moduleSettings = moduleContext.getSettings();
		if (!name.equals("")) {
			stateManager.setContextValue(moduleContext, name);
		}

		if (!state.equals("")) {
			moduleSettings.reload();
		}

		if (!exportState.equals("")) {
			moduleSettings.setSettingMode(exportState);
		}

		String currentState = moduleSettings.toJson();

		return currentState;
	}

	/**
	 * Handles context commands. ADD_CONTEXT saves the state under the current context and then
	 * under the new name. DELETE_CONTEXT removes a named context and switches back to "Default",
	 * but ignores "Default" itself. SELECT_CONTEXT uses the state argument as the context name.
	 * RESET_CONTEXT reloads the settings and returns their JSON. Every other path, including
	 * unknown types, returns "".
	 */
	public static String updateChartSettings(ModuleBase moduleContext,
			String type, String name, String state) {
		GanttStateManager stateManager = moduleContext.getConfiguration();
		if (type.equals("ADD_CONTEXT")) {
			stateManager.saveContext(moduleContext, stateManager.currentContext(moduleContext), state);
			stateManager.saveContext(moduleContext, name, state);
		} else if (type.equals("DELETE_CONTEXT")) {
			// The "Default" context cannot be deleted; the request is ignored.
			if (name.equals("Default")) {

			} else {
				stateManager.removeGroupValue(moduleContext, name);
				stateManager.resetContext(moduleContext, name);
				stateManager.setContextValue(moduleContext, "Default");
			}
		} else if (type.equals("SELECT_CONTEXT")) {
			stateManager.setContextValue(moduleContext, state);
		} else if (type.equals("RESET_CONTEXT")) {
			GanttSettings moduleSettings = moduleContext.getSettings();
			moduleSettings.reload();
			String currentState = moduleSettings.toJson();

			return currentState;
		}

		return "";
	}

	/**
	 * A null or empty context name means "Default". A show value equal to "true" in any case saves
	 * the state as a shared context; anything else calls addShareGroup.
	 */
	public static String setContextVisibility(ModuleBase moduleContext,
			String show, String contextName, String state) {
		GanttStateManager stateManager = moduleContext.getConfiguration();
		if (contextName == null || contextName.length() == 0) {
			contextName = "Default";
		}
		if ("true".equalsIgnoreCase(show)) {
			stateManager.saveShareContext(moduleContext, contextName, state);
		} else {
			stateManager.addShareGroup(moduleContext, contextName);
		}

		return "";
	}

	/**
	 * Returns the shared state name when show is "true" in any case, otherwise the stored value
	 * for the named context, with "Default" used for a blank name.
	 */
	public static String getModuleContextState(ModuleBase moduleContext,
			String show, String contextName) {
		GanttStateManager stateManager = moduleContext.getConfiguration();
		if (contextName == null || contextName.length() == 0) {
			contextName = "Default";
		}
		String selectedStateName = "";
		if ("true".equalsIgnoreCase(show)) {
			selectedStateName = stateManager.getSharedState(moduleContext);
		} else {
			selectedStateName = stateManager.loadContextValue(moduleContext,
					contextName);
		}

		return selectedStateName;
	}

	/**
	 * Parses a query string into a map. Everything up to the first '?' is dropped, parameters
	 * without '=' are skipped, the value is everything after the first '=', and values are not
	 * URL-decoded. A repeated key keeps its last value. Example: "p?x=1&y=2=3&z" gives x to "1"
	 * and y to "2=3".
	 */
	static Map<String, String> parseQueryString(String query) {
		Map<String, String> map = new HashMap<String, String>();
		String queryStr = "";
		if (!"".equals(query)) {
			int indexOf = query.indexOf('?');
			if (indexOf >= 0)
				queryStr = query.substring(indexOf + 1);
			else
				queryStr = query;
			String[] split = queryStr.split("&");
			for (String param : split) {
				if (param.indexOf("=") < 0)
					continue;
				String lValue = param.substring(0, param.indexOf("="));
				String rValue = param.substring(param.indexOf("=") + 1);
				map.put(lValue, rValue);
			}
		}
		return map;
	}

	/**
	 * Assembles the licence and status flags from SystemConfigBuilder plus the current chart
	 * settings. systemData is stored as a JSON string, not a nested object, so the client must
	 * parse it a second time.
	 */
	public static String getSystemStatus(ModuleBase context) {
		SystemConfigBuilder settings = new SystemConfigBuilder(
				context);
		JSONObject resultJson = new JSONObject();
		resultJson.put("allowed", AcceptAllFilter.accepts(context));

		resultJson.put("valid", settings.isValid());
		resultJson.put("activated", settings.getActivated());
		resultJson.put("maintainExpired", settings.getMaintainExpire());
		resultJson.put("remainDays", settings.getRemainDays());
		resultJson.put("freeUser", settings.getFree());
		resultJson.put("isAdmin", settings.getAdmin());
		resultJson.put("pluginId", PluginConstants.projectPluginKey);
		resultJson
				.put("ganttchartState", context.getSettings().toJson());

		TimeTrackingSettings config = ServiceRegistry.getInstance().getConfig();
		JSONObject systemData = new JSONObject();
		systemData.put("cts", config.getConfigTimestamp());
		systemData.put("currentUser", settings.getCurrent().getKey());
		systemData
				.put("cacheEnabled", ServiceRegistry.getInstance().getDefaultProject().isCacheEnabled());
		systemData.put("moduleId", context.getId());
		systemData.put("moduleContextData", "");
		JSONObject context_ = new JSONObject();
		context_.put("shareContexts", GanttJson.filterStatesJson(context,
				settings.getCurrent()));
		context_.put("current", context.getConfiguration().currentContext(context));
		systemData.put("context", context_);

		resultJson.put("systemData", systemData.toString());

		return resultJson.toString();
	}

	/**
	 * Loads resource tracking data for a date range and wraps it with the same status flags used
	 * by getSystemStatus. globalSettingsId, if given, is loaded before SystemConfigBuilder, the
	 * loader and the settings are read, so they see the loaded settings.
	 */
	public static String getResourceTrackingData(ModuleBase context,
			String defaultMode, Date startDate, Date endDate,
			String globalSettingsId) {
		if (globalSettingsId != null) {
			context.loadSettingsFor(globalSettingsId);
		}
		SystemConfigBuilder settings = new SystemConfigBuilder(
				context);

		ResourceTrackingLoader loader = ResourceTrackingLoader
				.forModule(context);

		GanttSettings moduleSettings = context.getSettings();

		// Unless the preset view is "fullAutoPreset", missing dates default to the settings' load
		// range, with the start moved to a Monday. Under that preset, null dates are passed
		// through to the loader.
		if (!"fullAutoPreset".equals(moduleSettings.getPresetView())) {
			Calendar startDateRange = moduleSettings.getLoadStartDate();
			DateUtils.moveToMonday(startDateRange);

			if (startDate == null) {
				startDate = startDateRange.getTime();
			}

			Calendar endDateRange = moduleSettings.getLoadEndDate();

			if (endDate == null) {
				endDate = endDateRange.getTime();
			}
		}

		// The loader fills this set; it is then passed to buildSystemJson with the same encoder.
		Set<Allocation> resources = new HashSet<Allocation>();

		TaskEncoder encoder = loader.load(startDate, endDate, resources);

		String ganttData = encoder.toJson(context);

		JSONObject resultJson = new JSONObject();
		resultJson.put("allowed", AcceptAllFilter.accepts(context));
		resultJson.put("valid", settings.isValid());
		resultJson.put("activated", settings.getActivated());
		resultJson.put("maintainExpired", settings.getMaintainExpire());
		resultJson.put("remainDays", settings.getRemainDays());
		resultJson.put("freeUser", settings.getFree());
		resultJson.put("ganttData", ganttData);
		resultJson.put("ganttchartState", moduleSettings.toJson());
		resultJson.put("systemData", settings.buildSystemJson(encoder,
				resources, moduleSettings.isBaseline(), ""));

		return resultJson.toString();
	}

	/**
	 * Works like getResourceTrackingData with the portfolio loader, except that
	 * SystemConfigBuilder is created after the date defaults are resolved.
	 */
	public static String getPortfolioTrackingData(ModuleBase context,
			String defaultMode, Date startDate, Date endDate,
			String globalSettingsId) {
		if (globalSettingsId != null) {
			context.loadSettingsFor(globalSettingsId);
		}

		GanttSettings moduleSettings = context.getSettings();

		if (!"fullAutoPreset".equals(moduleSettings.getPresetView())) {
			Calendar startDateRange = moduleSettings.getLoadStartDate();
			DateUtils.moveToMonday(startDateRange);

			if (startDate == null) {
				startDate = startDateRange.getTime();
			}

			Calendar endDateRange = moduleSettings.getLoadEndDate();

			if (endDate == null) {
				endDate = endDateRange.getTime();
			}
		}

		SystemConfigBuilder settings = new SystemConfigBuilder(
				context);

		PortfolioTrackingLoader loader = PortfolioTrackingLoader
				.create(context);

		Set<Allocation> resources = new HashSet<Allocation>();

		TaskEncoder encoder = loader.loadTasks(startDate, endDate, resources);

		String ganttData = encoder.toJson(context);

		JSONObject resultJson = new JSONObject();
		resultJson.put("allowed", AcceptAllFilter.accepts(context));
		resultJson.put("valid", settings.isValid());
		resultJson.put("activated", settings.getActivated());
		resultJson.put("maintainExpired", settings.getMaintainExpire());
		resultJson.put("remainDays", settings.getRemainDays());
		resultJson.put("freeUser", settings.getFree());
		resultJson.put("ganttData", ganttData);
		resultJson.put("ganttchartState", moduleSettings.toJson());
		resultJson.put("systemData", settings.buildSystemJson(encoder,
				resources, moduleSettings.isBaseline(), ""));

		return resultJson.toString();
	}

	/**
	 * Joins strings with ";" and adds a leading and trailing ";". Example: ["a","b"] gives
	 * ";a;b;", and a null or empty array gives ";".
	 */
	static String joinWithSemicolons(JSONArray src) {
		String result = ";";

		if (src == null || src.size() <= 0)
			return result;

		for (int i = 0; i < src.size(); i++) {
			result += src.getString(i) + ";";
		}

		return result;

	}

	/**
	 * Turns grid column state into three strings stored under "width", "hide" and "move". Example:
	 * columns name (width 200, visible) and due (width 80, hidden) give width
	 * "{'name':'200','due':'80'}", hide ";due;" and move "{'name':'0','due':'1'}". Null or empty
	 * input gives three empty strings.
	 */
	public static Map<String, String> buildColumnConfig(JSONArray columns) {

		Map<String, String> result = new HashMap<String, String>();

		String widths = "";
		String hides = "";
		String moves = "";

		if (columns != null && columns.size() > 0) {

			for (int i = 0; i < columns.size(); i++) {
				JSONObject c = (JSONObject) columns.get(i);
				// Columns without dataIndex, width or hidden, and the placeholder index
				// "_sch_not_used", are skipped.
				if (c.get("dataIndex") == null
						|| c.getString("dataIndex").equalsIgnoreCase(
								"_sch_not_used") || c.get("width") == null
						|| c.get("hidden") == null) {
					continue;
				}

				String dataIndex = c.getString("dataIndex");
				String width = c.getString("width");
				widths += "'" + dataIndex + "':'" + width + "'" + ",";
				if (c.getBoolean("hidden")) {
					hides += dataIndex + ";";
				}
				// The position is the array index, so a skipped column leaves a gap in the
				// positions.
				moves += "'" + dataIndex + "':'" + i + "'" + ",";
			}

			// The trailing comma is removed before the braces are added.
			if (widths.length() > 0) {
				String tmp = widths.substring(0, widths.length() - 1);
				widths = "{" + tmp + "}";
			}
			if (hides.length() > 0) {
				hides = ";" + hides;
			}
			if (moves.length() > 0) {
				String tmp = moves.substring(0, moves.length() - 1);
				moves = "{" + tmp + "}";
			}
		}

		result.put("width", widths);
		result.put("hide", hides);
		result.put("move", moves);

		return result;
	}

	/**
	 * Apply schedule settings to list of tasks
	 */
	public static String scheduleTasks(GanttDataBuilder gantt,
			String tasksJson) {
		// Applies a scheduling mode to each task. The request-level "type" is the default and a
		// task's own "scheduled" overrides it. Fixed writes start then end dates, Auto clears
		// them. If neither value is given, the mode is null and the method throws, with the
		// request-level string in the message. Tasks are handled in order, so earlier tasks are
		// already updated when a later one throws.
		List<String> changedTaskIds = new ArrayList<String>();

		JSONObject json = (JSONObject) JSONSerializer.toJSON(tasksJson);
		JSONArray tasks = json.getJSONArray("tasks");

		ModuleBase moduleContext = getModuleContext(json
				.getString("moduleId"));

		TaskScheduler projectScheduler = new TaskScheduler(moduleContext);

		String scheduled = json.getString("type");
		ScheduleMode defaultType = null;
		if (scheduled != null && scheduled.length() > 0) {
			defaultType = ScheduleMode.valueOf(scheduled);
		}

		for (int i = 0; i < tasks.size(); i++) {
			JSONObject task = (JSONObject) tasks.get(i);

			String taskId = task.getString("taskId");
			taskId = TaskUtils.resolveText(moduleContext, taskId);
			String start = task.getString("startDate");
			String end = task.getString("endDate");

			// A blank per-task value keeps the request default.
			ScheduleMode type = defaultType;
			if (task.has("scheduled")) {
				String scheduledType = task.getString("scheduled");
				if (scheduledType != null && scheduledType.length() > 0) {
					type = ScheduleMode.valueOf(scheduledType);
				}
			}

			ScheduleItem issue = JiraHelper2.getIssueById(Long
					.parseLong(taskId));
			RelatedIssueCache.clearIssueCaches(issue);

			if (type == ScheduleMode.Fixed) {
				GanttIssueActions.updateIssueStartDate(projectScheduler,
						taskId, start);
				GanttIssueActions.updateIssueEndDate(projectScheduler, taskId,
						end);
			} else if (type == ScheduleMode.Auto) {
				GanttIssueActions.clearIssueDates(moduleContext, taskId);
			} else {
				throw new RuntimeException(
						"Unknown value of type ScheduledIssueType:" + scheduled);
			}

			changedTaskIds.add(taskId);
		}

		// The response covers every task handled, in request order.
		return toIssuesJson(gantt, moduleContext, changedTaskIds
				.toArray(new String[changedTaskIds.size()]));
	}

	/**
	 * Reschedule list of tasks
	 */
	public static String rescheduleTasks(GanttDataBuilder gantt,
			String tasksJson) {
		// Changes dependency links first, when both "links" and "action" are present, then writes
		// the dates of each task. LinkAdd adds and LinkDelete removes a dependency, and any other
		// action throws. Each task then gets its start date, then its duration from that start,
		// then its end date, in that order. Both ends of every link are added to the response ids.
		List<String> changedTaskIds = new ArrayList<String>();

		JSONObject json = (JSONObject) JSONSerializer.toJSON(tasksJson);
		JSONArray tasks = json.getJSONArray("tasks");

		ModuleBase moduleContext = getModuleContext(json
				.getString("moduleId"));

		TaskScheduler projectScheduler = new TaskScheduler(moduleContext);

		// Links are processed before the date updates, so the date writes below run after the
		// dependency changes.
		if (json.has("links") && json.has("action")) {
			// process links
			String action = json.getString("action");
			boolean link = "LinkAdd".equals(action);
			boolean unlink = "LinkDelete".equals(action);

			if (link || unlink) {
				JSONArray links = json.getJSONArray("links");
				for (int i = 0; i < links.size(); i++) {
					JSONObject linkData = (JSONObject) links.get(i);
					// Any failure on a link is printed and rethrown unchecked, which stops the
					// remaining links and every date update.
					try {
						String from = TaskUtils.resolveText(moduleContext, linkData.getString("From"));
						String to = TaskUtils.resolveText(moduleContext, linkData.getString("To"));
						String type = linkData.getString("Type");
						if (link) {
							DependencySchedule.addDependency(from, to, type);
						} else if (unlink) {
							DependencySchedule.removeDependency(from, to, type);
						}

						changedTaskIds.add(from);
						changedTaskIds.add(to);
					} catch (Exception e) {
						e.printStackTrace();
						throw new RuntimeException(e);
					}
				}
			} else {
				throw new RuntimeException("RescheduleIssues: action '"
						+ action + "' known!");
			}
		}
		// Task entries need taskId, startDate, endDate and duration keys.
		for (int i = 0; i < tasks.size(); i++) {
			JSONObject task = (JSONObject) tasks.get(i);

			String taskId = task.getString("taskId");
			taskId = TaskUtils.resolveText(moduleContext, taskId);
			String start = task.getString("startDate");
			String end = task.getString("endDate");
			String duration = task.getString("duration");

			ScheduleItem issue = JiraHelper2.getIssueById(Long
					.parseLong(taskId));
			RelatedIssueCache.clearIssueCaches(issue);

			GanttIssueActions.updateIssueStartDate(projectScheduler, taskId,
					start);
			GanttIssueActions.updateIssueResource(projectScheduler, taskId,
					duration, start);

			GanttIssueActions.updateIssueEndDate(projectScheduler, taskId, end);

			changedTaskIds.add(taskId);
		}

		return toIssuesJson(gantt, moduleContext, changedTaskIds
				.toArray(new String[changedTaskIds.size()]));
	}

	/**
	 * Move issues according to UI drag-n-drop state Returns new tasks json.
	 */
	public static String moveIssues(GanttDataBuilder facade, String json)
			throws Exception {
		// Applies drag-and-drop moves. For an undo, the old and new group, parent and project
		// values are swapped, and each task's original issue type is read. Per task, a project
		// change recreates the issue with its subtasks, then parent and group changes follow, and
		// each step runs only if the previous ones succeeded. JSON is returned only when at least
		// one task changed project, because only then is a registry built; otherwise the result is
		// "".
		JSONObject jsonObject = (JSONObject) JSONSerializer.toJSON(json);

		JSONArray tasks = jsonObject.getJSONArray("tasks");
		boolean isUndo = jsonObject.getBoolean("isUndo");

		ModuleBase moduleContext = getModuleContext(jsonObject.getString("moduleId"));

		String oldGroupId = "";
		String newGroupId = "";
		String oldParentId = "";
		String newParentId = "";
		String oldProjectId = "";
		String newProjectId = "";

		// Parent ids are resolved in both branches because they may be client ids; group and
		// project ids are used as given.
		if (!isUndo) {
			oldGroupId = jsonObject.getString("oldGroupId");
			newGroupId = jsonObject.getString("newGroupId");
			oldParentId = jsonObject.getString("oldParentId");
			oldParentId = TaskUtils.resolveText(moduleContext,oldParentId) ;
			newParentId = jsonObject.getString("newParentId");
			newParentId = TaskUtils.resolveText(moduleContext,newParentId) ;
			oldProjectId = jsonObject.getString("oldProjectId");
			newProjectId = jsonObject.getString("newProjectId");
		} else {
			oldGroupId = jsonObject.getString("newGroupId");
			newGroupId = jsonObject.getString("oldGroupId");
			oldParentId = jsonObject.getString("newParentId");
			oldParentId = TaskUtils.resolveText(moduleContext,oldParentId) ;
			newParentId = jsonObject.getString("oldParentId");
			newParentId = TaskUtils.resolveText(moduleContext,newParentId) ;
			oldProjectId = jsonObject.getString("newProjectId");
			newProjectId = jsonObject.getString("oldProjectId");
		}

		String groupBy = jsonObject.getString("groupBy");
		String result = "";
		List<ScheduleItem> allMovedIssues = new ArrayList<ScheduleItem>();
		TaskRegistry registry = null;
		for (int i = 0; i < tasks.size(); i++) {
			final JSONObject task = (JSONObject) tasks.get(i);
			final String taskId =TaskUtils.resolveText(moduleContext, task.getString("taskId"));

			String subairType = "";
			if (isUndo) {
				// The issue type is restored only on undo; a normal move passes an empty type.
				subairType = task.getString("issueType");
			}
			boolean success = true;
			final ArrayList<String> changedTaskIds = new ArrayList<String>();
			// The same id is looked up twice, once as oldIssue for moveIssue and once as the issue
			// that the steps below change.
			ScheduleItem oldIssue = JiraHelper2.getIssueById(Long
					.parseLong(taskId));
			ScheduleItem issue = JiraHelper2.getIssueById(Long
					.parseLong(taskId));
			RelatedIssueCache.addIssueIdIfValid(taskId, changedTaskIds);
			if (!oldProjectId.equals(newProjectId)) {
				List<ScheduleItem> movedIssues = GanttIssueActions
						.createIssueWithSubtasks(issue, oldProjectId,
								newProjectId, false);
				if (movedIssues != null)
					allMovedIssues.addAll(movedIssues);
				// The registry is rebuilt from every issue moved so far, so after the loop it
				// covers all project moves in this request.
				registry = facade.getBuilder().buildTaskList(
						moduleContext, allMovedIssues);
				if (movedIssues == null || movedIssues.size() <= 0) {
					success = false;
				}
			}
			if (success && !oldParentId.equals(newParentId)) {
				success = GanttIssueActions.updateIssueGroupParent(
						moduleContext, issue, oldParentId,newParentId , subairType,
						changedTaskIds, false);
			}
			// A project change also triggers the group update, even when the group id is
			// unchanged.
			if (success
					&& (!oldGroupId.equals(newGroupId) || !oldProjectId
							.equals(newProjectId))) {
				success = GanttIssueActions.applyGroupChange(issue, oldGroupId,
						newGroupId, groupBy, changedTaskIds, false);
			}

			// A project move calls moveIssue and then update(false); a move within a project calls
			// update(true).
			if (success) {
				if (!oldProjectId.equals(newProjectId)) {
					JiraHelper2.moveIssue(oldIssue, issue);
					issue.update(false);
				} else {
					issue.update(true);
				}
			}
		}
		if (registry != null) {
			result = new TaskJsonExporter(registry)
					.toJson(moduleContext);
		}

		return result;
	}

	/**
	 * Sets the show-empty-group flag for one group key in the module settings. It always returns
	 * true.
	 */
	public static boolean setPreference(String moduleId, String key,
			boolean value) {
		ModuleBase context = getModuleContext(moduleId);
		GanttSettings settings = context.getSettings();
		settings.setShowEmptyGroupBy(key, value);
		return true;
	}

	/**
	 * Delegates to JiraHelper2.logWork with all the form values and returns JSON for the single
	 * resulting item.
	 */
	public static String toJsonForTask(GanttDataBuilder gantt,
			ModuleBase moduleContext, String id, String time, String project,
			String type, String summary, String endDate, String assignee,
			String releasedVersion) {
		ScheduleItem task = JiraHelper2.logWork(id, time, project, type,
				summary, endDate, assignee, releasedVersion);
		List<ScheduleItem> tasks = new ArrayList<ScheduleItem>();
		tasks.add(task);
		TaskRegistry gantRegistry = gantt.getBuilder().buildTaskList(
				moduleContext, tasks);
		return new TaskJsonExporter(gantRegistry).toJson(moduleContext);
	}

	/**
	 * Looks up a module by id in the plan model held by the ServiceRegistry; callers here use the
	 * result without a null check.
	 */
	private static ModuleBase getModuleContext(String moduleId) {
		return ServiceRegistry.getInstance().getPlanModel()
				.getModule(moduleId);
	}

}
