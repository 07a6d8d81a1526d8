/*
 * Imports a schedule file into a project by picking an MPXJ reader from the file extension and
 * reading all of its tasks. The descendants of the first task, down to a chosen depth, are header
 * tasks that can become versions or components; the other named tasks become issues. importProject
 * runs a fixed sequence (prepareTasks, buildIssuesAndDateRange, the linking steps, then
 * finishIssues), and the steps share state through instance maps keyed by MPXJ task unique ID.
 * Issues changed by the linking steps are held in the issuesById cache and saved together at the
 * end.
 */
package com.obvelin.jira.plugins;

import com.atlassian.jira.exception.IssueNotFoundException;
import com.obvelin.jira.core.DataStoreFacade;
import com.obvelin.jira.core.DateUtils;
import com.obvelin.jira.core.GanttIssueActions;
import com.obvelin.jira.core.IssueLinkUtil;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.core.GanttFieldSupport;
import com.obvelin.jira.data.Allocation;
import com.obvelin.jira.data.Component;
import com.obvelin.jira.data.Issue2;
import com.obvelin.jira.data.Project2;
import com.obvelin.jira.data.ScheduleException;
import com.obvelin.jira.data.ScheduleItem;
import com.obvelin.jira.data.Task2;
import com.obvelin.jira.errors.LookupException;
import com.obvelin.jira.model.DependencyType;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.plugins.service.gantt.GanttService;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.sf.mpxj.Duration;
import net.sf.mpxj.MPXJException;
import net.sf.mpxj.ProjectFile;
import net.sf.mpxj.Relation;
import net.sf.mpxj.Resource;
import net.sf.mpxj.ResourceAssignment;
import net.sf.mpxj.Task;
import net.sf.mpxj.TaskMode;
import net.sf.mpxj.TimeUnit;
import net.sf.mpxj.asta.AstaFileReader;
import net.sf.mpxj.mpd.MPDDatabaseReader;
import net.sf.mpxj.mpp.MPPReader;
import net.sf.mpxj.mpx.MPXReader;
import net.sf.mpxj.mspdi.MSPDIReader;
import net.sf.mpxj.planner.PlannerReader;
import net.sf.mpxj.primavera.PrimaveraPMFileReader;
import net.sf.mpxj.primavera.PrimaveraXERFileReader;

/**
 * Project detailed info importer.
 *
 */
public class ProjectImporter {
    /**
     * Index of the task text field read as an existing issue id when importProject is called with
     * useIds set.
     */
    private static final int DEFAULT_LEVEL = 1;

    /**
     * Every task accepted for import by prepareTasks, keyed by unique ID; getImportDepth uses it
     * to decide which ancestors count as imported.
     */
    private HashMap<Integer, Task> tasksByUniqueId;
    /**
     * Maps each imported task's unique ID to the id of the issue created or updated for it; every
     * linking step and the final id list read from it.
     */
    private HashMap<Integer, Long>  issueIdsByTaskId;
    /**
     * Header task unique ID to version id, filled only when the tracking system is "V";
     * linkParentIssues and linkParentTasks read it.
     */
    private HashMap<Integer, Long>  versionIdsByTaskId;
    /**
     * Header task unique ID to component id, filled only when the tracking system is "C".
     */
    private HashMap<Integer, Long>  componentIdsByTaskId;
    /**
     * Descendants of the first file task, collected to the requested depth in prepareTasks.
     */
    private List<Task> headerTasks;
    /**
     * Tasks that become issues; buildIssuesAndDateRange reorders this list in place, so later
     * steps see the sorted order.
     */
    private List<Task> importTasks;

    /**
     * Assignable users of the target project, set in prepareTasks; findResourceMatch reads it, so
     * prepareTasks must run first.
     */
    private Collection<Issue2> resourceMappings; 
    private ModuleBase context;
    
	/**
	 * Only the two task lists are cleared again in importProject; the maps and the issue cache
	 * keep their entries for the life of the instance.
	 */
	public ProjectImporter(ModuleBase context) {
        tasksByUniqueId = new HashMap<Integer, Task>();
        issueIdsByTaskId = new HashMap<Integer, Long>();
        versionIdsByTaskId = new HashMap<Integer, Long>();
        componentIdsByTaskId = new HashMap<Integer, Long>();
        this.headerTasks = new ArrayList<Task>();
        this.importTasks = new ArrayList<Task>();
		this.context = context;
	}

	/**
     * Cache storing read issues (for repeated access performance optimization).
     * Maps issue ids to actual issue revisions relevant for the current import.
     */
    private HashMap<Long, ScheduleItem> issuesById = new HashMap<Long, ScheduleItem>();

    /*
     * This is a utility class returned by
     * {@link ProjectImporter#findResourceMatch(Task, Project2) findResourceMatch}
     * method.
     */
    static class ResourceMatch {
        /**
         * Resource key corresponding to a valid System user.
         */
        protected String resourceKey;

        /**
         * Assignment corresponding to {@code resourceKey}.
         */
        protected ResourceAssignment assignment;

