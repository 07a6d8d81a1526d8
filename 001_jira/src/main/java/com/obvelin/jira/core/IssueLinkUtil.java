/*
 * Resolves parent and child relations between schedule items by combining built-in sub-tasks with
 * an optional custom issue link type configured in TimeTrackingSettings. Every lookup reads the
 * configuration at call time. When a custom child link exists, isCustomDirectLink decides whether
 * children sit on the parent's outward links (as destinations) or on its inward links (as
 * sources), and the parent queries use the opposite direction. ParentChildLinks resolves the link
 * type ids used for removal and re-parenting, and updateParentIssue chooses between a sub-task
 * link and a directed custom link. All reads and writes go through JiraHelper2.
 */
package com.obvelin.jira.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.obvelin.jira.data.Project2;
import com.obvelin.jira.data.ScheduleException;
import com.obvelin.jira.data.ScheduleItem;
import com.obvelin.jira.data.Session;
import com.obvelin.jira.model.DependencyType;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.TimeTrackingSettings;

public class IssueLinkUtil {
    public final static int MAX_LINK_DEPTH = 4;
    public final static int MAX_LINK_COUNT = 5;

    /* ###########################################
     * issue link helpers
     * ###########################################
     */

    static  class ParentChildLinks{
        /**
         * Link type id returned by getSubTaskLinkTypeId; when it is null it is left out of
         * relatedIds.
         */
        Long parentId;
        /**
         * Id of the link type named by the configured custom child link; updateParentIssue treats
         * null as meaning no custom link type is available.
         */
        Long childId;
        /**
         * Holds the non-null ids among parentId and childId, so at most two entries;
         * removeChildLinks only touches links whose type id is in this set.
         */
        Set<Long> relatedIds = new HashSet<Long>();
        
		Long getChildId() {
			return childId;
		}
		
        public Set<Long> getRelatedIds() {
			return relatedIds;
        }
		
        /**
         * Makes sure a "Child-Issue" link type exists before the ids are read. A failure while
         * checking or creating it is printed and swallowed, so construction still goes on to
         * refreshLinks with whatever types exist. Each construction repeats these service calls.
         */
        public ParentChildLinks(){
            try {
                if(!JiraHelper2.issueLinkTypeExists("Child-Issue")){
	        		JiraHelper2.createIssueLinkType("Child-Issue", "is parent task of", "is child task of");
	        		
				}
	        }
	        catch (Exception e) {
	            e.printStackTrace();
			}
            refreshLinks();
        }

        private void refreshLinks() {
			
        	this.parentId = JiraHelper2.getSubTaskLinkTypeId();
            this.childId = JiraHelper2.getIssueLinkTypeId(ServiceRegistry.getInstance().getConfig().getCustomChildLink());
            
            // Clearing first keeps the set in step with the two ids, so a type that no longer
            // resolves drops out.
            relatedIds.clear();
            if(parentId!=null){
            	relatedIds.add(this.parentId);
	    	}
            if(childId!=null){
            	relatedIds.add(this.childId);
	    	}
        }
    };

    /**
     * Returns true at the first child found: any sub-task, or else one link that passes
     * matchesChildLink in the configured direction. It follows the same direction rules as
     * getSubIssues but never loads the linked issues.
     */
    public static boolean hasSubIssues(ScheduleItem bean){
        Collection<ScheduleItem> subItems = bean.getSubTasks();
        if (subItems != null && subItems.size() > 0) {
            return true;
        }
        
        TimeTrackingSettings trackingSetting = ServiceRegistry.getInstance().getConfig();
        if(trackingSetting.hasCustomChildLink()){
            Collection<Session> linkBeans;
            // In direct mode the parent is the link source, so its children are destinations of
            // outward links; otherwise the parent is the destination and its children are sources
            // of inward links.
            if(trackingSetting.isCustomDirectLink()){
            	linkBeans = JiraHelper2.getOutwardLinks(bean.getId());
                for(Session linkBean: linkBeans){
                	if(trackingSetting.matchesChildLink(linkBean)){
                		return true;
                	}
                }
            }else{
                linkBeans = JiraHelper2.getInwardLinks(bean.getId());
                for(Session linkBean: linkBeans){
                	if(trackingSetting.matchesChildLink(linkBean)){
                		return true;
                	}
                }
            }
        }
        return false;
    }

