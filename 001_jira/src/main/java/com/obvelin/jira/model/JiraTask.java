/*
 * A node in a scheduling tree, serialized by JAXB field access; parentVersions is excluded.
 * Duration and percent done each have two layers: a local value set directly, and an aggregated
 * value that updateFromChildren or addWorkingDuration computes. The getters prefer the aggregated
 * value when it is non-null. addChildren links child tasks and stamps each child's parentId.
 * updateStartTime and updateEndTime widen the date range while respecting the fixed-date flags.
 * The copy methods build new tasks whose ids are made unique through TaskUtils.uniqueName.
 */
package com.obvelin.jira.model;

import com.obvelin.jira.RuntimeMarker;
import com.obvelin.jira.data.Project2;
import com.obvelin.jira.data.ScheduleItem;
import com.obvelin.jira.data.Task2;
import com.obvelin.jira.core.DateUtils;
import com.obvelin.jira.core.TaskScheduler;
import com.obvelin.jira.core.TaskUtils;
import com.obvelin.jira.plugins.GanttLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@RuntimeMarker

public class JiraTask extends TimedModel
{
  /**
   * A bitmask of the FLAGS_ constants below. Each constant is a separate bit, so the flags combine
   * with OR. The setters only ever set bits and nothing here clears them.
   */
  private int flags = 0;
  public static final int FLAGS_FIXED_START_DATE = 0x01;
  public static final int FLAGS_FIXED_END_DATE = 0x02;
  public static final int FLAGS_FIXED_DURATION = 0x04;
  public static final int FLAGS_FIXED_DONE = 0x08;

  public int getFlags()
  {
    return flags;
  }

  public boolean isFixedStartDate()
  {
    return (flags & FLAGS_FIXED_START_DATE) > 0;
  }

  public void setFixedStartDate()
  {
    flags |= FLAGS_FIXED_START_DATE;
  }

  public boolean isFixedEndDate()
  {
    return (flags & FLAGS_FIXED_END_DATE) > 0;
  }

  public void setFixedEndDate()
  {
    flags |= FLAGS_FIXED_END_DATE;
  }

  public void setFixedDuration()
  {
    flags |= FLAGS_FIXED_DURATION;
  }

  public void setFixedDone()
  {
    flags |= FLAGS_FIXED_DONE;
  }

  /**
   * getDuration returns duration when it is non-null and otherwise localDuration. ScheduleBuilder
   * stores seconds in localDuration, for example 8 configured hours becomes 28800.
   */
  private Long localDuration;
  private Long duration;
  private Project2 project;
  private List<JiraTask> childTasks = new ArrayList<JiraTask>();
  @XmlTransient
  private Collection<Task2> parentVersions;
  private ScheduleItem issue;
  private String name = "";
  /**
   * isAutoScheduled is an exact, case-sensitive match on "Auto". ScheduleBuilder writes
   * ScheduleMode names into this field.
   */
  private String scheduled = "Auto";
  private Calendar startDate;
  private Calendar endDate;
  private String parentId = null;
  private Integer localPercentDone;
  private Integer percentDone;
  private String id;
  private String creationId;

  private Integer units = 100;

  public ScheduleItem getIssue()
  {
    return issue;
  }

  public void setIssue(ScheduleItem issue)
  {
    this.issue = issue;
  }

  public String getScheduled()
  {
    return scheduled;
  }

  public boolean isAutoScheduled()
  {
    return "Auto".equals(scheduled);
  }

  public void setScheduled(String scheduled)
  {
    this.scheduled = scheduled;
  }

  public Integer getUnits()
  {
    return units;
  }

  public void setUnits(Integer units)
  {
    this.units = units;
  }

  public String getCreationId()
  {
    return creationId;
  }

  public void setCreationId(String creationId)
  {
    this.creationId = creationId;
  }

  public JiraTask(Project2 project)
  {
    this.project = project;
  }

  public Long getDuration()
  {
    if (duration != null) return duration;
    return localDuration;
  }

  public void setLocalDuration(long duration)
  {
    this.localDuration = duration;
  }

  public void setDuration(long duration)
  {
    this.duration = duration;
  }

  public List<JiraTask> getChildtasks()
  {
    return childTasks;
  }

