/*
 * Collects ids of items whose cached schedule data must be dropped, then drops it. Callers gather
 * ids with addIssueIdIfValid while they edit items. clearCachesForIds then looks each id up, and
 * clearIssueCaches removes that item, plus every item reachable from it through inward or outward
 * links, from the task model.
 */
package com.obvelin.jira.core;

import com.obvelin.jira.data.Session;
import com.obvelin.jira.data.ScheduleItem;
import com.obvelin.jira.plugins.ServiceRegistry;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RelatedIssueCache {

	public static void addIssueIdIfValid(String id, List<String> cachedTaskIds) {
		if(id == null || id.length() == 0)
			return;
    	// Version ids and duplicates are skipped, and insertion order is kept.
    	if(!VersionUtils.isVersionId(id)) {
    		if(!cachedTaskIds.contains(id))
    			cachedTaskIds.add(id);
   		}
	}
	
    public static void clearIssueCaches(ScheduleItem issue) {
        if (issue == null) {
            return;
        }
        Set<Long> ids = collectRelatedIssues(issue.getId());
        ServiceRegistry.getInstance().getTaskModel().removeAll(ids);
    }
    
    private static Set<Long> collectRelatedIssues(Long baseId) {
        Set<Long> set = new HashSet<Long>();
        collectRelatedIssues(baseId, set);
        return set;
    }
    
    /**
     * Walks links depth-first in both directions. The found set stops cycles, so for A linked to B
     * linked back to A, each is visited once.
     */
    private static void collectRelatedIssues(Long currentId, Set<Long> foundIssues) {
        foundIssues.add(currentId);
        for (Session link : JiraHelper2.getInwardLinks(currentId)) {
            Long id = link.getSourceId();
            if (foundIssues.contains(id)) {
                continue;
            }
            foundIssues.add(id);
            collectRelatedIssues(id, foundIssues);
        }
        for (Session link : JiraHelper2.getOutwardLinks(currentId)) {
            Long id = link.getDestinationIssue().getId();
            if (foundIssues.contains(id)) {
                continue;
            }
            foundIssues.add(id);
            collectRelatedIssues(id, foundIssues);
        }
    }
    
    public static void clearCachesForIds(List<String> cachedTaskIds) {
    	if(cachedTaskIds == null || cachedTaskIds.size() <= 0) {
    		return;
    	}
    	
    	for(int i = 0; i < cachedTaskIds.size(); i ++) {
    		if(!VersionUtils.isVersionId(cachedTaskIds.get(i))) {
    			// Every non-version entry must be a numeric id, or parseLong throws.
    			ScheduleItem taskToRefresh = JiraHelper2.getIssueById(Long.valueOf(Long.parseLong(cachedTaskIds.get(i))));
    			clearIssueCaches(taskToRefresh);
    		}
    	}
    }
}