        /**
         * Pairs the assignment whose resource name matched with the key taken from the matching
         * entry's getField result.
         */
        public ResourceMatch(ResourceAssignment assignment,
                String resourceKey) {
            this.assignment = assignment;
            this.resourceKey = resourceKey;
        }

        public String getResourceKey() {
            return resourceKey;
        }

        public ResourceAssignment getAssignment() {
            return assignment;
        }
    }

    /**
     * Reads provided <code>inputStream</code> and creates Gantt Tasks and
     * Sub-Tasks if needed.
     * <p/>
     *
     * @param inputStream
     *            inputStream of one of the supported file formats.
     * @param fileName
     *            filename, whose extension we will rely on to tell which file
     *            type it is.
     * @param projectId
     *            ID of the project we are eventually importing to.
     * @return a textual report with the number of imported tasks, the number
     *         of created dependency and sub-task links, the imported date
     *         range and the ids of the created issues.
     * @throws MPXJException
     * @throws java.io.FileNotFoundException
     * @throws com.obvelin.jira.data.ScheduleException
     *          in case of any error.
     */
    public String importProject(InputStream inputStream, String fileName,
            String projectId, String projectName, String linkType, String versionMapping,
            String componentMapping, String fixForPatternNameId, String groupMapping, String trackingSystem,
            String versionAndComponentLevel, boolean useIds) throws MPXJException, FileNotFoundException,
            ScheduleException {
        // Matching is case-insensitive because the name is lower-cased first, so "Plan.MPP"
        // selects the same reader as "plan.mpp"; both ".mspid" and ".xml" use MSPDIReader. Any
        // other extension throws before the stream is read.
        ProjectFile file = null;
        String fileNameCopy = new String(fileName).toLowerCase();
        if (fileNameCopy.endsWith(".mpx")) {
            MPXReader reader = new MPXReader();
            file = reader.read(inputStream);
        } else if (fileNameCopy.endsWith(".mpp")) {
            MPPReader reader = new MPPReader();
            file = reader.read(inputStream);
        } else if (fileNameCopy.endsWith(".mpd")) {
            MPDDatabaseReader reader = new MPDDatabaseReader();
            file = reader.read(inputStream);
        } else if (fileNameCopy.endsWith(".mspid")) {
            MSPDIReader reader = new MSPDIReader();
            file = reader.read(inputStream);
        }else if (fileNameCopy.endsWith(".xml")) {
            MSPDIReader reader = new MSPDIReader();
            file = reader.read(inputStream);
        } else if (fileNameCopy.endsWith(".planner")) {
            PlannerReader reader = new PlannerReader();
            file = reader.read(inputStream);
        } else if (fileNameCopy.endsWith(".xer")) {
            PrimaveraXERFileReader reader = new PrimaveraXERFileReader();
            file = reader.read(inputStream);
        } else if (fileNameCopy.endsWith(".pm")) {
            PrimaveraPMFileReader reader = new PrimaveraPMFileReader();
            file = reader.read(inputStream);
        } else if (fileNameCopy.endsWith(".asta")) {
            AstaFileReader reader = new AstaFileReader();
            file = reader.read(inputStream);
        }else {
            throw new PluginException(JiraHelper2.getText2("gantt.import.error.noTask"));
        }

        // Cleared so that a repeated call on the same instance does not append to the previous
        // run's task lists.
        headerTasks.clear();
        importTasks.clear();
        // A copy is made because prepareTasks removes the header task and possibly the header
        // descendants from this list.
        List<Task> mpxjTasks = new ArrayList<Task>(file.getAllTasks());
        if (mpxjTasks.isEmpty()) {
            throw new PluginException(JiraHelper2.getText2("gantt.import.error.wrongFormat"));
        }
        prepareTasks(mpxjTasks, projectId, trackingSystem, versionAndComponentLevel);
        String duration = buildIssuesAndDateRange(importTasks, projectId, projectName, linkType,
                                                  versionMapping, componentMapping, groupMapping, useIds);
        int dependencyLinkSize = 0;
        int subTaskLinkSize = 0;
        // Version and component hierarchy is linked only when the first task had descendants
        // within the requested depth.
        if (!headerTasks.isEmpty()) {
            linkParentIssues(projectId);
        }
        // With a single imported task there is no parent or dependency to link, so both counters
        // stay 0.
        if (importTasks.size() > 1) {
            linkParentTasks();
            subTaskLinkSize = linkSubtasks(importTasks, projectName, linkType);
            dependencyLinkSize = linkDependencies(importTasks);
        }
        // A non-empty value is a comma-separated list of allocation ids that receive every
        // imported issue.
        if (!fixForPatternNameId.equals("")) {
            linkIssuesToVersions(fixForPatternNameId);
        }
        // Must run last: it saves every issue cached by linkParentTasks and linkSubtasks, and
        // edits made before this call are otherwise not written.
        finishIssues();
        // Example result: "taskSize : 3, dependencyLinkSize : 1, subTaskLinkSize
        // :2,startDate:'...',endDate:'...', ids : [10,11,12]".
        return "taskSize : " + importTasks.size() + ", dependencyLinkSize : " + dependencyLinkSize
               + ", subTaskLinkSize :" + subTaskLinkSize + "," + duration + ", ids : " + formatIssueIds();
    }

