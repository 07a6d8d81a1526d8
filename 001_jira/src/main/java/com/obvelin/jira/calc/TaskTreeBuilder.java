/*
 * Turns schedule items into a registry of chart tasks linked as a tree. buildTaskList hands the
 * items to CollectionTaskBuilder, which creates a task per item, then tasks for linked parents,
 * then links issue tasks to fix-version tasks, and finally fills percent done for version tasks.
 * createTask derives a task's schedule mode, units, percent done and duration from issue fields
 * and estimates. initTask then applies dates and recursively adds sub-issue children. The inner
 * builders share one TaskScheduler context and a map from version id to task.
 */
package com.obvelin.jira.calc;

import com.obvelin.jira.core.DataStoreFacade;
import com.obvelin.jira.core.DateUtils;
import com.obvelin.jira.core.DependencySchedule;
import com.obvelin.jira.core.GanttFieldSupport;
import com.obvelin.jira.core.IssueLinkUtil;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.core.TaskScheduler;
import com.obvelin.jira.core.TaskUtils;
import com.obvelin.jira.core.VersionUtils;
import com.obvelin.jira.data.Issue2;
import com.obvelin.jira.data.Project2;
import com.obvelin.jira.data.ScheduleItem;
import com.obvelin.jira.data.Task2;
import com.obvelin.jira.model.JiraTask;
import com.obvelin.jira.model.ScheduleBuilder;
import com.obvelin.jira.model.ScheduleMode;
import com.obvelin.jira.model.TaskRegistry;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.plugins.GanttSettings;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.UserIssueTimeType;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TaskTreeBuilder implements TaskBuilder
{
  public TaskRegistry buildTaskList(ModuleBase sessionHelper, Collection<ScheduleItem> issues)
  {
    return new CollectionTaskBuilder(sessionHelper).build(issues, sessionHelper);
  }

  public JiraTask createTask(TaskScheduler module, ScheduleItem issue, TaskRegistry registry)
  {
    GanttFieldSupport.GanttIssueFields sessionHelper = ServiceRegistry.getInstance().getSessionHelper();
    Project2 planManager = issue.getProject();
    JiraTask task = new JiraTask(planManager);

    task.setId(String.valueOf(issue.getId()));
    // Registering before children are built means later lookups by this id find this task instead
    // of creating another.
    if (registry != null) {
      registry.addTask(task);
    }
    task.setName(issue.getSummary());
    task.setIssue(issue);
    task.setParentVersions(issue.getFixVersions());

    // A read-only issue becomes Frozen when it has a dependency link, worklogs or a resolution,
    // and Fixed otherwise. An editable issue becomes Auto.
    if (TaskUtils.isReadOnly(issue)) {
      boolean isFixed = (DependencySchedule.hasDependencyLink(issue)) || (issue.hasWorklogs()) || (issue.isResolved());

      if (isFixed)
        task.setScheduled(ScheduleMode.Frozen.name());
      else
        task.setScheduled(ScheduleMode.Fixed.name());
    }
    else
    {
      task.setScheduled(ScheduleMode.Auto.name());
    }

    // Units come from the gantt field first. Only a read-only issue with an original estimate and
    // both dates can derive them from its span; otherwise the default is 100.
    Double units = sessionHelper.getUnits(issue, null);
    if (units == null) {
      Long start = issue.getOriginalEstimate();
      if ((start != null) && (TaskUtils.isReadOnly(issue))) {
        Calendar endCal;
        Calendar startCal;
        UserIssueTimeType timetype = module.getSchedule().getDataSource();
        Timestamp e = sessionHelper.getEndDate(issue);
        Timestamp s = sessionHelper.getStartDate(issue);

        // The end date falls back to the due date, then to the resolution date.
        if (e == null) {
          e = issue.getDueDate();
        }
        if (e == null) {
          e = issue.getResolutionDate();
        }
        // Units are the estimate as a share of working time in the span. An estimate of 28800 over
        // 57600 working seconds gives 28800*100/57600 = 50. The long division truncates, and
        // results over 100 are capped.
        if ((e != null) && (s != null)) {
          startCal = GregorianCalendar.getInstance();
          startCal.setTime(s);
          endCal = GregorianCalendar.getInstance();
          endCal.setTime(e);
          DateUtils.adjustMidnightToEndOfDay(endCal);
          long total = module.getSchedule().getCalendarFor(issue.getAssignee()).workingSecondsBetween(startCal, endCal, timetype.isFreeTime(issue));
          // A zero span leaves units null, so the 100 default below applies.
          if (total != 0L) {
            units = Double.valueOf((double)(start.longValue() * 100L / total));
            if (units.doubleValue() > 100.0D) {
              units = Double.valueOf(100.0D);
            }
          }
        }
      }
    }
    if (units == null) {
      units = Double.valueOf(100.0D);
    }
    task.setUnits(units.intValue());

    boolean fct = false;
    Integer percentDone = sessionHelper.getPercentDone(issue, null);
    Long effortEstimate = null;
    // Without a percent-done field, progress is spent over total effort. Total effort is remaining
    // plus spent, or the original estimate when nothing remains, so spent 2 with remaining 6 gives
    // 2*100/8 = 25.
    if (percentDone == null) {
      Long duration = issue.getTimeSpent();

      if (duration != null) {
        Long endOffset = issue.getEstimate();

        if (endOffset != null) {
          if (endOffset.longValue() <= 0L)
            effortEstimate = issue.getOriginalEstimate();
          else {
            effortEstimate = Long.valueOf(endOffset.longValue() + duration.longValue());
          }
          if ((effortEstimate != null) && (effortEstimate.longValue() > 0L)) {
            // fct records that the duration comes from an estimate, which makes the task
            // fixed-duration below.
            fct = true;
            percentDone = Integer.valueOf((int)(duration.longValue() * 100L / effortEstimate.longValue()));
          }
        }
      }

      // When TaskUtils.hasTask holds, progress is set to 100 whatever was computed above.
      if (TaskUtils.hasTask(issue))
      {
        percentDone = Integer.valueOf(100);
      }
    } else {
      // A value read from the percent-done field marks progress as fixed.
      task.setFixedDone();
    }
    task.setLocalPercentDone(percentDone);

    Long duration = null;

    // If time spent produced no effort, the original estimate is used and fixes the duration.
    // Failing that, the module's estimate is used and does not fix it.
    if (effortEstimate == null) {
      effortEstimate = issue.getOriginalEstimate();
      if (effortEstimate == null) {
        effortEstimate = module.getEffortEstimate(issue, false);
      }
      else {
        fct = true;
      }
    }

    // Zero units become 1 so the division below is defined. Duration is effort scaled by
    // 100/units, so effort 3600 at 50 units gives 7200.
    if (units.doubleValue() == 0.0D)
      units = Double.valueOf(1.0D);
    if (effortEstimate != null) {
      duration = Long.valueOf((long)(effortEstimate.longValue() * 100L / units.doubleValue()));
      task.setLocalDuration(duration.longValue());
    }
    if (fct) {
      task.setFixedDuration();
    }
    // duration may still be null here; initTask treats null as 0.
    initTask(module, issue, task, duration, registry);
    return task;
  }

  protected void initTask(TaskScheduler config, ScheduleItem legacyIssue, JiraTask task, Long oldDuration, TaskRegistry registry) {
    boolean hasChild = true;
    String id = task.getId();
    // ids with a dash after the first character get no sub-issue children
    if ((id != null) && (id.indexOf(45) > 0)) {
      hasChild = false;
    }
    ServiceRegistry.getInstance().getTaskModel();
    if (oldDuration == null) {
      oldDuration = Long.valueOf(0L);
    }
    // Dates are applied before children are added. The baseline flag from the schedule settings is
    // passed through.
    config.applyScheduleDates(task, legacyIssue, config.getSchedule().getSettings().isBaseline(), oldDuration.longValue(), registry);
    // addChildrenFromIssue finishes by updating this task from its children.
    if (hasChild) {
      addChildrenFromIssue(config, task, legacyIssue, registry);
    }
  }

  /**
   * Walks a task's children depth-first. registeredIds ensures each id is visited once, so cyclic
   * links end. A task with no children instead gets its sub-issues through addChildrenFromIssue
   * and the walk stops there.
   */
  protected TaskRegistry addChildTasks(TaskScheduler config, JiraTask src, TaskRegistry taskTree, Set<String> registeredIds)
  {
    List children = src.getChildtasks();

    if (taskTree == null) {
      return taskTree;
    }

    JiraTask found;
    if (children.isEmpty()) {
      addChildrenFromIssue(config, src, src.getIssue(), taskTree);
      return taskTree;
    } else {
      for (JiraTask child : (List<JiraTask>)children) {
		  String id = child.getId();
		
		  if (!registeredIds.contains(id)) {
		    registeredIds.add(id);
		    found = taskTree.getTaskById(id);
		    // A registered child task without a parent is attached to src. Otherwise the child is
		    // added to the registry only if the registry contains its issue.
		    if ((found != null) && (found.getParentId() == null))
		      src.addChildren(found);
		    else if (taskTree.containsIssue(child.getIssue())) {
		      taskTree.addTask(child);
		    }
		    addChildTasks(config, child, taskTree, registeredIds);
		  }
      }
    }

    ScheduleItem issue = src.getIssue();
    if (issue != null) {
      for (ScheduleItem item : (Collection<ScheduleItem>)IssueLinkUtil.getSubIssues(issue) ) {
        String issueId = String.valueOf(item.getId());
        if (!registeredIds.contains(issueId)) {
          registeredIds.add(issueId);

          JiraTask task = taskTree.getTaskById(issueId);
          // A sub-issue task already registered without a parent only gets src's id as its parent.
          // A missing task is created, attached and registered only if the registry contains the
          // issue.
          if ((task != null) && (task.getParentId() == null)) {
            task.setParentId(src.getId());
          } else if (taskTree.containsIssue(item)) {
            task = createTask(config, item, taskTree);
            src.addChildren(task);
            taskTree.addTask(task);
          }
          if (task != null) {
            addChildTasks(config, task, taskTree, registeredIds);
          }
        }
      }
    }
    return taskTree;
  }

  protected void addChildrenFromIssue(TaskScheduler config, JiraTask task, ScheduleItem issue, TaskRegistry taskList) {
    // With a null registry, every sub-issue gets a new task. With a registry, only contained
    // sub-issues are used, existing tasks are reused, and a task that already has a parent is
    // skipped, so no task gains a second parent.
    Collection subIssues = IssueLinkUtil.getSubIssues(issue);

    if (subIssues != null) {
      for (ScheduleItem child : (Collection<ScheduleItem>)subIssues) {
        if ((taskList == null) || (taskList.containsIssue(child))) {
          JiraTask childTask = null;
          if (taskList != null) {
            childTask = taskList.getTaskById(String.valueOf(child.getId()));
          }
          if (childTask == null) {
            childTask = createTask(config, child, taskList);
          }
          else if (childTask.getParentId() != null) {
            continue;
          }

          task.addChildren(childTask);
          if (taskList != null) {
            taskList.addTask(childTask);
          }
        }
      }
    }
    // Runs even when there are no sub-issues.
    task.updateFromChildren(config);
  }

  class SimpleTaskBuilder extends BaseTaskBuilder
  {
    public SimpleTaskBuilder(ModuleBase module)
    {
      super(module);
    }

    public SimpleTaskBuilder(TaskScheduler context)
    {
      super(context);
    }
  }

  class CollectionTaskBuilder extends BaseTaskBuilder
  {
    /**
     * The registry being built, shared by build and addParentVersions.
     */
    private TaskRegistry taskList;

    public CollectionTaskBuilder(ModuleBase module)
    {
      super(module);
    }

    public CollectionTaskBuilder(TaskScheduler context)
    {
      super(context);
    }

    public TaskRegistry build(Collection<ScheduleItem> iss, ModuleBase sessionHelper)
    {
      // A null input gives an empty registry, and no version or percent-done work happens.
      if (iss == null) {
        return new TaskRegistry(Collections.EMPTY_LIST);
      }

      taskList = new TaskRegistry(iss);

      // Pass one creates a task per item unless a task with that id already exists, for example
      // one made earlier as a sub-issue child.
      for (ScheduleItem issue : iss) {
        if (taskList.getTaskById(String.valueOf(issue.getId())) == null) {
          TaskTreeBuilder.this.createTask(this.context, issue, taskList);
        }
      }
      // Pass two loops over a snapshot array because createTask adds to the registry during the
      // loop. Linked parents missing from the registry get tasks here.
      for (Object t : taskList.getTasks().toArray(new JiraTask[0])) {
        ScheduleItem issue = ((JiraTask)t).getIssue();
        if (issue != null) {
          for (ScheduleItem issue1 : IssueLinkUtil.getLinkedParents(issue)) {
            if (taskList.getTaskById(String.valueOf(issue1.getId())) == null) {
              TaskTreeBuilder.this.createTask(this.context, issue1, taskList);
            }
          }
        }
      }

      // Pass three links each issue task to its fix-version tasks, then calls registerTasks, which
      // rescans the whole registry after every issue task.
      for (JiraTask t : taskList.getTasks().toArray(new JiraTask[0])) {
        ScheduleItem issue = t.getIssue();
        if (issue != null) {
          JiraTask linkedTask = taskList.getTaskById(String.valueOf(issue.getId()));
          if (linkedTask.getParentVersions() != null) {
            addParentVersions(sessionHelper, linkedTask);
          }
          registerTasks(taskList);
        }
      }

      // Version percent done is filled only after every version task is in taskMap.
      updatePercentDone(sessionHelper);
      return taskList;
    }

    protected void addParentVersions(ModuleBase sessionHelper, JiraTask linkedTask)
    {
      // For each version left after VersionUtils.removeAncestorVersions, a version task is built
      // or reused and linked to this task.
      for (Task2 parent : VersionUtils.removeAncestorVersions(linkedTask.getParentVersions()))
        buildTask(sessionHelper, taskList, parent, linkedTask);
    }
  }

  abstract class BaseTaskBuilder
  {
    /**
     * Maps a numeric version id to that version's task; filled by buildTask and registerTasks.
     */
    protected HashMap<Long, JiraTask> taskMap = new HashMap();
    protected TaskScheduler context;

    public BaseTaskBuilder(TaskScheduler context)
    {
      this.context = context;
    }

    public BaseTaskBuilder(ModuleBase module) {
      context = new TaskScheduler(module);
    }

    /**
     * For each version task, sets a prefixed parent id when its parent version is also mapped. A
     * task with no percent done gets the version's resolved percent for the current user, but only
     * when the done scope is "GLOBAL"; a result of 100 makes it Fixed.
     */
    protected void updatePercentDone(ModuleBase sessionHelper)
    {
      if ((this.taskMap == null) || (this.taskMap.isEmpty())) {
        return;
      }

      Issue2 user = JiraHelper2.getCurrentUserHolder();
      GanttSettings configuration = sessionHelper.getSettings();
      Set ids = this.taskMap.keySet();
      Map parentIds = DataStoreFacade.mapIdPairs(ids);
      for (Object id : ids) {
        JiraTask task = this.taskMap.get(id);

        Long parentId = (Long)parentIds.get(id);
        if (this.taskMap.containsKey(parentId)) {
          task.setParentId(VersionUtils.addVersionPrefix(String.valueOf(parentId)));
        }
        if (task.getPercentDone() == null) {
          Task2 version = VersionUtils.getVersionById((Long)id);
          if ((version == null) || (!"GLOBAL".equals(configuration.getDoneScope())))
          {
            continue;
          }

          int donePercent = version.getResolvedPercent(user);
          task.setLocalPercentDone(donePercent);
          if (donePercent == 100)
            task.setScheduled(ScheduleMode.Fixed.name());
        }
      }
    }

    protected JiraTask buildTask(ModuleBase sessionHelper, TaskRegistry taskList, Task2 version, JiraTask child)
    {
      Long id = version.getId();

      if (taskList == null) {
        JiraTask task = this.taskMap.get(id);
        if (task == null) {
          task = ScheduleBuilder.createTaskFromVersion(version);
          this.taskMap.put(id, task);
          taskList.addTask(task);
        }
        ScheduleBuilder.linkVersionTask(sessionHelper, task, taskList, version, child);
        return task;
      }
      // version tasks are registered under "V" + version id
      JiraTask task = taskList.getTaskById("V" + id);
      // An existing version task is reused; either way the version is then linked to the child
      // task.
      if (task == null) {
        task = ScheduleBuilder.createTaskFromVersion(version);
        this.taskMap.put(id, task);
        taskList.addTask(task);
      }

      ScheduleBuilder.linkVersionTask(sessionHelper, task, taskList, version, child);
      return task;
    }

    public void registerTasks(TaskRegistry taskList)
    {
      for (JiraTask t : taskList.getTasks()) {
        if (t.getIssue() != null)
          continue;
        Long id = VersionUtils.parseVersionId(t.getId());
        if ((id != null) && (!this.taskMap.containsKey(id)))
          this.taskMap.put(id, t);
      }
    }
  }
}
