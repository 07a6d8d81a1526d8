/*
 * Holds the tasks of one schedule. It keeps a set of issue ids given at construction, an
 * insertion-ordered list of JiraTasks and a map of those tasks by task id. addTask ignores any id
 * it already holds, so the list and the map always contain the same tasks. The query methods scan
 * the list to collect subtasks by id prefix, issue assignees, and the versions or components used
 * by a project's issues.
 */
package com.obvelin.jira.model;

import com.obvelin.jira.data.Component;
import com.obvelin.jira.data.Issue2;
import com.obvelin.jira.data.Project2;
import com.obvelin.jira.data.ScheduleItem;
import com.obvelin.jira.data.Task2;
import com.obvelin.jira.core.DataStoreFacade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TaskRegistry
{
  /**
   * Issue ids from the constructor, separate from the task ids below. Only containsIssue and
   * containsIssueId read them.
   */
  private HashSet<Long> ids = new HashSet<Long>();
  private List<JiraTask> tasks = new ArrayList<JiraTask>();
  private Map<String, JiraTask> tasksById = new HashMap<String, JiraTask>();

  public TaskRegistry(Collection<ScheduleItem> stasks)
  {
    Iterator<ScheduleItem> it = stasks.iterator();
    while (it.hasNext())
    {
      ScheduleItem issue = it.next();
      ids.add(issue.getId());
    }
  }

  public boolean containsIssue(ScheduleItem issue)
  {
    if (issue == null) return false;
    return ids.contains(issue.getId());
  }
  public boolean containsIssueId(Long issueId){
      return ids.contains(issueId);
  }

  public void addTask(JiraTask task)
  {
    String id = task.getId();
    // The first task registered under an id wins, and later ones with the same id are dropped.
    if (tasksById.containsKey(id)) return;
    tasks.add(task);
    tasksById.put(id, task);
  }

  public JiraTask getTaskById(String id)
  {
    return tasksById.get(id);
  }

  public List<JiraTask> getSubtasksOf(String id)
  {
    List<JiraTask> result = new ArrayList<JiraTask>();
    if (tasks == null || tasks.size() <= 0) return result;
    for (JiraTask jiraTask : tasks)
    {
      // Matches the exact id or any id that begins with id plus '-'. For "12" it matches "12",
      // "12-1" and "12-1-3", but not "123".
      if (jiraTask.getId().equals(id) || jiraTask.getId().indexOf(id + '-') == 0) result.add(jiraTask);
    }
    return result;
  }

  /**
   * Returns the live list, not a copy, and ScheduleBuilder iterates it directly.
   */
  public List<JiraTask> getTasks()
  {
    return tasks;
  }

  /**
   * Collects getAssignee of every issue-backed task into a HashSet. Tasks without an issue and
   * null assignees are skipped.
   */
  public Collection<Issue2> getIssueComponents()
  {
      HashSet<Issue2> result = new HashSet<Issue2>();
      for (JiraTask st : tasks)
      {
          ScheduleItem issue = st.getIssue();
          if (issue == null) continue;
          Issue2 holder = issue.getAssignee();
          if (holder != null) result.add(holder);
      }
      return result;
  }

  /**
   * Versions of this project's issues. For projects that isProjectGranted accepts, the linked
   * version of each (getLinkedVersion) is added as well.
   */
  public Collection<Task2> getVersionsOfProject(Project2 project)
  {
    Collection<Task2> result = new HashSet<Task2>();
    boolean special=DataStoreFacade.isProjectGranted(project.getId());
    Iterator<JiraTask> it = tasks.iterator();
    while (it.hasNext())
    {
      JiraTask st = it.next();
      ScheduleItem issue = st.getIssue();
      // Tasks without an issue, or whose issue belongs to another project as judged by equals,
      // contribute nothing.
      if (issue == null||!issue.getProject().equals(project))
        continue;      
      Collection<Task2> versions = issue.getFixVersions();
      if (versions != null)
      {
        result.addAll(versions);
        if(special)
        {
          Iterator<Task2> itv=versions.iterator();
          while(itv.hasNext()){
            Task2 version = itv.next();
            // The linked version is added in addition to the original, not in place of it.
            version=DataStoreFacade.getLinkedVersion(version);
            if(version!=null) result.add(version);
          }
        }       
      }
    }
    return result;
  }
  
  /**
   * Components of this project's issues. For projects that isProjectGranted accepts, each linked
   * component (findComponent) is added as well.
   */
  public Collection<Component> getLinksOfProject(Project2 project)
  {
    Collection<Component> result = new HashSet<Component>();
    boolean special=DataStoreFacade.isProjectGranted(project.getId());
    Iterator<JiraTask> it = tasks.iterator();
    while (it.hasNext())
    {
      JiraTask st = it.next();
      ScheduleItem issue = st.getIssue();
      if (issue == null||!issue.getProject().equals(project))
        continue;      
      Collection<Component> components = issue.getComponents();
      if (components != null)
      {
        result.addAll(components);
        if(special)
        {
          for(Component entry:components)
          {
              // findComponent results are added alongside the original components. A null result
              // is ignored.
              entry=DataStoreFacade.findComponent(entry, project);
              if(entry!=null) result.add(entry);
          }
        }       
      }
    }
    return result;
  }
}