    /**
     * Joins the issue ids with commas inside brackets, for example "[10,11]", or "[]" when nothing
     * was imported. The order follows HashMap iteration, not import order.
     */
    protected String formatIssueIds() {
        StringBuilder children = new StringBuilder();
        children.append("[");
        boolean flag = true;
        for (Map.Entry<Integer, Long> entry : issueIdsByTaskId.entrySet()) {
            if (flag) {
                flag = false;
            } else {
                children.append(',');
            }
            children.append(entry.getValue());
        }
        children.append("]");

        return children.toString();
    }

    private boolean mapVersionsAndComponents(List<Task> headerCandidates,
                                             String projectId, String trackingSystem) {
        // "-1", null and blank all mean no tracking; the literal is compared first so a null value
        // does not fail. Any other value returns true, even when it is neither "V" nor "C" and
        // nothing is mapped, and prepareTasks then drops the header tasks from the import.
        if ("-1".equals(trackingSystem) || trackingSystem == null || trackingSystem.trim().length() == 0) {
            return false;
        }

        Project2 project = JiraHelper2.getProjectByKeyOrId(projectId);
        for (Task task : headerCandidates) {
            if (task != null) {
                // "V" reuses a version with the task's name or creates one. The id string returned
                // by createVersion is parsed, so a non-numeric reply throws NumberFormatException.
                if ("V".equals(trackingSystem)) {
                    Task2 version = project.getTask(task.getName());
                    if (version == null) {
                        String string = GanttService.createVersion(task.getName(), "-1", "", "", "",
                                                                   "", projectId);
                        Long longValue = Long.parseLong(string);
                        versionIdsByTaskId.put(task.getUniqueID(), longValue);
                    } else {
                        versionIdsByTaskId.put(task.getUniqueID(), version.getId());
                    }
                } else if ("C".equals(trackingSystem)) {
                    Component component = project.getComponent(task.getName());
                    if (component == null) {
                        String string = GanttService.createComponent(projectId, task.getName(), "", "", "0", "");
                        Long longValue = Long.parseLong(string);
                        componentIdsByTaskId.put(task.getUniqueID(), longValue);
                    } else {
                        componentIdsByTaskId.put(task.getUniqueID(), component.getId());
                    }
                }
            }
        }
        return true;
    }

    /**
     * The depth arrives as text and is parsed here; for example "2" collects children and
     * grandchildren of the header task.
     */
    private List<Task> collectSubtasks(Task task, String depth) {
        List<Task> children = new ArrayList<Task>();
        collectChildTasks(task, children, Integer.parseInt(depth));
        return children;
    }

    /**
     * recursively collects child tasks of a parent task up to specified depth
     * value.
     *
     * @param parent
     * @param tasks
     * @param maxDepth
     *            negative depth values are considered 'all levels', 0 collects
     *            nothing, 1,2, etc. define maximum depth to collect
     */
    static void collectChildTasks(Task parent, List<Task> tasks, int maxDepth) {
        // The depth is decremented before recursing, so 0 stops at once and a negative start never
        // reaches 0. Tasks are added in pre-order: each child comes before its own descendants.
        if (parent != null && maxDepth != 0) {
            --maxDepth;
            @SuppressWarnings("unchecked")
            List<Task> childTasks = parent.getChildTasks();
            for (Task task : childTasks) {
                tasks.add(task);
                collectChildTasks(task, tasks, maxDepth);
            }
        }
    }

    /**
     * For each header task whose own and parent task both have an entry, records the parent-child
     * relation through DataStoreFacade: versions are linked with linkTasks(parentId, childId),
     * components with associateComponent.
     */
    private void linkParentIssues(String projectId) {
        Project2 project2 = JiraHelper2.getProjectByKeyOrId(projectId);
        if (versionIdsByTaskId.size() > 0) {
            for (Task task : headerTasks) {
                Task parentTask = task.getParentTask();
                if (parentTask != null && versionIdsByTaskId.containsKey(task.getUniqueID()) &&
                    versionIdsByTaskId.containsKey(parentTask.getUniqueID())) {
                    DataStoreFacade.linkTasks(versionIdsByTaskId.get(parentTask.getUniqueID()), versionIdsByTaskId.get(task.getUniqueID()));
                }
            }
        }
        if (componentIdsByTaskId.size() > 0) {
            for (Task task : headerTasks) {
                Task parentTask = task.getParentTask();
                if ((parentTask != null) && componentIdsByTaskId.containsKey(task.getUniqueID()) &&
                    componentIdsByTaskId.containsKey(parentTask.getUniqueID())) {
                    DataStoreFacade.associateComponent(project2, componentIdsByTaskId.get(parentTask.getUniqueID()),
                            componentIdsByTaskId.get(task.getUniqueID()));
                }
            }
        }
    }