    /*
     * Collects the sub items and the linked children.
     */
    public static List<ScheduleItem> getSubIssues(ScheduleItem bean) {
        
        // Sub-tasks come first in the result, followed by linked children in link order.
        List<ScheduleItem> collectedItems = new ArrayList<ScheduleItem>();
        // Suppresses duplicates so that an issue that is both a sub-task and a linked child
        // appears once. Only sub-tasks from bean's own project are recorded here, so a sub-task
        // from another project that is also linked is added a second time.
        Set<Long> collectedIds = new HashSet<Long>();
        Project2 project = bean.getProject();
        
        Collection<ScheduleItem> subItems = bean.getSubTasks();
        if (subItems != null && subItems.size() > 0) {
            collectedItems.addAll(subItems);
            for(ScheduleItem item : subItems){
                if(item.getProject().equals(project)){
                    collectedIds.add(item.getId());
                }
            }
        }
        TimeTrackingSettings trackingSetting = ServiceRegistry.getInstance().getConfig();
        if(trackingSetting.hasCustomChildLink()){
            Collection<Session> sessionBeans;
            if(trackingSetting.isCustomDirectLink()){
                sessionBeans = JiraHelper2.getOutwardLinks(bean.getId());
                for (Session linkBean : sessionBeans) {
                	if(trackingSetting.matchesChildLink(linkBean)){
	                    Long issueId = linkBean.getDestinationId();
	                    
	                    // The id is recorded on first add, so two matching links to the same issue
	                    // yield one entry.
	                    if(!collectedIds.contains(issueId)){
	                    	ScheduleItem item = JiraHelper2.getIssueById(issueId);
	                        collectedIds.add(issueId);
	                        collectedItems.add(item);
	                    }
                	}
                }
            }else{
                sessionBeans = JiraHelper2.getInwardLinks(bean.getId());
                for (Session linkBean : sessionBeans) {
                	if(trackingSetting.matchesChildLink(linkBean)){
	                    // In this mode the source of an inward link is the child, and that issue
	                    // is what gets added.
	                    Long parentId = linkBean.getSourceId();
	                    if(!collectedIds.contains(parentId)){
	                        ScheduleItem item = JiraHelper2.getIssueById(parentId);
	                        collectedIds.add(parentId);
	                        collectedItems.add(item);
	                    }
	                }
                }
            }
        }
        return collectedItems;
    }

    /*
     * Collected parents: the parent N >= 0
     */
    public static List<ScheduleItem> getLinkedParents(ScheduleItem bean) {
        // The sub-task parent, if any, comes first. Linked parents follow, read in the direction
        // opposite to getSubIssues: in direct mode they are sources of inward links, otherwise
        // destinations of outward links.
        List<ScheduleItem> collectedItems = new ArrayList<ScheduleItem>();
        ScheduleItem parent = bean.getParent();
        if (parent != null) {
            collectedItems.add(parent);
        }
        TimeTrackingSettings trackingSetting = ServiceRegistry.getInstance().getConfig();
        if(trackingSetting.hasCustomChildLink()){
            Collection<Session> sessionBeans;
            if(trackingSetting.isCustomDirectLink()){
                sessionBeans = JiraHelper2.getInwardLinks(bean.getId());
                for (Session linkBean : sessionBeans) {
                	if(trackingSetting.matchesChildLink(linkBean)){
	                    ScheduleItem item = JiraHelper2.getIssueById(linkBean.getSourceId());
	                    // Only the sub-task parent is filtered out; no id set is kept, so two
	                    // matching links to the same parent add it twice.
	                    if (parent == null || !parent.getId().equals(item.getId())) {
	                        collectedItems.add(item);
	                    }
                	}
                }
            }else{
                sessionBeans = JiraHelper2.getOutwardLinks(bean.getId());
                for (Session linkBean : sessionBeans) {
                	if(trackingSetting.matchesChildLink(linkBean)){
		                ScheduleItem item = JiraHelper2.getIssueById(linkBean.getDestinationId());
		                if (parent == null || !parent.getId().equals(item.getId())) {
		                    collectedItems.add(item);
		                }
                	}
                }
            }
        }
        return collectedItems;
    }
    
    /**
     * Matches the two link names that the ParentChildLinks constructor gives the "Child-Issue"
     * type; null yields false.
     */
    public static boolean isParentChildLinkType(String name){
    	if(name!=null&&
    		(name.equals("is parent task of")||name.equals("is child task of"))){
    		return true;
    	}else{
    		return false;
    	}
    }
    
    /**
     * Deletes each link between parentId and childId whose type is one of ParentChildLinks'
     * related ids, looking in the direction the configuration selects. childId must be non-null
     * because equals is called on it. A new ParentChildLinks is built on every call, which may
     * create the link type.
     */
    public static void removeChildLinks(Long parentId, Long childId) throws ScheduleException {
        ParentChildLinks parentChildLinks = new ParentChildLinks();
        if(ServiceRegistry.getInstance().getConfig().isCustomDirectLink()){
            Collection<Session> sessionBeans= JiraHelper2.getOutwardLinks(parentId);
			for(Session sessionBean: sessionBeans){
				if(parentChildLinks.getRelatedIds().contains(sessionBean.getLinkTypeId())){
    				if(childId.equals(sessionBean.getDestinationId())){
    					// Every matching link is removed, including several links of the same
    					// pair.
    					sessionBean.remove();
                    }
    			}	
            }
        }else {
            Collection<Session> sessionBeans2 = JiraHelper2.getInwardLinks(parentId);
            for(Session sessionBean: sessionBeans2){
                if(parentChildLinks.getRelatedIds().contains(sessionBean.getLinkTypeId())){
                    if(childId.equals(sessionBean.getSourceId())){
                        sessionBean.remove();
                    }
                }
    		}
        }
    }