  /**
   * The id of this task must be set before calling, because indexOf is called on it. A parent id
   * with '-' after its first character, such as "12-1", is logged and the child is not added.
   * "V10" and "-5" both pass. A child that already names a different parent is only logged: it is
   * still attached and its parentId is overwritten.
   */
  public void addChildren(JiraTask issue)
  {
    if (id.indexOf('-') > 0)
    {
      try
      {
        // Proxy
        throw new RuntimeException("Proxy container");
      }
      catch (Exception e)
      {
        GanttLog.logException(e);
        return;
      }
    }

    String nextContainerId = issue.getParentId();
    String cid = getId();

    if (nextContainerId != null && !nextContainerId.equals(cid))
      try
      {
        throw new RuntimeException("Container exists:" + issue.getId() + " " + issue.getParentId() + " != " + getId());
      }
      catch (Exception e)
      {
        GanttLog.logException(e);
      }

    // contains uses equals, so a task already in the list is not added twice. Its parentId is
    // still set again below.
    if (!childTasks.contains(issue)) childTasks.add(issue);

    issue.setParentId(cid);
  }

  public Collection<Task2> getParentVersions()
  {
    return parentVersions;
  }

  public void setParentVersions(Collection<Task2> parentVersions)
  {
    this.parentVersions = parentVersions;
  }

  public String getId()
  {
    return id;
  }