    /**
     * For each imported task, climbs to the nearest ancestor that was mapped to a version, then
     * walks from the task back up to that ancestor. Each issue along the way gets that single
     * version as its fix version, replacing any earlier value, and is put in the cache for
     * finishIssues. processedTasks keeps a shared upward path from being assigned twice.
     */
    private void linkParentTasks() throws ScheduleException {
        HashSet<Task> processedTasks = new HashSet<Task>();

        if (versionIdsByTaskId.size() > 0) {
            for (Task task : importTasks) {
                if (processedTasks.contains(task)) {
                    continue;
                }
                processedTasks.add(task);
                Task parentTask = task.getParentTask();
                // Stops at the first ancestor that has a version id; if none is found the task
                // keeps the versions set during issue creation.
                while (parentTask != null) {
                    if (versionIdsByTaskId.containsKey(parentTask.getUniqueID())) {
                        break;
                    }
                    parentTask = parentTask.getParentTask();
                }
                if (parentTask == null) {
                    continue;
                }

                Long packageId = versionIdsByTaskId.get(parentTask.getUniqueID());

                // Every task on the path from the imported task up to, but not including, the
                // mapped ancestor is updated; the walk ends early at a task already handled from
                // another branch.
                while (task != null) {
                    processedTasks.add(task);
                    // Intermediate ancestors are looked up in issueIdsByTaskId too, so each of
                    // them must also have an issue.
                    ScheduleItem item = loadIssue(issueIdsByTaskId.get(task.getUniqueID()));
                    item.setFixVersionIds(new Long[]{packageId});
                    cacheIssue(item);
                    task = task.getParentTask();
                    if (processedTasks.contains(task)) {
                        break;
                    }
                    if (task == parentTask) {
                        break;
                    }
                }

            }
        }

        // The same path walk runs again for components, with a fresh visited set so version
        // processing does not hide any task.
        processedTasks.clear();
        if (componentIdsByTaskId.size() > 0) {
            for (Task task : importTasks) {
                if (processedTasks.contains(task)) {
                    continue;
                }
                processedTasks.add(task);
                Task parentTask = task.getParentTask();
                while (parentTask != null) {
                    if (componentIdsByTaskId.containsKey(parentTask.getUniqueID())) {
                        break;
                    }
                    parentTask = parentTask.getParentTask();
                }
                if (parentTask == null) {
                    continue;
                }
                // Resolved once per task; every issue on the path gets a list holding only this
                // component, replacing the components chosen from componentMapping.
                Component component = JiraHelper2.getComponentById(componentIdsByTaskId.get(parentTask.getUniqueID()));

                while (task != null) {
                    processedTasks.add(task);
                    ScheduleItem item = loadIssue(issueIdsByTaskId.get(task.getUniqueID()));
                    List<Component> components = new ArrayList<Component>();
                    components.add(component);
                    item.setComponents(components);
                    cacheIssue(item);
                    task = task.getParentTask();
                    if (processedTasks.contains(task)) {
                        break;
                    }
                    if (task == parentTask) {
                        break;
                    }
                }

            }
        }
    }

