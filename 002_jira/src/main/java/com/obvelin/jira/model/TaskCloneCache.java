package com.obvelin.jira.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Caches clones of JiraTasks, keyed by task ID, holding their time values
 * so they can be restored later.
 */
public class TaskCloneCache {

	public static final boolean DEBUG = false;
	
	private Map<String,JiraTask> clones;
		
	public TaskCloneCache() {
		clones = new HashMap<String,JiraTask>();
	}

	public void cacheTree(JiraTask root)
	{
		// A fresh visited set per call; clones from an earlier call with the same ID are
		// overwritten.
		cacheTaskRecursive(root, new HashSet<String>());
	}
	
	/**
	 * Clone a task and its child tasks and place them in the cache. 
	 * 
	 * @param root the task
	 * @param visitedIds the IDs already cached
	 */
	private void cacheTaskRecursive(JiraTask root, Collection<String> visitedIds)
	{
		String id = root.getId();
		// Stops cycles and shared children from being cloned twice; the first occurrence reached
		// wins.
		if (visitedIds.contains(id))
		{
			return;
		}
		visitedIds.add(id);
		JiraTask clone = new JiraTask(root.getProject());
		// Only time values are copied, into a new task built for the same project.
		clone.cloneTime(root);
		clones.put(id, clone);
		for (JiraTask t : root.getChildtasks())
		{
			cacheTaskRecursive(t, visitedIds);
		}
	}

	/**
	 * Restore the fields of a task from the cache entry for its old ID.
	 * 
	 * @param id
	 *            the old ID
	 * @param task
	 *            the JiraTask to restore
	 * @return if a restore was performed, the task with the old fields
	 */
	public JiraTask restoreTime(String id, JiraTask task) {
		JiraTask clone = clones.get(id);
		// With no cache entry, the task is left unchanged and null is returned.
		if (clone != null) {
			task.cloneTime(clone);
			return task;
		}
		
		return null;
	}

	/**
	 * Remove the cache JiraTask stored by the specific ID and return it.
	 * 
	 * @param id
	 *            the id to remove
	 * @return the stored data
	 */
	private JiraTask removeCached(String id) {
		JiraTask result = null;
		if ((result = clones.get(id)) != null) {
			clones.remove(id);
		}
		return result;
	}

	public void removeAll(Collection<Long> ids)
	{
		if (ids != null && ids.size() > 0)
		{
			for (Long id : ids)
			{
				// Keys are Strings, so ID 10042 is looked up as "10042"; task IDs must use that
				// form to match.
				removeCached(String.valueOf(id));
			}
		}
	}
	
	/**
	 * Clear the cache
	 */
	public void clear() {
		if (clones.size() > 0)
		{
		    clones.clear();
		}
	}
}
