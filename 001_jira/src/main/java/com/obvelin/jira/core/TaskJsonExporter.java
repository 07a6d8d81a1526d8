/*
 * Turns the tasks of a TaskRegistry into JSON for a Gantt view. toJson first walks each task's
 * issue links and appends dependency objects to rootArray, which getJson serializes. It then sorts
 * the tasks and builds one JSONObject per task into jsonById. Finally collectExported emits root
 * tasks and nests children under them through addChildren, using exportedIds so each id is placed
 * only once. jsonById, exportedIds and rootArray live on the instance, so a second toJson call
 * adds to what the first one left. nestUnderProjects and createProjectNode can group exported
 * items under synthetic project rows.
 */
package com.obvelin.jira.core;

import com.obvelin.jira.data.Issue2;
import com.obvelin.jira.data.Project2;
import com.obvelin.jira.data.ScheduleItem;
import com.obvelin.jira.data.Task2;
import com.obvelin.jira.model.DependencyType;
import com.obvelin.jira.model.JiraTask;
import com.obvelin.jira.model.TaskRegistry;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.plugins.GanttLog;
import com.obvelin.jira.plugins.UserIssueTimeType.TimeType;
import com.obvelin.jira.plugins.ServiceRegistry;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class TaskJsonExporter {

	/**
	 * Maps a task id to its JSON object. toJson fills it and collectExported and addChildren read
	 * it; when an id repeats, the first object stored wins.
	 */
	private HashMap<String, JSONObject> jsonById = new HashMap<String, JSONObject>();

	/**
	 * Holds the ids already placed in the exported tree; addChildren checks it so a child
	 * reachable from two parents is nested only once.
	 */
	private HashSet<String> exportedIds = new HashSet<String>();

	/**
	 * When true, collectExported also puts tasks that have a parent id at the top level, not only
	 * root tasks.
	 */
	private boolean includeOrphans;

	private TaskRegistry taskList;

	private Calendar currentTime;
	private Calendar currentDayStart;
	/**
	 * Holds the dependency objects gathered by addLinkedIssues during toJson; this is the only
	 * array getJson serializes.
	 */
	private JSONArray rootArray = new JSONArray();

	/**
	 * Delegates with includeOrphans false, then sets currentTime to the start of today and
	 * currentDayStart to a copy passed through adjustMidnightToEndOfDay.
	 */
	public TaskJsonExporter(TaskRegistry taskList) {
		this(taskList, false);
		currentTime = GregorianCalendar.getInstance();
		DateUtils.setStartOfDay(currentTime);
		
		currentDayStart = (Calendar) currentTime.clone();
		DateUtils.adjustMidnightToEndOfDay(currentDayStart);
	}

	public TaskJsonExporter(TaskRegistry taskList, boolean includeOrphans) {
		this.taskList = taskList;
		this.includeOrphans = includeOrphans;
	}

	/**
	 * Add linked_issues to json array, return the number of linked issues
	 */
	private int addLinkedIssues(JSONArray rootArray, ScheduleItem scheduleItem,
			String linkTypeName, DependencyType depType) {
		int count = 0;
		List<Long> linkedIssues = DependencySchedule.getLinkedTaskIds(
				scheduleItem.getId(), linkTypeName);
		// Only links whose target is in the registry become dependency objects, so a link to an
		// issue outside the loaded set adds nothing to the array.
		if (linkedIssues != null && linkedIssues.size() > 0) {
			Long id = scheduleItem.getId();
			for (Long relatedId : linkedIssues) {
				if (taskList.getTaskById(relatedId.toString()) != null) {
					// The related id is passed first, then this item's id, then the dependency
					// type's code.
					JSONObject dependency = DependencySchedule
							.toDependencyJson(relatedId, id,
									depType.getCode());
					rootArray.add(dependency);
				}
			}
			// The count covers every returned link, including skipped ones; for example, three
			// links with one target not loaded add two objects but return 3.
			count += linkedIssues.size();
		}
		return count;
	}

	/**
	 * Get Json for module
	 */
	public String toJson(ModuleBase module) {
		// fv supplies rank, epic link and module field values for each issue further down.
		GanttFieldSupport.GanttIssueFields fv = ServiceRegistry.getInstance()
				.getSessionHelper();
		// This is the default estimate for issues with no estimate, no original estimate and no
		// time spent: one workday in seconds, e.g. 8 configured hours give 28800.
		final long hoursInWorkDayAsSeconds = (long) (3600f * ServiceRegistry.getInstance().getConfig().getTotalHours(true));
		List<JiraTask> tasks = taskList.getTasks();

		Map<String, Project2> projectsById = new HashMap<String, Project2>();
		// Cached timestamps keyed by issue id; an issue not updated since its cached time is
		// exported as an Id-only stub.
		Map timeTable = module.getSettings()
				.getCacheTimestamps();

		// Add dependency links
		if (tasks != null && tasks.size() > 0) {
			for (JiraTask node : tasks) {
				ScheduleItem scheduleItem = node.getIssue();
				// Tasks without an issue have no links to follow.
				if (scheduleItem == null) {
					continue;
				}
				// Each dependency type is queried separately by its label, so one issue can add
				// objects under several types.
				for (DependencyType depType : DependencyType.values()) {
					String linkTypeName = depType.getLabel();
					addLinkedIssues(rootArray, scheduleItem, linkTypeName,
							depType);
				}
			}
		}

		if (tasks != null && tasks.size() > 0) {
			if (tasks.size() > 1) {
				// Tasks without an issue sort first, ordered by string id; the rest follow by
				// ascending issue id. collectExported walks the same sorted list, so this also
				// sets the output order.
				Collections.sort(tasks, new Comparator<JiraTask>() {
					public int compare(JiraTask o1, JiraTask o2) {
						ScheduleItem issueObject1 = o1.getIssue();
						ScheduleItem issueObject2 = o2.getIssue();
						if (issueObject1 == null && issueObject2 == null) {
							return o1.getId().compareTo(o2.getId());
						}
						if (issueObject1 == null) {
							return -1;
						}
						if (issueObject2 == null) {
							return 1;
						}
						return (int) (issueObject1.getId() - issueObject2
								.getId());
					}
				});
			}
			for (JiraTask node : tasks) {
				String id = node.getId();
				// Project rows only record their project and get no JSON object of their own.
				if (TaskIdentifiers.isProjectId(id)) {
					projectsById.put(id, node.getProject());
					continue;
				}
				Project2 project = node.getProject();

				// A task without a project gets no JSON object and so never appears in the output.
				if (project == null) {
					continue;
				}
				JSONObject item = new JSONObject();
				item.put("Id", id);
				ScheduleItem issue = node.getIssue();
				boolean isVersion = issue == null;
				if (!isVersion) {

					Timestamp modifiedTime = issue.getUpdated();

					Timestamp lastModifiedTime = (Timestamp) timeTable.get(issue.getId());

					// An issue not changed since its cached timestamp gets only its Id. For
					// example, updated at 10:00 with a cached 10:05 gives a stub, while 10:10 is
					// exported in full with TS.
					if (lastModifiedTime != null && modifiedTime != null
							&& !modifiedTime.after(lastModifiedTime)) {
						item.put("Id", id);
						jsonById.put(id, item);
						continue;
					}
					if (modifiedTime != null) {
						item.put("TS", modifiedTime.getTime());
					}
				}

				projectsById.put(id, project);
				item.put("Name", GanttJson.escapeHtml(node.getName()));
				item.put("ProjectId", TaskIdentifiers.toProjectId(project));

				// leaf is written only when there are no child tasks; otherwise the key is absent
				// rather than false.
				if (node.getChildtasks() == null || node.getChildtasks().size() <= 0) {
					item.put("leaf", Boolean.TRUE);
				}

				int flags = node.getFlags();
				// Zero or negative flags are omitted.
				if (flags > 0) {
					item.put("Flags", flags);
				}
				Long duration = node.getDuration();
				if (duration != null) {
					item.put("Duration", duration);
				}

				String creationId = node.getCreationId();
				if (creationId != null) {
					item.put("CreationId", creationId);
				}

				// Version ids start expanded.
				if (VersionUtils.isVersionId(id)) {
					item.put("expanded", true);
				}

				// The default of 100 units is omitted, so Units appears only for other values.
				if (node.getUnits() != 100) {
					item.put("Units", node.getUnits());
				}

				item.put("PercentDone", node.getPercentDone());

				// The issue's own parent id overrides the task's. ParentId is written only when
				// that id parses as a number and resolves to an issue, so a non-numeric parent id
				// is dropped.
				String parentId = node.getParentId();

				if (issue != null && issue.getParentId() != null) {
					parentId = issue.getParentId() + "";
				}

				if (parentId != null) {
					try {
						ScheduleItem parentIssue = JiraHelper2
								.getIssueById(Long.parseLong(parentId));
						if (parentIssue != null) {
							item.put("ParentId", parentId);
							item.put("ParentKey", parentIssue.getKey());
						}
					} catch (NumberFormatException ignore) {
					}
				}

				item.put("Scheduled", node.getScheduled());

				if (!isVersion) {
					// ManuallyScheduled is set only for issues whose time type is FreeTime.
					if (module.getDataSource().getTimeType(issue) == TimeType.FreeTime) {
						item.put("ManuallyScheduled", true);
					}
				}

				Calendar startDate = node.getStartDate();
				if (startDate != null) {
					// Dates are sent as epoch milliseconds.
					item.put("StartDate", startDate.getTime().getTime());
				}
				Calendar endDate = node.getEndDate();
				if (endDate != null) {
					item.put("EndDate", endDate.getTime().getTime());
				}

				if (isVersion) {
					item.put("Type", "version");
				} else {
					item.put("Status", issue.getStatusId());
					String resolution = issue.getResolutionId();
					if (resolution != null) {
						item.put("Resolution", resolution);
					}
					item.put("IssueTypeId", issue.getIssueTypeId());
					// Type is the issue type name lowercased with spaces removed, e.g. "Sub Task"
					// becomes "subtask".
					item.put("Type", issue.getIssueTypeName().toLowerCase()
							.replaceAll(" ", ""));

					item.put("Reporter", issue.getReporterId("-1"));
					item.put("Responsible", issue.getAssigneeId("-1"));
					// Labels are sent only when something remains after trimming.
					String labels = TaskIdentifiers.joinLabels(issue);
					if (labels != null) {
						labels = labels.trim();
						if (labels.length() > 0) {
							item.put("Labels", labels);
						}
					}
					item.put("Priority", TaskIdentifiers.getPriority(issue));

					String components = joinComponentIds(issue);
					// "-1" is the helpers' marker for none, so Components and Versions are left
					// out instead of being sent as -1.
					if (!"-1".equals(components)) {
						item.put("Components", components);
					}
					item.put("IssueKey", issue.getKey());

					String versions = joinVersionIds(issue);
					if (!"-1".equals(versions)) {
						item.put("Versions", versions);
					}

					String linkedIssues = DependencySchedule
							.describeSuccessors(issue, ',');
					// An empty description means no links of that kind, and the key is then
					// omitted.
					if (!linkedIssues.equals("")) {
						item.put("Predecessors", linkedIssues);
					}
					linkedIssues = DependencySchedule.describePredecessors(
							issue, ',');
					if (!linkedIssues.equals("")) {
						item.put("Successors", linkedIssues);
					}

					Long effort = issue.getTimeSpent();
					// Zero time spent is not written, but effort stays non-null and still blocks
					// the workday default below.
					if (effort != null && effort != 0) {
						item.put("TimeSpent", effort.longValue());
					}

					Long estimate = issue.getEstimate();
					// The workday default applies only when estimate, original estimate and time
					// spent are all null. For example, an issue with 0 time spent and no estimates
					// gets no Estimate key at all.
					if (estimate == null) {
						if (issue.getOriginalEstimate() == null && effort == null) {
							estimate = hoursInWorkDayAsSeconds;
						}
					}

					if (estimate != null && estimate != 0) {
						item.put("Estimate", estimate.longValue());
					}

					Timestamp updataedTime = issue.getCreated();
					if (updataedTime != null) {
						item.put("Created", updataedTime.getTime());
					}

					String logs = issue.getWorklogsJson();
					if (logs != null) {
						item.put("Logs", logs);
					}

					// Rank, Sprint and Epic Link are added only when the config flag and
					// DataStoreFacade.isEnabled both hold.
					if (ServiceRegistry.getInstance().getConfig().isSupportGreenHopper()
							&& DataStoreFacade.isEnabled()) {
						String rank = fv.getRank(issue, (String) null);
						if (rank != null) {
							item.put("Rank", rank);
						}

						Collection tasks2 = DataStoreFacade
								.findAllocations(issue);

						if (tasks2 != null) {
							item.put("Sprint",
									DataStoreFacade.formatKeys(tasks2));
						}

						String epicId = fv.getEpicLink(issue, (String) null);
						if (epicId != null && epicId.toString().length() > 0) {
							item.put("Epic Link", epicId.toString());
						}

					}

					// Module field values are filled last, so any key written there replaces an
					// earlier put of the same key.
					fv.fillFieldValues(module, project, issue, item);
				}

				// A repeated id keeps its first object; the later one is only logged.
				if (jsonById.containsKey(id)) {
					JSONObject exist = jsonById.get(id);
					GanttLog.debug("Duplicate" + exist + " " + item);
				} else {
					jsonById.put(id, item);
				}

			}
		}
		// Only root tasks, plus tasks with a parent when includeOrphans is set, head the output;
		// every other task is reached through addChildren.
		JSONArray exported = collectExported(tasks);
		String res = exported.toString();
		// Rewrites an empty ParentId value into JSON null in the serialized text; both patterns
		// match only when a comma follows.
		res = res.replaceAll("\"ParentId\":,", "\"ParentId\":null,");
		res = res.replaceAll("\"ParentId\":\"\",", "\"ParentId\":null,");
		return res;
	}

	/**
	 * Get components to json
	 */
	private static String joinComponentIds(ScheduleItem issueObject) {
		if (issueObject == null) {
			return "-1";
		}
		// Builds a comma list such as "10,12"; a null issue or no components gives the "-1"
		// marker.
		Collection<Long> ids = issueObject.getComponentIds();
		if (ids != null && ids.size() != 0) {
			StringBuilder sb = new StringBuilder();
			for (Long id : ids) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(id);
			}
			return sb.toString();
		}
		return "-1";
	}

	/**
	 * Get versions to json
	 */
	private static String joinVersionIds(ScheduleItem issueObject) {
		Collection<Task2> ids = issueObject
				.getFixVersions();
		if (ids == null || ids.size() == 0) {
			return "-1";
		}
		// Each fix version id gets a V prefix, e.g. versions 5 and 7 give "V5,V7".
		StringBuilder sb = new StringBuilder();
		for (Task2 id : ids) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append("V" + id.getId());
		}
		return sb.toString();
	}

	/**
	 * Groups each exported item under a project node keyed by TaskIdentifiers.toProjectId,
	 * creating the node on first use. It then adds an empty node for each recorded project that
	 * got no items; grouped nodes come out in HashMap order.
	 */
	protected JSONArray nestUnderProjects(JSONArray exported,
			Map<String, Project2> projectsById) {
		JSONArray roots = new JSONArray();
		Map<String, JSONObject> items = new HashMap<String, JSONObject>();
		if (exported != null && exported.size() > 0) {

			Iterator<?> it = exported.iterator();
			while (it != null && it.hasNext()) {
				JSONObject item = (JSONObject) it.next();
				Project2 project = projectsById.get(item.getString("Id"));
				String id = TaskIdentifiers.toProjectId(project);
				JSONObject collection = items.get(id);
				if (collection == null) {
					collection = createProjectNode(project);
					items.put(id, collection);
				}
				// The children array is read back, extended and put again, so the node always
				// holds the array just updated.
				JSONArray children = (JSONArray) collection
						.get("children");
				if (children == null) {
					children = new JSONArray();
				}
				children.add(item);
				collection.put("children", children);
			}
			roots.addAll(items.values());
		}
		for (Project2 project : projectsById.values()) {
			String projectId = TaskIdentifiers.toProjectId(project);
			if (!items.containsKey(projectId)) {
				JSONObject collection = createProjectNode(project);
				items.put(projectId, collection);
				roots.add(collection);
			}
		}

		return roots;
	}

	protected JSONArray collectExported(List<JiraTask> tasks) {
		JSONArray retVal = new JSONArray();
		for (JiraTask node : tasks) {
			String nodeId = node.getId();
			if (TaskIdentifiers.isProjectId(nodeId)) {
				continue;
			}
			// No JSON object means toJson skipped the task, for example because it had no project.
			JSONObject exported = jsonById.get(nodeId);
			if (exported == null) {
				continue;
			}
			// A root task passes its Versions string down through addChildren. A task with a
			// parent is added at the top level only when includeOrphans is set, and then
			// addChildren is not called for it.
			if (node.getParentId() == null) {
				String versions = null;
				if (exported.containsKey("Versions")) {
					versions = exported.getString("Versions");
				}
				addChildren(node, exported, versions);
				retVal.add(exported);
				exportedIds.add(nodeId);
			} else if (includeOrphans) {
				retVal.add(exported);
				exportedIds.add(nodeId);
			}
		}
		return retVal;
	}

	/**
	 * Recursively attaches the JSON of a task's children under "children". copyVersions is the
	 * parent's Versions string; a child whose Versions is "-1" takes it, and the string passed on
	 * to grandchildren is chosen from these cases (null when the child has no Versions key).
	 */
	protected void addChildren(JiraTask parent, JSONObject parentJSON,
			String copyVersions) {
		List<JiraTask> children = parent.getChildtasks();
		JSONArray parentArray = new JSONArray();
		if (children != null && !children.isEmpty()) {
			String parentId = parent.getId();
			for (JiraTask child : children) {
				String childId = child.getId();
				// A child listed here whose parent id names another task is skipped, so it appears
				// only under its own parent.
				if (!parentId.equals(child.getParentId())) {
					continue;
				}
				if (TaskIdentifiers.isProjectId(childId)) {
					continue;
				}
				JSONObject childJSON = jsonById.get(childId);

				if (childJSON != null) {
					String versions = null;
					if (childJSON.containsKey("Versions")) {
						versions = childJSON.getString("Versions");
						if ("-1".equals(versions)) {

							childJSON.put("Versions", copyVersions);
						} else {
							versions = copyVersions;
						}
					}
					// exportedIds keeps a child already placed under another parent from being
					// nested twice.
					if (exportedIds.contains(childId)) {
						GanttLog.debug("Duplicate" + childId);
					} else {
						exportedIds.add(childId);
						addChildren(child, childJSON, versions);
						parentArray.add(childJSON);
					}
				} else {
					// A child with no JSON object is only logged, keyed by issue key when one
					// exists.
					ScheduleItem issue = child.getIssue();
					if (issue != null) {
						GanttLog.debug("No found: key = " + issue.getKey()
								+ " id = " + childId);
					} else {
						GanttLog.debug("No found: " + childId);
					}
				}
			}
		}
		// children is set only when at least one child was attached, so leaves carry no empty
		// array.
		if (!parentArray.isEmpty()) {
			parentJSON.put("children", parentArray);
		}
	}

	/**
	 * Returns the dependency objects collected by toJson; the array stays empty until toJson has
	 * run.
	 */
	public String getJson() {
		return rootArray.toString();
	}

	/**
	 * Builds a synthetic project row with blank issue fields. Name and percent done come from the
	 * registry's project task when present, otherwise from the project itself.
	 */
	protected JSONObject createProjectNode(Project2 project) {
		JSONObject item = new JSONObject();
		String projectId = TaskIdentifiers.toProjectId(project);

		JiraTask node = taskList.getTaskById(projectId);
		String name;
		Integer percentDone;
		percentDone = project.getResolvedPercent((Issue2) null);

		if (node != null) {
			name = node.getName();
			percentDone = node.getPercentDone();
		} else {
			name = project.getName();
		}

		item.put("Id", projectId);
		item.put("Name", GanttJson.escapeHtml(name));

		item.put("BaselineEndDate", "");
		item.put("BaselineStartDate", "");
		item.put("BaselineTimeEmpty", false);
		item.put("Scheduled", "Auto");

		item.put("children", new JSONArray());
		item.put("IssueKey", "");
		item.put("IssueTypeId", "-1");
		item.put("ProjectId", projectId);
		if (percentDone != null) {
			item.put("PercentDone", percentDone);
		}
		item.put("Priority", "");
		item.put("Reporter", "");
		item.put("Responsible", project.getLead().getField(
				""));
		item.put("Status", "");
		item.put("Type", "project");

		item.put("expanded", true);

		return item;
	}
}