    /**
     * Creates or updates one issue per imported task and derives the overall date range, which is
     * returned as "startDate:'...',endDate:'...'". Each issue id is recorded in issueIdsByTaskId
     * for the linking steps.
     */
    private String buildIssuesAndDateRange(List<Task> importTasks, final String projectId2, String projectName,
            String importType, String versionMapping, String componentMapping, String groupMapping, boolean useIds)
            throws ScheduleException {

        GanttFieldSupport.GanttIssueFields support = ServiceRegistry.getInstance().getSessionHelper();
        Project2 project2 = JiraHelper2.getProjectById(Long.valueOf(Long.parseLong(projectId2)));

        String currentKey = JiraHelper2.getCurrentUserKey();
        Date earliestStart = null;
        Date latestFinish = null;
        // Tasks whose parent is not in the import list sort before tasks whose parent is.
        // Collections.sort is stable, so file order is kept within each group. The list is the
        // shared field, so the reordering persists.
        Collections.sort(importTasks, new Comparator<Task>() {
            public int compare(Task obj1, Task obj2) {
                boolean parentScheduled1 = (importTasks.contains(obj1.getParentTask()));
                boolean parentScheduled2 = (importTasks.contains(obj2.getParentTask()));
                if (parentScheduled1 && !parentScheduled2) {
                    return 1;
                }
                if (!parentScheduled1 && parentScheduled2) {
                    return -1;
                }
                return 0;
            }
        });
        for (Task task : importTasks) {
            ScheduleItem issue2 = null;
            // With useIds, text field 1 may hold an existing issue id. A non-numeric value prints
            // a stack trace, and a missing issue is ignored; in both cases a new issue is used.
            if (useIds) {
                String idValue = task.getText(DEFAULT_LEVEL);
                if (idValue != null && !idValue.equals("")) {
                    try {
                        issue2 = JiraHelper2.getIssueById(Long.valueOf(Long.parseLong(idValue)));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    } catch (LookupException e) {
                        // not exist
                    } catch (IssueNotFoundException e) {
                        // not exist
                    }
                }
            }
            // The fallback issue is expected to have no id yet, which later selects creation
            // instead of update.
            if (issue2 == null) {
                issue2 = JiraHelper2.getCurrentIssue();
            }
            Long taskId = issue2.getId();
            issue2.setProjectId(project2.getId());
            issue2.setSummary(task.getName());
            // The projectName argument is used as the issue type id; an empty value falls back to
            // "3". Priority is always "1".
            if (projectName.equals("")) {
                issue2.setIssueTypeId("3");
            } else {
                issue2.setIssueTypeId(projectName);
            }
            issue2.setPriorityId("1");
            java.util.Date createDate = task.getCreateDate();
            if (createDate != null) {
                issue2.setCreated(new Timestamp(createDate.getTime()));
            }
            String notes = task.getNotes();
            if (notes != null && notes.length() > 0) {
                // A fixed marker text is stripped from imported notes before they become the
                // description.
                String temp = notes.replaceAll("Riched20 15.0.4567", "").trim();
                issue2.setDescription(temp);
            }
            if (currentKey != null) {
                issue2.setReporterId(currentKey);
            }

            // The resource must also resolve to a user holder; otherwise the issue goes to the
            // current user or the project lead, but only when unassigned issues are not allowed.
            ResourceMatch tmpResourceMatch = findResourceMatch(task, project2);
            if ((tmpResourceMatch != null)
                    && (JiraHelper2.getUserHolder(tmpResourceMatch.getResourceKey()) != null)) {
                // this is valid User.
                issue2.setAssigneeId(tmpResourceMatch.getResourceKey());
            } else {
            	if (!TimeTrackingSettings.isUnassignedAllowed()) {
                    if (currentKey != null) {
                    	issue2.setAssigneeId(currentKey);
                    } else {
                    	issue2.setAssigneeId(project2.getLeadUserName());
                    }
				}
            }
            
            Collection<Long> ids = new ArrayList<Long>();
            // Comma-separated version ids with an optional "V" prefix: "V10,11" gives fix versions
            // [10, 11]. Any other non-numeric entry throws NumberFormatException.
            if (versionMapping.trim().length() > 0) {
                String[] versionStrs = versionMapping.split(",");
                for (int i = 0; i < versionStrs.length; i++) {
                    String str = versionStrs[i];
                    if (str.startsWith("V")) {
                        str = str.substring(1);
                    }
                    ids.add(Long.parseLong(str));
                }
                issue2.setFixVersionIds(ids.toArray(new Long[ids.size()]));
            }

            Collection<Component> components = project2.getAllComponents();
            Collection<Component> assignedComponents = new ArrayList<Component>();
            // Ids not found among the project's components are silently dropped; "-1" or a blank
            // value leaves components untouched.
            if (componentMapping.trim().length() > 0 && !componentMapping.equals("-1")) {
                String[] componentStrs = componentMapping.split(",");
                for (int i = 0; i < componentStrs.length; i++) {
                    for (Component component : components) {
                        if (component.getId().longValue() == Long.parseLong(componentStrs[i])) {
                            assignedComponents.add(component);
                        }
                    }
                }
                issue2.setComponents(assignedComponents);
            }

            if (groupMapping.trim().length() > 0) {
                String[] tmpGroupStrs = groupMapping.split(",");
                issue2.addLabels(tmpGroupStrs);
            }

            Date ganttStart = null;
            Date ganttFinish = null;
            // Only leaf tasks carry time tracking and dates; summary tasks are created with none
            // of these values.
            if (task.getChildTasks().isEmpty()) {
                // it is leaf
                Long totalTime = null;
                // Time spent prefers actual work when it is positive, otherwise actual duration,
                // even if that duration is zero.
                Duration actualWork = task.getActualWork();
                if (actualWork != null) {
                    long toSeconds = toSeconds(actualWork);
                    if (toSeconds > 0) {
                        totalTime = Long.valueOf(toSeconds);
                    }
                }
                if (totalTime == null) {
                    Duration actualDuration = task.getActualDuration();
                    if (actualDuration != null) {
                        totalTime = Long.valueOf(toSeconds(actualDuration));
                    }
                }

                Long workTime = null;
                // A missing or zero duration yields an original estimate of 0. Otherwise positive
                // work is used, then positive duration; if both are zero no estimate is set.
                if (task.getDuration() == null || task.getDuration().getDuration() == 0) {
                    workTime = Long.valueOf(0);
                } else {
                    Duration work = task.getWork();
                    if (work != null) {
                        long toSeconds = toSeconds(work);
                        if (toSeconds > 0) {
                            workTime = Long.valueOf(toSeconds);
                        }
                    }
                    if (workTime == null) {
                        Duration taskDuration = task.getDuration();
                        if (taskDuration != null) {
                            long toSeconds = toSeconds(taskDuration);
                            if (toSeconds > 0) {
                                workTime = Long.valueOf(toSeconds);
                            }
                        }
                    }
                }
                if (workTime != null) {
                    issue2.setOriginalEstimate(workTime);
                    if (totalTime != null) {
                        // Remaining estimate is work minus time spent, floored at 0: 36000 s
                        // planned and 14400 s spent leave 21600 s; 14400 s planned and 36000 s
                        // spent leave 0.
                        long time = workTime.longValue() - totalTime.longValue();
                        if (time < 0) {
                            time = 0;
                        }
                        issue2.setEstimate(Long.valueOf(time));
                    }
                }
                if (totalTime != null) {
                    issue2.setTimeSpent(totalTime);
                }

				ganttFinish = task.getFinish();
				Calendar calendar = Calendar.getInstance();
				// Only manually scheduled tasks keep their finish. It is moved to the end of its
				// day, widens latestFinish, and becomes the due date when the field support does
				// not take it. Other tasks have their due date cleared and do not affect
				// latestFinish.
				if (ganttFinish != null && task.getTaskMode().getValue() == TaskMode.MANUALLY_SCHEDULED.getValue()) {
					calendar.setTime(ganttFinish);
					DateUtils.setEndOfDay(calendar);
					ganttFinish = calendar.getTime();
					if (latestFinish == null || ganttFinish.getTime() >= latestFinish.getTime()) {
						latestFinish = ganttFinish;
					}
					if (!support.setDates(issue2, null, String.valueOf(ganttFinish.getTime()))) {
						issue2.setDueDate(new Timestamp(ganttFinish.getTime()));
					}
				} else {
					// clear
					issue2.setDueDate((Timestamp) null);
				}

				// Any leaf start is moved to the start of its day and can lower earliestStart. The
				// same Calendar is reused, which is safe because setTime replaces the value.
				ganttStart = task.getStart();
				if (ganttStart != null) {
					calendar.setTime(ganttStart);
					DateUtils.setStartOfDay(calendar);
					ganttStart = calendar.getTime();
					if (earliestStart == null || ganttStart.getTime() <= earliestStart.getTime()) {
						earliestStart = ganttStart;
					}
					support.setDates(issue2, String.valueOf(ganttStart.getTime()), null);
				}

			}

            // New issues are created and then re-read by their new id. Existing issues also get
            // the task's percentage complete and are updated in place.
            if (taskId == null) {
                taskId = JiraHelper2.createIssue(issue2).getId();
                issue2 = JiraHelper2.getIssueById(taskId);
            } else {
                Number completion = task.getPercentageComplete();
                if (completion != null) {
                    support.setFieldFromString(taskId.toString(), completion.toString());
                }
                issue2.update(false);
            }

            // Dates are applied again after saving so that the field support sees the persisted
            // issue; for new issues this is the reloaded copy.
            if (ganttFinish != null) {
                support.setDates(issue2, null, String.valueOf(ganttFinish.getTime()));
            }
            if (ganttStart != null) {
                support.setDates(issue2, String.valueOf(ganttStart.getTime()), null);
            }

            // Zero units are skipped, so only a non-zero allocation from the matched assignment is
            // stored.
            if (tmpResourceMatch != null) {
                Number units = tmpResourceMatch.getAssignment().getUnits();
                if (units != null) {
					Double result = units.doubleValue();
                    if (result.doubleValue() != 0d) {
                   		support.setUnits(issue2, result);
                    }
                }
            }
            issueIdsByTaskId.put(task.getUniqueID(), taskId);
        }
        // Fills a missing bound. With no dates both bounds are now. With only a start, the end is
        // that start adjusted by adjustMidnightToEndOfDay. With only a finish, the start is the
        // beginning of the finish day.
        if (earliestStart == null && latestFinish == null) {
            earliestStart = GregorianCalendar.getInstance().getTime();
            latestFinish = earliestStart;
        } else if (earliestStart != null && latestFinish == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(earliestStart);
            DateUtils.adjustMidnightToEndOfDay(calendar);
            latestFinish = calendar.getTime();
        } else if (earliestStart == null && latestFinish != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(latestFinish);
            DateUtils.setStartOfDay(calendar);
            earliestStart = calendar.getTime();
        }

        return "startDate:'"
                + DateUtils.formatDate(earliestStart, "yyyy-MM-dd HH:mm:ss")
                + "',endDate:'"
                + DateUtils.formatDate(latestFinish, "yyyy-MM-dd HH:mm:ss") + "'";

    }

