package com.obvelin.jira.model;

import com.obvelin.jira.domain.Assignment;
import com.obvelin.jira.domain.ComponentContext;
import com.obvelin.jira.domain.Issue2;
import com.obvelin.jira.domain.IssueKind;
import com.obvelin.jira.domain.UserContext;
import com.obvelin.jira.greenhopper.GreenHopperHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Represents a collection of JiraTasks that is also indexed by task ID
 * in order to optimize lookup times.
 */
public class TaskIndex
{
    /**
     * Filled only from the constructor's issues; addTask never adds to it, so containsIssue and
     * containsId reflect that initial collection, not the tasks added later.
     */
    private HashSet<Long> issueIds = new HashSet<Long>();
    private List<JiraTask> tasks = new ArrayList<JiraTask>();
    /**
     * Kept in step with tasks: addTask updates both, so each ID appears once in the list and once
     * here.
     */
    private Map<String, JiraTask> tasksById = new HashMap<String, JiraTask>();

    public TaskIndex(Collection<Issue2> issues)
    {
        for (Issue2 i : issues)
        {
            issueIds.add(i.getId());
        }
    }

    /**
     * Check to see whether the issue is contained by this index
     * 
     * @param i
     *            the issue
     * @return whether the issue with that ID is already contained
     */
    public boolean containsIssue(Issue2 i)
    {
        if (i == null)
        {
            return false;
        }
        return issueIds.contains(i.getId());
    }

    /**
     * Check to see whether the issue with the given ID is contained by this index
     * 
     * @param id
     *            the issue ID
     * @return whether this issue is contained
     */
    public boolean containsId(Long id)
    {
        return issueIds.contains(id);
    }

    /**
     * Index the JiraTask and add it to this index
     * 
     * @param task
     *            the JiraTask
     */
    public void addTask(JiraTask task)
    {
        String id = task.getId();
        // A repeated ID is ignored, so the first task added for an ID wins and list order is kept.
        if (tasksById.containsKey(id))
        {
            return;
        }

        tasks.add(task);
        tasksById.put(id, task);
    }
    
    /**
     * Find and return the JiraTask with the specified ID from this index.
     * 
     * @param id
     *            the task ID
     * @return the JiraTask or null
     */
    public JiraTask getTask(String id)
    {
        return tasksById.get(id);
    }
    
    /**
     * Find and return JiraTasks whose ID equals the given prefix or starts
     * with the prefix followed by '-'.
     * 
     * @param prefix
     *            the prefix to match
     * @return list of matching JiraTasks or empty list
     */
    public List<JiraTask> getTasksMatching(String prefix)
    {
        List<JiraTask> result = new ArrayList<JiraTask>();

        if (tasks != null && tasks.size() > 0) {
        	for (JiraTask t : tasks)
        	{
        		// With prefix "ABC", this matches "ABC" and "ABC-12" but not "ABCD-1", because the
        		// '-' must directly follow the prefix.
        		if (t.getId().equals(prefix) || t.getId().indexOf(prefix + '-') == 0)
        		{
        			result.add(t);
        		}
        	}
        }

        return result;
    }

    /**
     * Return a list of JiraTasks current contained by this index, in the
     * order they were added.
     * 
     * @return the full list
     */
    public List<JiraTask> getTasks()
    {
        // Returns the internal list itself, so changes made through it bypass tasksById.
        return tasks;
    }

    /**
     * Return all projects represented within this index
     * 
     * @return projects
     */
    public Collection<UserContext> getProjects()
    {
        // Each project appears once, by UserContext equality; tasks with no issue or no user are
        // skipped.
        HashSet<UserContext> result = new HashSet<UserContext>();

        for (JiraTask t : tasks)
        {
            Issue2 issue = t.getIssue();
            if (issue == null)
            {
                continue;
            }
            UserContext project = issue.getUser();
            if (project != null)
            {
                result.add(project);
            }
        }

        return result;
    }

    /**
     * Return all assignments of the tasks with the given issue kind
     * 
     * @param itype
     *            the type to match
     * @return set of assignments
     */
    public Collection<Assignment> getItemsForGroup(IssueKind itype)
    {
        HashSet<Assignment> result = new HashSet<Assignment>();

        // The permission check runs once per call, not once per task.
        boolean grantedGh = GreenHopperHelper.isProjectGranted(itype.getProjectId());
        for (JiraTask t : tasks)
        {
            Issue2 item = t.getIssue();
            if (item == null)
            {
                continue;
            }
            // Only issues whose kind equals itype contribute assignments.
            if (item.getKind().equals(itype))
            {
                Collection<Assignment> vs = item.getAssignments();
                if (vs != null)
                {
                    result.addAll(vs);
                    if (grantedGh)
                    {
                        for (Assignment v : vs)
                        {
                            // When the project is granted, a matched version is added next to the
                            // original, never in place of it.
                            Assignment matched = GreenHopperHelper.findMatchedVersion(v);
                            if (matched != null)
                            {
                                result.add(matched);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Return all Component tasks for the given issue type
     * 
     * @param itype
     *            the type to match
     * @return list of components
     */
    public Collection<ComponentContext> getEntriesForGroup(IssueKind itype)
    {
        HashSet<ComponentContext> result = new HashSet<ComponentContext>();

        boolean grantedGh = GreenHopperHelper.isProjectGranted(itype.getProjectId());
        for (JiraTask t : tasks)
        {
            Issue2 item = t.getIssue();
            if (item == null)
            {
                continue;
            }
            // Find all of the component tasks
            if (item.getKind().equals(itype))
            {
                Collection<ComponentContext> components = item.getComponents();
                if (components != null)
                {
                    result.addAll(components);
                    if (grantedGh)
                    {
                        for (ComponentContext c : components)
                        {
                            // As with assignments, an associated component is added in addition to
                            // the original, and only when the project is granted.
                            ComponentContext matched = GreenHopperHelper.findAssociatedComponent(c, itype);
                            if (matched != null)
                            {
                                result.add(matched);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }
}