  public void setId(String id)
  {
    this.id = id;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getParentId()
  {
    return parentId;
  }

  public void setParentId(String parentId)
  {
    this.parentId = parentId;
  }

  public Integer getPercentDone()
  {
    // The aggregated value wins, e.g. local 40 and aggregated 75 gives 75. Local 40 with
    // aggregated null gives 40.
    if (percentDone == null) return localPercentDone;
    return percentDone;
  }

  public void setLocalPercentDone(Integer percentDone)
  {
    this.localPercentDone = percentDone;
  }

  public void setPercentDone(Integer percentDone)
  {
    this.percentDone = percentDone;
  }

  public Calendar getStartDate()
  {
    return startDate;
  }

  /**
   * A null argument clears the field. If a calendar is already held, only its time is copied into
   * it, so references handed out earlier by getStartDate see the change. The first assignment
   * clones, so the caller's Calendar is never shared.
   */
  public void setStartDate(Calendar startDate)
  {
    if (startDate == null) this.startDate = null;
    else if (this.startDate != null) this.startDate.setTimeInMillis(startDate.getTimeInMillis());
    else
      this.startDate = (Calendar) startDate.clone();
  }

  public Calendar getEndDate()
  {
    return endDate;
  }

  /**
   * Same rule as setStartDate: the existing Calendar is updated in place, and the first value is
   * cloned.
   */
  public void setEndDate(Calendar endDate)
  {
    if (endDate == null) this.endDate = null;
    else if (this.endDate != null) this.endDate.setTimeInMillis(endDate.getTimeInMillis());
    else
      this.endDate = (Calendar) endDate.clone();
  }

  /**
   * Moves the start to the earlier of the two starts. With a fixed end, a start at or past the end
   * is clamped to one second before it, e.g. end 10:00:00 gives start 09:59:59.
   */
  public void updateStartTime(JiraTask soyaTasks2)
  {
    Calendar min = DateUtils.minCalendar(startDate, soyaTasks2.getStartDate());
    if (min == null) return;
    if (isFixedEndDate())
    {
      Calendar end = getEndDate();
      if (end != null && min.compareTo(end) >= 0)
      {
        Calendar cal = (Calendar) end.clone();
        cal.add(Calendar.SECOND, -1);
        this.startDate = cal;
        return;
      }
    }
    // A fresh clone replaces the field here, so references handed out earlier by getStartDate no
    // longer follow this task, unlike after setStartDate.
    this.startDate = (Calendar) min.clone();
  }

  /**
   * Moves the end to the later of the two ends. With a fixed start, an end at or before the
   * start becomes start plus one second; otherwise the end is kept no earlier than the start.
   */
  public void updateEndTime(JiraTask soyaTasks2)
  {
    Calendar max = DateUtils.maxCalendar(endDate, soyaTasks2.getEndDate());
    if (max == null) return;
    if (isFixedStartDate())
    {
      Calendar start = getStartDate();
      if (start != null && max.compareTo(start) <= 0)
      {
        Calendar cal = (Calendar) start.clone();
        cal.add(Calendar.SECOND, 1);
        this.endDate = cal;
        return;
      }
    }
    max = DateUtils.maxCalendar(max, getStartDate());
    this.endDate = (Calendar) max.clone();
  }

  /**
   * Adds the other task's effective duration into the aggregated duration only; localDuration is
   * never read here. E.g. local 7200, aggregated null, other 3600 gives aggregated 3600, and
   * getDuration drops from 7200 to 3600.
   */
  public void addWorkingDuration(JiraTask soyaTask2)
  {
    if (duration == null) duration = soyaTask2.getDuration();
    else if (soyaTask2.getDuration() != null) duration += soyaTask2.getDuration();
  }

  /**
   * Ids starting with "V" are skipped, which is the prefix ScheduleBuilder uses to look up version
   * tasks. Leaf tasks are skipped too. The sum starts from localDuration, e.g. local 3600 plus
   * children 7200 and null gives 10800. Progress comes from the scheduler, rounded to an int. Any
   * exception is printed and swallowed, leaving the earlier aggregated values in place.
   */
  public void updateFromChildren(TaskScheduler scheduler)
  {
    try
    {
      String id = getId();
      if (id.startsWith("V")) return;
      if (this.childTasks.size() == 0) return;
      Long dur = localDuration;

      for (JiraTask child : this.childTasks)
      {
        if (dur == null)
        {
          dur = child.getDuration();
        }
        else
        {
          Long d = child.getDuration();
          if (d != null) dur += d;
        }
      }

      int percentage = (int) Math.round(scheduler.calculateProgress(this, this.childTasks));
      this.percentDone = percentage;
      this.duration = dur;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Falls back in order: the constructor's project, then the issue's project, then the first
   * non-null project found depth-first among the children.
   */
  public Project2 getProject()
  {
    if (this.project != null) return this.project;
    ScheduleItem issue = this.getIssue();
    if (issue != null) return issue.getProject();

    List<JiraTask> list = this.getChildtasks();
    for (JiraTask taskh : list)
    {
      if (taskh == null) continue;
      Project2 project2 = taskh.getProject();
      if (project2 != null) return project2;
    }
    return null;
  }

  /**
   * Calendar.equals also compares calendar settings such as time zone, so equal instants held in
   * differently configured calendars do not count as a milestone. A task with no end date is never
   * a milestone.
   */
  public boolean isMilestone()
  {

    if (this.endDate != null) return this.endDate.equals(this.startDate);

    return false;
  }

  /**
   * The dates are copied as fresh clones. The child task objects themselves are shared, not
   * copied. The aggregated duration and both percent values are copied, but localDuration, flags
   * and ids are not.
   */
  public void cloneTime(JiraTask other)
  {
    if (other.startDate != null) this.startDate = (Calendar) other.startDate.clone();
    else
      this.startDate = null;
    if (other.endDate != null) this.endDate = (Calendar) other.endDate.clone();
    else
      this.endDate = null;

    this.childTasks.clear();
    this.childTasks.addAll(other.getChildtasks());
    this.duration = other.duration;
    this.localPercentDone = other.localPercentDone;
    this.percentDone = other.percentDone;
  }

  public JiraTask taskCopy()
  {
    return deepContentCopy(this);
  }

  /**
   * Copies this task, not the argument; the argument only supplies the new parentId.
   */
  public JiraTask deepCopyChild(JiraTask task)
  {
    JiraTask rc = deepContentCopy(this);
    rc.parentId = task.getId();
    return rc;
  }

  /**
   * The project comes from getProject, so it may be inherited from the issue or from a child. The
   * new copy starts with no flags, no localDuration, no creationId and no parentId. Its children
   * are the same objects as the source's children.
   */
  public static JiraTask deepContentCopy(JiraTask t2)
  {
    JiraTask t3 = new JiraTask(t2.getProject());
    t3.cloneTime(t2);
    t3.duration = t2.duration;
    t3.name = t2.name;
    t3.parentVersions = t2.parentVersions;
    t3.units = t2.units;
    t3.scheduled = t2.scheduled;
    t3.id = TaskUtils.uniqueName(t2.id);
    t3.percentDone = t2.percentDone;
    t3.issue = t2.issue;
    return t3;
  }
}