    private void prepareTasks(List<Task> tasks, String projectId, String trackingSystem,
                              String versionAndComponentLevel) {
        // The first task returned by the file is taken as the header; its descendants up to the
        // requested depth become headerTasks.
        Task headerTask = tasks.get(0);
        Project2 project2 = JiraHelper2.getProjectByKeyOrId(projectId);
        this.resourceMappings = project2.getAssignableUsers();
        headerTasks = collectSubtasks(headerTask, versionAndComponentLevel);
        tasks.remove(headerTask);
        boolean hasVC = mapVersionsAndComponents(headerTasks, projectId, trackingSystem);
        // Header tasks leave the import list only when mapVersionsAndComponents returned true;
        // otherwise they are imported as ordinary issues.
        if (hasVC) {
            tasks.removeAll(headerTasks);
        }
        for (Task task : tasks) {
            String name = task.getName();
            // Tasks with a blank name or containing "<New Task>" are skipped, so they get no issue
            // and are absent from tasksByUniqueId.
            if (name == null || name.trim().length() == 0) {
                continue;
            }
            if (name.indexOf("<New Task>") >= 0) {
                continue;
            }
            tasksByUniqueId.put(task.getUniqueID(), task);
            importTasks.add(task);
        }
    }

    /**
     * Saves every cached issue without a further flag; the order of saves follows HashMap
     * iteration.
     */
    private void finishIssues() {
        for (Entry<Long, ScheduleItem> entry : issuesById.entrySet()) {
            ScheduleItem issue = entry.getValue();
            issue.update(false);
        }
    }

