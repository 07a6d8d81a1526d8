package com.obvelin.jira.core;

import com.atlassian.jira.project.version.Version;
import com.obvelin.jira.data.ScheduleException;
import com.obvelin.jira.data.Task2;
import com.obvelin.jira.adapter.WrapperFactory;
import com.obvelin.jira.model.JiraTask;
import com.obvelin.jira.model.TaskRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is a utility class providing static methods for interactions with Jira Version data.
 */
public class VersionUtils {

	/**
	 * Marker prefix for generated Jira Version IDs
	 */
	public static final String VERSION_PREFIX = "V";
	
	public static final Date EPOCH_DATE = new Date(0l);
	
	/**
	 * Returns true if this specified id is a Version ID. 
	 * Currently, that means that it starts with the VERSION_PREFIX marker.
	 * 
     * @param id
	 * @return
	 */
	public static boolean isVersionId(String id) {
		// A null id gives false.
		if (id != null && id.startsWith(VERSION_PREFIX)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Parses the given string, converting it to a Jira Version ID.
	 * If the given string does not represent a valid version ID,
	 * the method returns null.
	 * 
	 * This method first strips the leading "V" character.
	 * 
	 * @param id
	 * @return
	 */
	public static Long parseVersionId(String id) {
		if (isVersionId(id)) {
			// For example, "V10023" gives 10023. A bare "V" or non-digits print the exception and
			// give null.
			String number = id.substring(1);
			try {
				return Long.parseLong(number);
			} catch (NumberFormatException e) {
				e.printStackTrace();				
			}
		}
		return null;
	}

	/**
	 * Strip any prefix string indicating that this is a Jira Version ID.
	 */
	public static String stripVersionPrefix(String id) {
		if (isVersionId(id)) {
			return id.substring(1);
		} else {
			return id;
		}
	}

	/**
	 * Add a Jira Version prefix.
	 * @param id
	 * @return
	 */
	public static String addVersionPrefix(String id) {
		if (isVersionId(id)) {
			return id;
		}
		return VERSION_PREFIX + id;
	}

	/**
	 * Given a collection of Task2, return a new collection of Task2 that *doesn't* include their 
	 * ancestors.
	 * 
	 * This filtered collection then contains only the versions that are not an ancestor
	 * of any other version in the given collection.
	 * 
	 * @param collection
	 * @return
	 */
	public static Collection<Task2> removeAncestorVersions(
			Collection<Task2> collection) {
		// When ids repeat, the last task with that id is kept.
		Map<Long, Task2> versionById = new HashMap<Long, Task2>();
		for (Task2 task : collection) {
			versionById.put(task.getId(), task);
		}
		
		// The loop below follows this map as a parent chain.
		Map<Long, Long> parentIdById = 
				DataStoreFacade.mapIdPairs(versionById.keySet());
		
		Set<Long> parentKeys = new HashSet<Long>();
		Collection<Task2> children = new ArrayList<Task2>();
		
		for (Task2 version : collection) {
			Long id = version.getId();
			
			Long parentId = parentIdById.get(id);
			// Walks up until an id has no entry. The map must not contain a cycle, or this never
			// ends.
			while (parentId != null) {
				parentKeys.add(parentId);
				parentId = parentIdById.get(parentId);
			}
		}
		
		// Input order is kept. Only versions absent from every chain remain.
		for (Task2 version : collection) {
			Long id = version.getId();
			
			if (!parentKeys.contains(id)) {
				children.add(version);
			}
		}
		
		return children;
	}

	/**
	 * Gets the Version instance having a given ID (with the prefix already removed).
	 * To be used for prefixed Version IDs, retrieves the Version
	 * associated with the generated task.
	 * 
	 * @param id the Version Id
	 * @return
	 */
	public static Task2 getVersionById(Long id) {
		Version version = JiraHelper2.getVersionManager().getVersion(id);
		// Checked here because wrapVersion throws on null.
		if (version == null) {
			return null;
		}
		return wrapVersion(version);
	}

	private static Task2 wrapVersion(Version version) {
		if (version == null) {
			throw new RuntimeException("version is null.");
		}
		return WrapperFactory.getInstance().wrapVersion(version);
	}
	
	/**
	 * Deletes the Version having the given numeric ID as the current user.
	 * Any failure is ignored.
	 * 
	 * @param id String ID without version prefix
	 * @return An empty String.
	 */
	public static String deleteVersion(String id) {
		// Every failure, parsing included, is ignored, and the result is always "".
		try {
			Long number = Long.parseLong(id);
			Task2 version = getVersionById(number);
			if (version != null) {
				version.delete(JiraHelper2.getCurrentUserHolder());
			}

		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * Returns true if the specified child is linked to the specified parent via the
	 * Version fields of the associated JIRA Issue. 
	 * 
     * @param child
     * @param parent
	 * @param registry The registry
	 * 
	 * @return true if the child is positioned below the parent in the task tree, due to the settings of Versions 
	 */
	public static boolean isInVersionTree(JiraTask child,
			TaskRegistry registry, JiraTask parent) {
		
		// Ids are compared after the dash suffix is stripped from both sides.
		String childId = TaskUtils.stripDashSuffix(child.getId());
		
		List<JiraTask> childtasks = parent.getChildtasks(); 
		if (childtasks != null && !childtasks.isEmpty()) {
			for (JiraTask task : childtasks) {
				
				if (TaskUtils.stripDashSuffix(task.getId()).equals(childId)) {
					return true;
				}
			}
		}
		
		return hasVersionAncestor(registry, parent, childId);
	}
	
	private static boolean hasVersionAncestor(TaskRegistry registry, JiraTask child, String childId) {
		
		List<JiraTask> children = registry.getSubtasksOf(childId);
		
		if (children == null || children.isEmpty()) {
			return false;
		}
		
		// Only reached when subtasks exist. The parent id must be numeric after the "V" is
		// removed, or this throws NumberFormatException.
		long childVersionId = Long.parseLong(stripVersionPrefix(child.getId()));
		
		for (JiraTask task : children) {
			String id = task.getParentId();
			if (id == null) {
				continue;
			}

			// For each subtask, its parent's versions are checked, and then the search continues
			// from that parent's id. The subtask links must not form a cycle.
			JiraTask taskParent = registry.getTaskById(id);
			if (taskParent == null) {
				continue;
			}

			Collection<Task2> versions = taskParent.getParentVersions();

			if (versions != null && !versions.isEmpty()) {

				for (Task2 version : versions) {
						if (version.getId().longValue() == childVersionId) {

							return true;
						}
				}
			}

			if (hasVersionAncestor(registry, child, id)) {
					
				return true;
			}
		}
		
		return false;
	}
	
	/**
     * Create a new Version.
     * 
     * @param name
     * @param projectId
     * @return
     * @throws ScheduleException 
     */
    @SuppressWarnings("deprecation")
	public static Task2 createVersion(String name, Date releaseDate, String description, Long projectId)
            throws ScheduleException {
        // Any failure, including a null version rejected by wrapVersion, is rethrown as
        // ScheduleException.
        try {
            Version version = 
            		JiraHelper2.getVersionManager().
            				createVersion(name, releaseDate, description, projectId, null);
            
            return wrapVersion(version);
        } catch (Exception e) {
			throw new ScheduleException(e);
		}
    }
	
}