    /**
     * Set the new parent if allowed.
     */
    public static boolean updateParentIssue(ModuleBase module, Long parentId, ScheduleItem issue,
    		String cascadeUpdate, boolean allowRestricted)
    		throws ScheduleException {
    	// Tries three cases in order. First, if sub-tasks are enabled, the parent is top-level and
    	// its project has sub-task types, a sub-task link is made and true returned. Second, if no
    	// custom child link type resolved, a sub-task link is made only when the project has
    	// sub-task types, otherwise false. Third, with a custom type, a sub-task link is made when
    	// the parent is top-level, the project has sub-task types and the issue is already a
    	// sub-task; else a directed custom link is created.
    	ParentChildLinks parentChildLinks = new ParentChildLinks();
    	Long childId = parentChildLinks.getChildId();

        ScheduleItem parent = JiraHelper2.getIssueById(parentId);
        // Read before any link is created, so it reflects the issue's state before re-parenting;
        // setIssueDescription is skipped for issues that were already sub-tasks.
        boolean isStoryTask = issue.isSubTask();
        Project2 parentProject = parent.getProject();
    	
        if(ServiceRegistry.getInstance().getConfig().isSubTasksEnabled()&&parent.getParent()==null&& parentProject.hasSubTaskTypes()){
        	/**
        	 * allows a DIRECT subtask of its parent
        	 */
        	JiraHelper2.createSubTaskLink(parent, issue);
        	
        	if(!isStoryTask){
        		GanttIssueActions.setIssueDescription(module, issue, cascadeUpdate, allowRestricted);
        	}
        	
        	return true;//parent updated
        }else if(childId==null){
            if(parentProject.hasSubTaskTypes()){
            	/**
            	 * allows a DIRECT subtask of its parent
            	 */
                JiraHelper2.createSubTaskLink(parent, issue);

            	if(!isStoryTask){
            		GanttIssueActions.setIssueDescription(module, issue, cascadeUpdate, allowRestricted);
            	}
            	
            	return true;//parent updated
            }
        }else{
        	if(parent.getParent()==null&&parentProject.hasSubTaskTypes() && isStoryTask){
        		/**
            	 * allows a DIRECT sub-story of its parent
            	 */
        		JiraHelper2.createSubTaskLink(parent, issue);

                return true;//parent updated
        	}else{
        		/**
            	 * create a PROJECT-WIDE dependency relation
            	 */
                JiraHelper2.createIssueLinkDirected(parent.getId(), issue.getId(), childId, ServiceRegistry.getInstance().getConfig().isCustomDirectLink());
            }
            
        }
        
        // Reached when the second case finds no sub-task types, or after the directed custom link
        // in the third case; callers get false in both.
        return false;
    }
    
    public static boolean updateParentById(ModuleBase module, Long parentId, Long issueId,
    		String cascadeUpdate, boolean allowRestricted)
    		throws ScheduleException {
    	// Loads the issue by id and delegates, so a missing issue reaches updateParentIssue as
    	// null.
    	ScheduleItem issue = JiraHelper2.getIssueById(issueId);
		return updateParentIssue(module, parentId, issue, cascadeUpdate, allowRestricted);
    }

	public static boolean linkIssues(long parentId, long childId, int linkType) {
		try {
	        // The numeric code goes through DependencyType.fromCode, and its getLag value is used
	        // as the link type id. When that is null no link is created, yet true is still
	        // returned. Any exception yields false.
	        Long issueLinkTypeId = DependencyType.fromCode(linkType).getLag();
	        if(issueLinkTypeId!=null){
	        	JiraHelper2.createIssueLink(parentId, childId, issueLinkTypeId);
        	}
			return true;
		} catch (Exception e) {
			e.getMessage();
			return false;
		}
	}
	
	/**
	 * Returns false for a null id or for an id that loads no issue; otherwise defers to
	 * canEditLinks.
	 */
	public static boolean hasParentLinks(Long issueId){
		ScheduleItem issue=null;
		if(issueId!=null){
			issue=JiraHelper2.getIssueById(issueId);
		}
        if(issue==null){
			return false;
		}
        
        return canEditLinks(issue);
	}

	/**
	 * True when a custom child link is configured, or when sub-tasks are enabled and the issue's
	 * project has sub-task types.
	 */
	private static boolean canEditLinks(ScheduleItem issue) {
		Project2 project = issue.getProject();
		TimeTrackingSettings plugin=ServiceRegistry.getInstance().getConfig();
		boolean cascadeEditable2 = plugin.isSubTasksEnabled()&&project.hasSubTaskTypes();
		boolean cascadeEditable1 = plugin.hasCustomChildLink();
		return cascadeEditable1||cascadeEditable2;
	}
}