    /**
     * Looks in the internal cache for an issue with the provided id. If not
     * found, then requests remote procedure for such an id.
     *
     * @param id
     *            the target issue id.
     * @return the requested issue.
     */
    protected ScheduleItem loadIssue(Long id) {
        // A cache miss fetches the issue but does not store it; callers must call cacheIssue
        // afterwards for finishIssues to save their edits.
        ScheduleItem result = issuesById.get(id);
        if (null == result) {
            result = JiraHelper2.getIssueById(id);
        }
        return result;
    }

    /**
     * Puts the provided issue to the cache (if not already there).
     *
     * @param issue
     *            the target issue.
     */
    protected void cacheIssue(ScheduleItem issue) {
        // The first instance stored for an id wins. Because loadIssue hands back that same cached
        // object, later edits still reach the stored copy.
        Long id = issue.getId();
        if (!issuesById.containsKey(id)) {
            issuesById.put(id, issue);
        }
    }

    /**
     * Tells the actual level of the provided task, based on its parents
     * belonging to the imported Tree.
     *
     * @param task
     *            the target task.
     * @return how many parents task has.
     */
    protected int getImportDepth(Task task) {
        // Counts consecutive imported ancestors and stops at the first one not in tasksByUniqueId.
        // For example, a task under an imported parent whose own parent is the header returns 1.
        int counter = 0;
        Task parent = task.getParentTask();
        while (parent != null && tasksByUniqueId.containsKey(parent.getUniqueID())) {
            ++counter;
            parent = parent.getParentTask();
        }
        return counter;
    }

    /**
     * Links sub-tasks by recently imported tasks.
     *
     * @param importTasks
     *            recently imported tasks.
     * @param projectName
     *            the issue type used when the parent link is not updated.
     * @param subtaskName
     *            the link type.
     * @throws com.obvelin.jira.data.ScheduleException
     *          in case of any exception.
     */
    private int linkSubtasks(List<Task> importTasks, String projectName, String subtaskName)
            throws ScheduleException {
        // Only pairs where both parent and child have issues are considered, and only when the
        // parent already has parent links. The count rises for each such pair whether or not
        // updateParentById reported a change.
        int creationCounter = 0;
        for (Task task : importTasks) {
            Task parentTask = task.getParentTask();
            if ((parentTask != null)
                    && issueIdsByTaskId.containsKey(parentTask.getUniqueID())
                    && issueIdsByTaskId.containsKey(task.getUniqueID())) {
                long childId = issueIdsByTaskId.get(task.getUniqueID()).longValue();
                ScheduleItem issue2 = loadIssue(childId);
                Long parentId = issueIdsByTaskId.get(parentTask.getUniqueID());

                // When no change is reported the child is given the projectName value; otherwise
                // its description is reset and then set to the link type. Either way the child is
                // cached for the final save.
                if (IssueLinkUtil.hasParentLinks(parentId)) {
                    boolean hasChange = IssueLinkUtil.updateParentById(context, parentId, childId,
                                                                       subtaskName, true);
                    if (!hasChange) {
                        GanttIssueActions.setIssueName(context, issue2, projectName, true);
                    } else {
                        GanttIssueActions.setIssueDescription(context, issue2, null, true);
                        GanttIssueActions.setIssueDescription(context, issue2, subtaskName, true);
                    }
                    ++creationCounter;
                    cacheIssue(issue2);
                }
            }
        }
        return creationCounter;
    }

    private void linkIssuesToVersions(String fixForPatternNameId) throws ScheduleException {
        // Each comma-separated entry must parse as a long. Ids with no allocation are skipped;
        // each found allocation receives the full set of imported issues.
        String[] versionIds = fixForPatternNameId.split(",");
        for (int i = 0; i < versionIds.length; i++) {
            Allocation version = DataStoreFacade.findAllocation(Long.parseLong(versionIds[i]));
            if (version == null) {
                continue;
            }
            Set<ScheduleItem> tmpIssues = new HashSet<ScheduleItem>();
            for (Long issueId : issueIdsByTaskId.values()) {
                tmpIssues.add(loadIssue(issueId));
            }
            DataStoreFacade.updateAllocations(JiraHelper2.getCurrentUserHolder(), version, tmpIssues);
        }
    }

