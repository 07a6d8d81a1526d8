package com.obvelin.jira.core;

import com.obvelin.jira.calc.TaskBuilder;
import com.obvelin.jira.calc.TaskTreeBuilder;
import com.obvelin.jira.data.ScheduleException;
import com.obvelin.jira.data.ScheduleItem;
import com.obvelin.jira.data.Session;
import com.obvelin.jira.model.DependencyType;
import com.obvelin.jira.model.JiraTask;
import com.obvelin.jira.model.TaskRegistry;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * This class is to provide APIs to manage project plan issue dependencies.
 */
public class DependencySchedule {

	/**
	 * Ensure that the four dependency issue link types exist, as follows.
	 * Otherwise, create them.
	 * 
	 * 	Finish-to-Start Dependency : FS-depends on/is FS-depended by
	 * 	Finish-to-Finish Dependency : FF-depends on/is FF-depended by
	 * 	Start-to-Finish Dependency : SF-depends on/is SF-depended by
	 *  Start-to-Start Dependency : SS-depends on/is SS-depended by
	 * 
	 */
	public static void initDependencyTypes() {
		// Only the Finish-to-Start type is checked. When it exists, none of the four types is
		// created, even if one of the other three is absent.
		try {
			if (!JiraHelper2.issueLinkTypeExists("Finish-to-Start Dependency")) {
				JiraHelper2.createIssueLinkType("Finish-to-Start Dependency",
						"FS-depends on", "is FS-depended by");
				JiraHelper2.createIssueLinkType("Finish-to-Finish Dependency",
						"FF-depends on", "is FF-depended by");
				JiraHelper2.createIssueLinkType("Start-to-Finish Dependency",
						"SF-depends on", "is SF-depended by");
				JiraHelper2.createIssueLinkType("Start-to-Start Dependency",
						"SS-depends on", "is SS-depended by");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// This runs even when creation failed, so each type's link id comes from whatever link
		// types exist at this point.
		initTypeLabels();
	}

	private static void initTypeLabels() {
		try {
			for (DependencyType type : DependencyType.values()) {
				// addDependency and removeDependency do nothing while a type's link id is null, so
				// this lookup must run before them. An exception stops the loop and leaves the
				// remaining types unchanged.
				type.setLag(JiraHelper2.getIssueLinkTypeId(type.getLabel()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks if the given issue has a normal dependency link.
	 * 
	 * @param issue
	 *            the given Jira issue
	 * @return boolean value representing whether the given issue has a normal
	 *         dependency link
	 */
	public static boolean hasDependencyLink(ScheduleItem issue) {
		// Returns true at the first outward link of any of the four dependency types whose linked
		// item has a task.
		Collection<Session> links = JiraHelper2.getOutwardLinks(issue.getId());
		for (Session link : links) {
			String linkTypeName = link.getLinkTypeName();
			if ("Finish-to-Start Dependency".equals(linkTypeName)
					|| "Finish-to-Finish Dependency".equals(linkTypeName)
					|| "Start-to-Finish Dependency".equals(linkTypeName)
					|| "Start-to-Start Dependency".equals(linkTypeName)) {
				
				ScheduleItem issue2 = link.getDestinationIssue();
				if (TaskUtils.hasTask(issue2)) {
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * If the given task's Start-to-Start or Finish-to-Start dependencies are valid,
	 * return the earliest start time that it really can start. If no such
	 * dependency exists for the task, return null.
	 * 
	 * @param scheduler
	 *            The TaskScheduler which contains all the needed information
	 *            for calculation.
	 * @param issue
	 *            The task to be moved
	 * @return The earliest start time, or null if no such dependency exists.
	 */
	public static Calendar computeEarliestStart(TaskScheduler scheduler,
			ScheduleItem issue, TaskRegistry registry) {
		// Stays null when no Start-to-Start or Finish-to-Start link qualifies.
		Calendar start = null;
		// The builder is used only for linked items that are not yet in the registry.
		TaskBuilder builder = new TaskTreeBuilder();
		Collection<Session> links = JiraHelper2.getOutwardLinks(issue.getId());
		for (Session link : links) {
			JiraTask task = null;
			String linkTypeName = link.getLinkTypeName();
			if ("Start-to-Start Dependency".equals(linkTypeName)) {
				
				ScheduleItem issue2 = link.getDestinationIssue();
				Long taskId = issue2.getId();
				// A link counts only when the linked item has a task and the link's project id
				// equals this issue's id.
				if (TaskUtils.hasTask(issue2) && issue.getId().equals(link.getSourceId())) {
					// The registry is keyed by the id as a string.
					task = registry.getTaskById(taskId + "");
					if (task == null) {
						task = builder.createTask(scheduler, issue2, registry);
					}
                    // A Start-to-Start link uses the predecessor's start as is. When the start is
                    // missing, it falls back to the end date and then to the creation time, and
                    // that fallback is passed to shiftDate with the task's duration and -1.
                    Calendar time = task.getStartDate();
                    if (time == null) {
						time = task.getEndDate();
						if (time == null) {
							Timestamp created = issue2.getResolutionDate();
							if (created != null) {
								time = GregorianCalendar.getInstance();
								time.setTime(created);
							}
						}
						
						if (time != null) {
							time = scheduler.shiftDate(time,
									task.getDuration(), -1, issue,
									false);
						}
					}
					// Across all links, the latest candidate wins. The clone keeps the one-second
					// adjustment below from changing the task's own calendar.
					if (start == null || (time != null && start.before(time))) {
						start = time == null ? null : (Calendar)time.clone();
					}
				}
			}
			if ("Finish-to-Start Dependency".equals(linkTypeName)) {
				
				ScheduleItem issue2 = link.getDestinationIssue();
				Long taskId = issue2.getId();
				if (TaskUtils.hasTask(issue2) && issue.getId().equals(link.getSourceId())) {
					if (task == null) {
						task = registry.getTaskById(taskId + "");
						if (task == null) {
							task = builder.createTask(scheduler, issue2, registry);
						}
					}
					// A Finish-to-Start link uses the predecessor's end, falling back to its
					// creation time with no shift.
					Calendar time = task.getEndDate();
					if (time == null) {
						Timestamp created = issue2.getResolutionDate();
						if (created != null) {
							time = GregorianCalendar.getInstance();
							time.setTime(created);
						}
					}
					if (start == null || (time != null && start.before(time))) {
						start = time == null ? null : (Calendar)time.clone();
					}
				}
			}
		}
		// A start that DateUtils.isEndOfDay accepts is moved one second forward.
		if (start != null && DateUtils.isEndOfDay(start)) {
			start.add(Calendar.SECOND, 1);
		}
		return start;
	}
	
	/**
	 * If the given task's Finish-to-Finish or Start-to-Finish dependencies are valid,
	 * return the latest finish time that it really can finish. If no Finish-to-Finish 
	 * or Start-to-Finish dependency exists for the task, return null.
	 * 
	 * @param scheduler
	 *            The TaskScheduler which contains all the needed information
	 *            for calculation.
	 * @param issue
	 *            The Jira issue corresponding to the task.
	 * @return The latest finish time.
	 */
	public static Calendar computeLatestFinish(TaskScheduler scheduler,
			ScheduleItem issue, TaskRegistry registry) {
		// Stays null when no Start-to-Finish or Finish-to-Finish link qualifies.
		Calendar finish = null;
		TaskBuilder builder = new TaskTreeBuilder();
		Collection<Session> links = JiraHelper2.getOutwardLinks(issue.getId());
		for (Session link : links) {
			String linkTypeName = link.getLinkTypeName();
			JiraTask task = null;
			if ("Start-to-Finish Dependency".equals(linkTypeName)) {
				
				ScheduleItem issue2 = link.getDestinationIssue();
				Long taskId = issue2.getId();
				if (TaskUtils.hasTask(issue2) && issue.getId().equals(link.getSourceId())) {
					task = registry.getTaskById(taskId + "");
					if (task == null) {
						task = builder.createTask(scheduler, issue2, registry);
					}
                    // A Start-to-Finish link uses the same start, end and creation fallback chain
                    // as Start-to-Start above.
                    Calendar time = task.getStartDate();
                    if (time == null) {
						time = task.getEndDate();
						if (time == null) {
							Timestamp created = issue2.getResolutionDate();
							if (created != null) {
								time = GregorianCalendar.getInstance();
								time.setTime(created);
							}
						}
						if (time != null) {
							time = scheduler.shiftDate(time,
									task.getDuration(), -1, issue,
									false);
						}
					}
					// Across all links, the latest candidate wins. The clone keeps the adjustments
					// below and the caller's from changing the task's own calendar.
					if (finish == null || (time != null && finish.before(time))) {
						finish = time == null ? null : (Calendar) time.clone();
					}
				}
			}
			if ("Finish-to-Finish Dependency".equals(linkTypeName)) {
				
				ScheduleItem issue2 = link.getDestinationIssue();
				Long taskId = issue2.getId();
				
				if (TaskUtils.hasTask(issue2) && issue.getId().equals(link.getSourceId())) {
					if (task == null) {
						task = registry.getTaskById(taskId + "");
						if (task == null) {
							task = builder.createTask(scheduler, issue2, registry);
						}
					}
					// A Finish-to-Finish link uses only the end date, with no creation-time
					// fallback.
					Calendar time = task.getEndDate();
					if (finish == null || (time != null && finish.before(time))) {
						finish = time == null ? null : (Calendar) time.clone();					}
				}
			}
		}
		// A finish that DateUtils.isMidnight accepts is moved one second back.
		if (finish != null && DateUtils.isMidnight(finish)) {
			finish.add(Calendar.SECOND, -1);
		}
		return finish;
	}

	/**
	 * From and To are written as strings and Type as the integer value.
	 */
	static JSONObject toDependencyJson(Long sourceId, Long targetId, Integer type) {
		JSONObject obj = new JSONObject();
		obj.put("From",  "" + sourceId);
        obj.put("To",  "" + targetId);
        obj.put("Type", type);
        return obj;
	}

	/**
	 * Appends JSON descriptions of the dependency links of the given type that
	 * target the given issue to the given JSON array.
	 * 
	 * @param array
	 *            a JSON array to be appended to
	 * @param issue
	 *            the target issue
	 * @param key
	 *            the type of the dependency link
	 * @param type
	 *            the corresponding dependency type
	 */
	@SuppressWarnings("unchecked")
	static void appendDependencyJson(JSONArray array,
			ScheduleItem issue, String key, DependencyType type) {
		// Ids come from the issue's outward links named by the given key. Each id is written as
		// From, with the issue as To.
		List<Long> inwards = getLinkedTaskIds(issue.getId(), key);
		if (inwards != null && inwards.size() > 0) {
			for (Long id : inwards) {
				array.add(toDependencyJson(id, issue.getId(), type.getCode()));
			}
		}
	}

	/**
	 * Holds the current path in a field, so each search needs its own instance, as
	 * findDependencyPath creates.
	 */
	static class DependencyPathSearch {
		
		protected Stack<ScheduleItem> path = new Stack<ScheduleItem>();
		
		List<ScheduleItem> findPath(long sourceId, long targetId) {
			// On success the returned list is this same stack.
			if (visitDependencies(sourceId, targetId, new HashSet<Long>())) {
				return path;
			}
			return Collections.emptyList();
		}

		boolean visitDependencies(long sourceId, long targetId, Collection<Long> visited) {
			// An id that was already visited is not explored again and does not count as found.
			if (visited.contains(sourceId)) {
				return false;
			}
			
			visited.add(sourceId);
			
			ScheduleItem task = JiraHelper2.getIssueById(sourceId);
			
			// Each item is pushed before its inward links are explored, and popped when none of
			// them leads to the target. On success the path therefore holds only the chain that
			// was followed.
			path.push(task);
			
			Collection<Session> links = JiraHelper2.getInwardLinks(sourceId);
            for (Session link : links) {
                for (DependencyType dType : DependencyType.values()) {
                    if (link.getLinkTypeName().equals(dType.getLabel())) {
                        // The link's project id is taken as the id of the other end of the link.
                        long sourceId2 = link.getSourceId();
                        // The target itself is never pushed. The path runs from the starting id to
                        // the last item before the target.
                        if (sourceId2 == targetId) {
                        	return true;
                        }
                        
                        if (visitDependencies(sourceId2, targetId, visited)) {
                            return true;
                        }
                    }
                }
            }
			
			path.pop();

			return false;
		}
	}
	
	
	/**
	 * Finds all dependency relationships for the given issue id and generates
	 * the path from the tip of the target to the source. The result is a list
	 * of nodes containing the target node and all its predecessors all the way
	 * to the source.
	 * 
	 * @param sourceId
	 *            The source issue id
	 * @param targetId
	 *            The target issue id
	 * @return A List of ScheduleItem.
	 */
	static List<ScheduleItem> findDependencyPath(long sourceId, long targetId) {
		// Returns an empty list when no chain is found.
		return new DependencyPathSearch().findPath(sourceId, targetId);
	}

	/**
	 * Adds a new dependency link of given type between source and target. The
	 * source, target and type are specified by their ID numbers.
	 * 
	 * @param targetId
	 *            the target issue
	 * @param sourceId
	 *            the source issue
	 * @param typeId
	 *            the dependency type, represented by a string
	 * @throws ScheduleException 
	 */
	public static String addDependency(String targetId, String sourceId, String typeId)
			throws ScheduleException {
		
		// Caches are cleared before any check, so a rejected or ignored request still clears them.
		RelatedIssueCache.clearIssueCaches(JiraHelper2.getIssueById(Long.parseLong(sourceId)));
		RelatedIssueCache.clearIssueCaches(JiraHelper2.getIssueById(Long.parseLong(targetId)));
			
		// A non-numeric id or type throws NumberFormatException.
		int value = Integer.parseInt(typeId);
		DependencyType type = DependencyType.fromCode(value);
		Long linkTypeId = type.getLag();
		if (linkTypeId == null) {
			return null;
		}
		
		long source = Long.parseLong(sourceId);
		long target = Long.parseLong(targetId);

		// Searches from source through the issues that depend on it. If target already depends on
		// source, the new link would close a cycle: it is not created and the chain is returned as
		// JSON. A null return means the link was created or the type's link id is unknown.
		List<ScheduleItem> path = findDependencyPath(source, target);
		if (path.size() > 0) {
			return GanttJson.toItemsJson(path);
		}
		JiraHelper2.createIssueLink(source, target, linkTypeId);
				
		return null;
	}

	/**
	 * Removes the existing dependency link of the given type between source and
	 * target. The source, target and type are specified by their ID numbers.
	 * 
	 * @param targetId
	 * @param sourceId
	 * @param typeId
	 * @throws ScheduleException 
	 */
	public static void removeDependency(String targetId, String sourceId, String typeId)
			throws ScheduleException {
		
		RelatedIssueCache.clearIssueCaches(JiraHelper2.getIssueById(Long.parseLong(sourceId)));
		RelatedIssueCache.clearIssueCaches(JiraHelper2.getIssueById(Long.parseLong(targetId)));
			
		int value = Integer.parseInt(typeId);
		DependencyType type = DependencyType.fromCode(value);
		Long linkTypeId = type.getLag();
		if (linkTypeId == null) {
			return;
		}
		
		// Nothing happens when no link of that type joins the two issues.
		Session link = JiraHelper2.getIssueLink(Long.parseLong(sourceId), Long.parseLong(targetId), linkTypeId);
		if (link != null) {
			link.remove();
		}
	}

        /**
         * Matches the link name exactly, over outward links only. Never returns null; the list is
         * empty when no link matches.
         */
        public static List<Long> getLinkedTaskIds(Long sourceId, String linkTypeName) {
		List<Long> ids = new ArrayList<Long>();
		Collection<Session> links = JiraHelper2.getOutwardLinks(sourceId);
        for (Session link : links) {
        	if (link.getLinkTypeName().equals(linkTypeName)) {
                ids.add(link.getDestinationId());
        	}
        }
		return ids;
	}
	
	/**
	 * Generate a string listing all issues that have dependencies with the
	 * given one. This represents the issue's predecessor list. The composing
	 * format of the string is like this: "1FS-2FF-3SF-4SS", where the numbers
	 * represent issues, and the suffixes represent the types of links.
	 * 
	 * @param issue2
	 *            The Jira issue for which to generate the predecessor string.
	 * @param separator the separator char
	 * @return A String containing all the dependency items.
	 */
	public static String describePredecessors(ScheduleItem issue2, char separator) {
		String predecessors = "";
		Collection<Session> links = JiraHelper2.getInwardLinks(issue2.getId());
		for (Session link : links) {
			for (DependencyType type : DependencyType.values()) {
				String sep = type.getAbbreviation();
				if (link.getLinkTypeName().equals(type.getLabel())) {
					ScheduleItem related = link.getSourceIssue();
					// For example, status "12", prefix "FS" and separator '-' give "12FS-".
					String identifier = related.getKey() + sep + separator;
					// An entry that is already contained in the string is not added again.
					if (predecessors.indexOf(identifier) == -1) {
						predecessors += identifier;
					}
				}
			}
		}
		// Drops the trailing separator. With no links the result is "".
		if (!predecessors.equals("")) {
			predecessors = predecessors.substring(0, predecessors.length() - 1);
		}
		return predecessors;
	}
	
	/**
	 * Generate a string listing all issues that have dependencies with the
	 * given one. This represents the issue's successor list. The composing
	 * format of the string is like this: "1FS-2FF-3SF-4SS", where the numbers
	 * represent issues, and the suffixes represent the types of links.
	 * 
	 * @param issue2
	 *            The Jira issue for which to generate the successor string.
	 * @param separator the separator char
	 * @return A String containing all the dependency items.
	 */
	public static String describeSuccessors(ScheduleItem issue2, char separator) {
		// Mirrors describePredecessors, but over outward links and their scheduled items.
		String predecessors = "";
		Collection<Session> links = JiraHelper2.getOutwardLinks(issue2.getId());
		for (Session link : links) {
			for (DependencyType type : DependencyType.values()) {
				String sep = type.getAbbreviation();
				if (link.getLinkTypeName().equals(type.getLabel())) {
					ScheduleItem related = link.getDestinationIssue();
					String identifier = related.getKey() + sep + separator;
					if (predecessors.indexOf(identifier) == -1) {
						predecessors += identifier;
					}
				}
			}
		}
		if (!predecessors.equals("")) {
			predecessors = predecessors.substring(0, predecessors.length() - 1);
		}
		return predecessors;
	}

}