    /**
     * Creates dependency links between issues, which were recently
     * imported.
     *
     * @param importTasks
     *            recently imported tasks.
     * @throws com.obvelin.jira.data.ScheduleException
     *          in case of any exception.
     */
    private int linkDependencies(List<Task> importTasks) throws ScheduleException {
        // Each predecessor relation between two imported tasks becomes an issue link from
        // predecessor to successor. A link is counted only when a link type id is found for its
        // dependency type.
        int locCounter = 0;
        DependencyType linkType = null;
        int taskNumber = -1;
        Long typeId = null;
        for (Task task : importTasks) {
            List<Relation> dependencies = task.getPredecessors();
            if (dependencies == null) {
                continue;
            }
            for (Relation dependency : dependencies) {
                int predecessorId = dependency.getSourceTask().getUniqueID();
                int successorId = dependency.getTargetTask().getUniqueID();
                if (issueIdsByTaskId.containsKey(predecessorId)
                        && issueIdsByTaskId.containsKey(successorId)) {
                    // Maps the relation type to a code: "SS" 0, "SF" 1, "FS" 2, anything else 3;
                    // DependencyType.fromCode turns the code into the label used to look up the
                    // link type.
                    if (dependency.getType().toString().equals("SS"))
                        taskNumber = 0;
                    else if (dependency.getType().toString().equals("SF"))
                        taskNumber = 1;
                    else if (dependency.getType().toString().equals("FS"))
                        taskNumber = 2;
                    else
                        taskNumber = 3;
                    linkType = DependencyType.fromCode(taskNumber);
                    typeId = JiraHelper2.getIssueLinkTypeId(linkType.getLabel());
                    if (null != typeId) {
                        JiraHelper2.createIssueLink(issueIdsByTaskId.get(predecessorId),
                                issueIdsByTaskId.get(successorId), typeId);
                        ++locCounter;
                    }
                }
            }
        }
        return locCounter;
    }

    /**
     * Tries to find out a 'matching' between a Resource and an User, being
     * provided with the corresponding Task and the Projects in context.
     *
     * @param task
     *            the processed task.
     * @param project
     *            selected Import project.
     * @return as soon, as the match is found a ResourceMatch is returned,
     *         containing the found assignment and resource key. If no matches
     *         have been found null is returned.
     */
    private ResourceMatch findResourceMatch(Task task, Project2 project) {
        // Runs four passes over the task's assignments and returns the first hit. The passes are:
        // exact match on getField, exact on getFieldValue, case-insensitive on getField, then
        // case-insensitive on getFieldValue. Every match returns the getField result as the key,
        // so earlier assignments win only within a pass.
        List<ResourceAssignment> assignments = task.getResourceAssignments();
        for (ResourceAssignment assignment : assignments) {
            Resource resource = assignment.getResource();
            if (resource != null) {
                if (!resourceMappings.isEmpty()) {
                    String rawName = resource.getName();
                    for (Issue2 issue : resourceMappings) {
                        String name = issue.getField("");
                        if (rawName.equals(name)) {
                            return new ResourceMatch(assignment, name);
                        }
                    }
                }
            }
        }
        // Second pass: compares the resource name with getFieldValue but still returns the
        // getField result as the key.
        for (ResourceAssignment assignment : assignments) {
            Resource resource = assignment.getResource();
            if (resource != null) {
                if (!resourceMappings.isEmpty()) {
                    String rawName = resource.getName();
                    for (Issue2 issue : resourceMappings) {
                        String value = issue.getFieldValue("");
                        if (rawName.equals(value)) {
                            return new ResourceMatch(assignment, issue.getField(""));
                        }
                    }
                }
            }
        }
        // Third and fourth passes repeat the first two with equalsIgnoreCase, so "jsmith" can
        // match "JSmith" only when no exact match exists.
        for (ResourceAssignment assignment : assignments) {
            Resource resource = assignment.getResource();
            if (resource != null) {
                if (!resourceMappings.isEmpty()) {
                    String rawName = resource.getName();
                    for (Issue2 issue : resourceMappings) {
                        String name = issue.getField("");
                        if (rawName.equalsIgnoreCase(name)) {
                            return new ResourceMatch(assignment, name);
                        }
                    }
                }
            }
        }
        for (ResourceAssignment assignment : assignments) {
            Resource resource = assignment.getResource();
            if (resource != null) {
                if (!resourceMappings.isEmpty()) {
                    String rawName = resource.getName();
                    String name = null;
                    for (Issue2 issue : resourceMappings) {
                        name = issue.getFieldValue("");
                        if (rawName.equalsIgnoreCase(name)) {
                            return new ResourceMatch(assignment, issue.getField(""));
                        }
                    }
                }
            }
        }
        // Reached when no assignment has a matching resource, including when the task has no
        // assignments or the user list is empty.
        return null;
    }

    private long toSeconds(Duration resourceDuration) {
    	TimeTrackingSettings config = ServiceRegistry.getInstance().getConfig();
    	// Despite its name, totalHours holds seconds per day: getTotalHours times 3600, so 8 hours
    	// gives 28800.
    	long totalHours = (long) (config.getTotalHours(context.isEnabled())*3600.0F);

        TimeUnit units = resourceDuration.getUnits();
		// Worked values: 2.5 HOURS gives 9000; 30 MINUTES gives 1800; 2 DAYS with an 8-hour day
		// gives 57600. WEEKS multiply the seconds per day by countWeekendDays(). Any other unit
		// throws RuntimeException, which stops the import.
		switch (units) {
			case HOURS:
				return (long) (resourceDuration.getDuration()*3600);
			case MINUTES:
				return (long) (resourceDuration.getDuration()*60);
			case DAYS:
				return (long) (resourceDuration.getDuration()*totalHours);
			case WEEKS:
				return (long) (resourceDuration.getDuration()*totalHours*config.countWeekendDays());
			default:
				throw new RuntimeException("'" + units.getName() + "' Time Unit is not supported !");
		}
    }
    
}
