/*
 * Static helpers that apply edits made in a Gantt view to schedule items. Each public method looks
 * an item up by a numeric id string, changes its dates, estimate, type, assignee, priority,
 * summary, status, parent link or grouping field, and usually saves it with update. Date edits
 * first try the session's field support for custom start and end fields, and fall back to the
 * item's due date. Estimate writes in applyTimeTracking and updateIssueResource both go through
 * setRemainingEstimate, which keeps the remaining estimate net of time already spent. Parent and
 * group changes add the ids of touched items to a caller-supplied list, which
 * RelatedIssueCache.clearCachesForIds can later use to drop cached data.
 */
package com.obvelin.jira.core;

import com.obvelin.jira.calendar.CalendarInfo;
import com.obvelin.jira.core.GanttFieldSupport.GanttIssueFields;
import com.obvelin.jira.data.Allocation;
import com.obvelin.jira.data.Issue2;
import com.obvelin.jira.data.Project2;
import com.obvelin.jira.data.ScheduleItem;
import com.obvelin.jira.data.Task2;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.plugins.ServiceRegistry;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GanttIssueActions {

	/**
	 * Builds the estimate in seconds. A non-empty est is parsed and used as given. Otherwise, when
	 * both start and end (epoch millis) are present, the estimate is the assignee calendar's
	 * working seconds between them. Still inside that branch, the session's units value scales the
	 * result as a percentage: 28800 seconds at 50 units gives 14400. The due date is set to end
	 * only when no custom end field is configured. The item is always saved with update(false).
	 */
	private static void applyTimeTracking(TaskScheduler scheduler, ScheduleItem issue,
			String start, String end, String est) {
		Long estimateValue = null;
		if (est != null && est.length() > 0)
			estimateValue = Long.parseLong(est);
		
		if (start != null && end != null) {
			boolean readOnly = scheduler.getSchedule().getDataSource().isFreeTime(issue);
            long endTime = Long.parseLong(end);
            long startTime = Long.parseLong(start);
            Calendar ciStartCal = GregorianCalendar.getInstance();
            ciStartCal.setTimeInMillis(startTime);
            
            Calendar ciEndCal = GregorianCalendar.getInstance();
            ciEndCal.setTimeInMillis(endTime);
            Issue2 ciIssue = issue.getAssignee();
            
            CalendarInfo ci = scheduler.getSchedule().getCalendarFor(ciIssue);
            // The calendar result is used only when est was blank, so an explicit estimate is
            // never recomputed from the dates.
            if (estimateValue == null) {
                estimateValue = ci.workingSecondsBetween(ciStartCal, ciEndCal, readOnly);
            }
            Double effortUnits = scheduler.getSchedule().getSession().getUnits(issue, (Double)null);
            if (effortUnits != null) {
                double d = effortUnits;
                estimateValue = (long)((double)estimateValue.longValue() * d / 100.0);
            }

            Timestamp endDate = new Timestamp(ciEndCal.getTimeInMillis());
            if (ServiceRegistry.getInstance().getConfig().getCustomEnd() == null) {
            	issue.setDueDate(endDate);
            }
		}
		// When start or end is null, no scaling or due-date change happens, and est (or null) goes
		// straight to setRemainingEstimate.
		setRemainingEstimate(issue, estimateValue);
		issue.update(false);
	}
	
	/**
	 * A null start or end clears that custom date field first. setDates then receives whichever
	 * values are present, and applyTimeTracking recomputes the estimate and due date from the same
	 * arguments.
	 */
	public static ScheduleItem updateIssueSchedule(TaskScheduler scheduler, String issueId, String start, String end, String est) {
		GanttIssueFields session = scheduler.getSchedule().getSession();
		ScheduleItem issue = JiraHelper2.getIssueById(Long.valueOf(Long.parseLong(issueId)));
		
		if (start == null) {
			session.clearStartDate(issue);
		}
		if (end == null) {
			session.clearEndDate(issue);
		}
		if (start != null || end != null) {
			session.setDates(issue, start, end);
		}
		applyTimeTracking(scheduler, issue, start, end, est);
		return issue;
	}
	
	/**
	 * The est text is turned into seconds by DateUtils.parseDuration; its second argument is true
	 * when isFreeTime is false for this item. Returns null without saving when no item has the id.
	 */
	public static ScheduleItem updateIssueResource(TaskScheduler scheduler, String issueId, String est, String p) {
		ScheduleItem issue = JiraHelper2.getIssueById(Long.valueOf(Long.parseLong(issueId)));
		if (issue == null)
			return issue;
		
		ModuleBase module = scheduler.getSchedule();
		Long estimate = DateUtils.parseDuration(est, module.getDataSource().isFreeTime(issue) == false, module.isEnabled());
	   	setRemainingEstimate(issue, estimate);
	   	issue.update(false);
		return issue;
	}
	/**
	 * A blank et falls back first to the default module value, then to the project's default issue
	 * type id. The name is set only when this yields a non-empty value. setActive true saves the
	 * issue (update); false leaves it to the caller. Exceptions are printed, not thrown.
	 */
	public static void setIssueName(ModuleBase scheduler, ScheduleItem issue, String et, boolean setActive) {
		try {
			String originalEt = "";
            // Only null or zero length counts as missing here, so an all-space et is kept and set
            // as the type id. The trim check below applies only to the module default.
            if (et != null && et.length() > 0) {
                ;
            } 
            else
            {
	            et = scheduler.getDefaultModule().getDefaultStandardIssueType();
	            if (et == null || et.trim().length() == 0) {
	                et = JiraHelper2.getDefaultIssueTypeId(issue.getProject());
	            }
            }
            if (et != null && et.length() > 0) {
                issue.setIssueTypeId(et);
                if (setActive) {
                    issue.update(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	/**
	 * Follows setIssueName, but falls back to the default label, then to the default sub-task type
	 * id. The result is also written with setIssueTypeId.
	 */
	public static void setIssueDescription(ModuleBase scheduler, ScheduleItem issue, String et, boolean setActive) {
		try {
			String originalEt = "";
            // As in setIssueName, an all-space et is not treated as missing and is written as the
            // type id.
            if (et != null && et.length() > 0) {
                ;
            } 
            else
            {
	            et = scheduler.getDefaultModule().getDefaultSubIssueType();
	            if (et == null || et.trim().length() == 0) {
	                et = JiraHelper2.getDefaultSubTaskTypeId(issue.getProject());
	            }
            }
            if (et != null && et.length() > 0) {
                issue.setIssueTypeId(et);
                if (setActive) {
                    issue.update(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
    /**
     * With no time spent (null or 0), both the original and the remaining estimate become
     * estimate. Otherwise only the remaining estimate changes, to estimate minus time spent,
     * floored at 0: an estimate of 7200 with 3600 spent gives 3600, and with 10800 spent gives 0.
     * A null estimate after work has been logged sets the remaining estimate to 0. Nothing is
     * saved here.
     */
    private static void setRemainingEstimate(ScheduleItem issue, Long estimate) {
    	Long workActual = issue.getTimeSpent();
        if (workActual == null || workActual.longValue() == 0) {
        	issue.setOriginalEstimate(estimate);
        	issue.setEstimate(estimate);
        } else if (estimate == null) {
        	issue.setEstimate(Long.valueOf(0));
        } else {
            long r = estimate.longValue() - workActual.longValue();
            issue.setEstimate(Long.valueOf(r < 0 ? 0 : r));
        }
    }
    /**
     * start is epoch millis. The due date becomes that instant moved by scheduler.shiftDate using
     * the item's effort estimate, and the item is then saved.
     */
    private static void setIssueEndDate(TaskScheduler scheduler, String start, ScheduleItem issue) {
        Timestamp ts = new Timestamp(Long.parseLong(start));
        Calendar startCal = scheduler.shiftDate(DateUtils.toCalendar(ts), scheduler.getEffortEstimate(issue, true), 1, issue, true);
        issue.setDueDate(new Timestamp(startCal.getTimeInMillis()));
        issue.update(false);
    }
    public static ScheduleItem updateIssueStartDate(TaskScheduler scheduler, String issueId, String start) {
    		ScheduleItem issue = JiraHelper2.getIssueById(Long.valueOf(Long.parseLong(issueId)));
            // setDates is only reached when custom dates are configured. If it reports success,
            // the custom field holds the start and the due date is left untouched. Otherwise the
            // due date is derived from the start.
            if(ServiceRegistry.getInstance().getConfig().hasCustomDates() && scheduler.getSchedule().getSession().setDates(issue, start, null)) {
            	return issue;
            }
            setIssueEndDate(scheduler, start, issue);
    		return issue;
    }
    public static ScheduleItem updateIssueEndDate(TaskScheduler scheduler, String issueId, String end) {
		ScheduleItem issue = JiraHelper2.getIssueById(Long.valueOf(Long.parseLong(issueId)));
		GanttIssueFields session = scheduler.getSchedule().getSession();
		// As with the start date, success in a custom end field returns at once, without touching
		// the due date or calling update here.
		if (ServiceRegistry.getInstance().getConfig().hasCustomDates()) {
            if (end == null) {
                if (session.clearEndDate(issue)) {
                    return issue;
                }
            } else if (session.setDates(issue, (String)null, end)) {
                return issue;
            }
        }
        
        // Fallback path: the due date is cleared for a null end, or otherwise set to the end
        // instant parsed as epoch millis.
        if (end == null) {
            issue.setDueDate((Timestamp)null);
        } else {
            long newStartTime = Long.parseLong(end);
            Timestamp startTs = new Timestamp(newStartTime);
            issue.setDueDate(startTs);
        }
        issue.update(false);
        return issue;
    }
    /**
     * The custom start and end fields are cleared only when the session reports that the item has
     * dates. The due date is cleared and the item saved in every case.
     */
    public static ScheduleItem clearIssueDates(ModuleBase scheduler, String issueId) {
        ScheduleItem currentIssue = JiraHelper2.getIssueById(Long.valueOf(Long.parseLong(issueId)));
        GanttIssueFields session = scheduler.getSession();
        if(session.hasDates(currentIssue)) {
        	session.clearEndDate(currentIssue);
        	session.clearStartDate(currentIssue);
        }
        
        try {
            currentIssue.setDueDate((Timestamp)null);
            currentIssue.update(false);
        }
        catch (NumberFormatException nfe) {}
        catch (Exception e) {
        	e.printStackTrace();
		}
        return currentIssue;
    }
    /**
     * Returns "" on success and a localized message when the id matches no item. A null, blank or
     * "-1" assignee unassigns the issue.
     */
    public static String updateIssueAssignee(String issueId, String assignee) {
    	ScheduleItem issue = JiraHelper2.getIssueById(Long.valueOf(Long.parseLong(issueId)));
    	if (issue == null) {
            return JiraHelper2.getTextWithArgs("gantt.error.issue.notFound", issueId);
        }
    	if(assignee == null || assignee.trim().length() == 0 || assignee.equals("-1")) {
    		issue.setAssignee((Issue2)null);
    	}
    	else {
    		issue.setAssigneeId(assignee);
    	}
    	issue.update(false);

    	return "";
    }
	/**
	 * A blank priority calls setAssignee(null) and does not save the issue. Only a non-empty
	 * priority is set and saved.
	 */
	public static String updateIssuePriority(String issueId, String priority) {
		ScheduleItem issue = JiraHelper2.getIssueById(Long.valueOf(Long.parseLong(issueId)));
        if (issue == null) {
            return JiraHelper2.getTextWithArgs("gantt.error.issue.notFound", issueId);
        }
        if(priority == null || priority.trim().length() == 0) {
        	issue.setAssignee((Issue2)null);
        }
        else {
        	issue.setPriorityId(priority);
        	issue.update(false);
        }
    	return "";
	}
	/**
	 * The id is parsed outside the try, so a bad id throws instead of returning a message. A blank
	 * summary changes nothing.
	 */
	public static String updateIssueSummary(String issueId, String summary) {
		ScheduleItem issue = JiraHelper2.getIssueById(Long.valueOf(Long.parseLong(issueId)));

        try {
            if (issue == null) {
                return JiraHelper2.getTextWithArgs("gantt.error.issue.notFound", issueId);
            }
            if (summary == null || summary.trim().length() == 0) {
                return "";
            }
            issue.setSummary(summary);
            issue.update(false);
        } catch (Exception e) {
            return e.getMessage();
        }
        return "";
	}
	public static String updateIssueStatus(String issueId, String status, String oldStatus) {
		ScheduleItem issue = JiraHelper2.getIssueById(Long.valueOf(Long.parseLong(issueId)));

        if (issue == null) {
            return JiraHelper2.getTextWithArgs("gantt.error.issue.notFound", issueId);
        }
        // A blank status resets the status value to null; otherwise transitionStatus is given the
        // status and the old status.
        if(status == null || status.trim().length() == 0) {
        	issue.setValue((Object)null);
        }
        else {
        	issue.transitionStatus(status, oldStatus);
        	issue.update(false);
        }
    	return "";
	}
	/**
	 * Depth-first: every subtask subtree is deleted before the item itself.
	 */
	public static void deleteIssueTree(ScheduleItem i) {
        // A null item ends the recursion, which also covers null entries in a subtask list.
        if(i == null) {
            return;
        }
        List<ScheduleItem> subtasks = IssueLinkUtil.getSubIssues(i);
        if (subtasks != null && subtasks.size() > 0) {
            for (ScheduleItem subTask : subtasks) {
                deleteIssueTree(subTask);
            }
        }
        // The delete runs after all children are gone and goes by id, so it acts on a freshly
        // fetched copy rather than on i.
        deleteIssueQuietly(i.getId());
    }
	/**
	 * Re-fetches by id and deletes the issue. If the lookup yields null, the failing delete call is
	 * printed and null is returned.
	 */
	private static ScheduleItem deleteIssueQuietly(Long id) {
        ScheduleItem i = JiraHelper2.getIssueById(id);
        try
        {
            i.delete(false);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return i;
    }
    
    /**
     * Returns the parent followed by the entries from collectDescendants, or null on any exception. The
     * parent falls back to the first entry of getLabels, sub-items to the first entry of getTypes.
     */
    public static ArrayList<ScheduleItem> createIssueWithSubtasks(ScheduleItem issue, String summary, String curProject, boolean setActive) {
        // Keys are the project key plus the next issue number: key "ABC" with number 42 gives
        // "ABC-42". The type is replaced only when the project's type list is non-empty and lacks
        // the current type. Each item is saved, then updated with setActive. An exception makes
        // the whole method return null, and items saved before it are not undone here.
        ArrayList<ScheduleItem> issues = new ArrayList<ScheduleItem>();
        try
        {
            Project2 project = JiraHelper2.getProjectByReference(curProject);
            long issueIdNumber = project.getNextIssueNumber();
            String key = project.getKey() + "-" + issueIdNumber;
            List<String> types = project.getStandardIssueTypeIds();
            if (types.size() > 0 && !types.contains(issue.getIssueTypeId())) {
            	issue.setIssueTypeId(types.get(0));
            }
            issue.setKey(key);
            issue.setProjectId(project.getId());
            issue.setUpdated(new Timestamp(System.currentTimeMillis()));
            issue.save();
            issue.update(setActive);
            issues.add(issue);
            // Read through a fresh copy of the parent, so that the parent's own sub-items are read
            // only after they are saved.
            List<ScheduleItem> subIssue = JiraHelper2.collectDescendants(new ArrayList<ScheduleItem>(), JiraHelper2.getIssueById(issue.getId()));
            // Each descendant is fetched again by id and gets its own next number, so the parent
            // and its sub-items receive consecutive keys when no other caller takes numbers in
            // between.
            for(ScheduleItem i : subIssue) {
            	ScheduleItem subIssueEntry = JiraHelper2.getIssueById(i.getId());
            	long subIssueIdNumber = project.getNextIssueNumber();
            	subIssueEntry.setKey(project.getKey() + "-" + subIssueIdNumber);
            	subIssueEntry.setProjectId(project.getId());
            	List<String> subTypes = project.getSubTaskIssueTypeIds();
            	if (subTypes.size() > 0 && !subTypes.contains(subIssueEntry.getIssueTypeId())) {
            		subIssueEntry.setIssueTypeId(subTypes.get(0));
            	}
            	subIssueEntry.save();
            	subIssueEntry.update(setActive);
            	issues.add(subIssueEntry);
            }
        } catch(Exception e) {
        	e.printStackTrace();
        	return null;
        }
        return issues;
    }
    
    /**
     * With a new parent key, returns false and changes nothing when hasParentLinks is false for
     * that id. Otherwise the item is unlinked from its old parent and linked through
     * updateParentIssue; when that call returns false for a sub-task, setIssueName resets its
     * type. Without a new parent, the item is only unlinked from the old parent and a sub-task's
     * type is reset. Old and new parent ids are added to cachedTaskIds. Both keys must be numeric.
     */
    public static boolean updateIssueGroupParent(ModuleBase scheduler, ScheduleItem issue, String oldParentKey, String parentKey,
            String et, List<String> cachedTaskIds, boolean setActive) throws Exception {
        if (parentKey != null && parentKey.length() != 0)
        {
            if (!IssueLinkUtil.hasParentLinks(Long.valueOf(Long.parseLong(parentKey)))) {
                return false;
            }
            if(oldParentKey != null && oldParentKey.trim().length() > 0) {
            	IssueLinkUtil.removeChildLinks(Long.valueOf(Long.parseLong(oldParentKey)), issue.getId());
            	RelatedIssueCache.addIssueIdIfValid(oldParentKey, cachedTaskIds);
            }
            if (!IssueLinkUtil.updateParentIssue(scheduler, Long.valueOf(Long.parseLong(parentKey)), issue, et, setActive) && issue.isSubTask()) {
                setIssueName(scheduler, issue, et, setActive);
            }
            RelatedIssueCache.addIssueIdIfValid(parentKey, cachedTaskIds);
        }
        else if(oldParentKey != null && oldParentKey.trim().length() > 0) {
        	IssueLinkUtil.removeChildLinks(Long.valueOf(Long.parseLong(oldParentKey)), issue.getId());
        	RelatedIssueCache.addIssueIdIfValid(oldParentKey, cachedTaskIds);
        	if(issue.isSubTask()) {
        		setIssueName(scheduler, issue, et, setActive);
        	}
        		
        }
        return true;
    }
    
    /**
     * groupName selects one "gantt-group-*" branch. oldKey is the group the item leaves and
     * groupKey the group it enters. Descendants changed in a branch are saved at once with
     * update(false), and their ids are added to recacheAffectedIssues.
     */
    public static boolean applyGroupChange(ScheduleItem issue, String oldKey, String groupKey, String groupName, List<String> recacheAffectedIssues, boolean setActive) throws Exception {
    	// When the first characters of the two keys differ, for example oldKey "V3" and groupKey
    	// "10", groupKey becomes empty, so every branch below sees no target group.
    	if(groupKey != null && groupKey.length() > 0 && oldKey != null && oldKey.length() > 0) {
    		char group = groupKey.charAt(0);
    		char oldgroup = oldKey.charAt(0);
    		if(group != oldgroup)
    			groupKey = "";
    	}   	
    	if (issue == null)
    		return false;
    	if ("-1".equals(groupKey))
    		groupKey = "";
    	
        // An empty target unassigns the item itself, but gives descendants setAssigneeId("").
        // Descendants without an assignee are left alone.
        if(groupName.equals("gantt-group-assignees")) {
        	if(groupKey.length() > 0 && !"-1".equals(groupKey))
        		issue.setAssigneeId(groupKey);
        	else
        		issue.setAssignee((Issue2)null);
        	List<ScheduleItem> subIssue = JiraHelper2.collectDescendants(new ArrayList<ScheduleItem>(), issue);
            for(ScheduleItem i : subIssue) {
            	ScheduleItem subIssueEntry = JiraHelper2.getIssueById(i.getId());
            	String user = subIssueEntry.getAssigneeKey();
            	if(user != null && user.trim().length() > 0) {
            		subIssueEntry.setAssigneeId(groupKey);
            		RelatedIssueCache.addIssueIdIfValid(i.getId() + "", recacheAffectedIssues);
            		subIssueEntry.update(false);
            	}
            }
        }
       
        // The new type is set only when it is non-empty and differs from the current one. If it is
        // not among the project's standard types, it is replaced by the first of them. Descendants
        // keep their types.
        if(groupName.equals("gantt-group-issuetypes")) {
        	String oldValue = issue.getIssueTypeId();
        	if(groupKey.length() > 0 && !groupKey.equals(oldValue)) {
        		issue.setIssueTypeId(groupKey);
            	List<String> issueTypes = issue.getProject().getStandardIssueTypeIds();
	            if (issueTypes.size() > 0 && !issueTypes.contains(issue.getIssueTypeId())) {
	            	issue.setIssueTypeId(issueTypes.get(0));
	            }
        	}
        }
        
        // The item's component is replaced even when groupKey is empty. Descendants are changed
        // only for a non-empty target, and only when one of their component ids, written as a
        // decimal string, equals oldKey.
        if(groupName.equals("gantt-group-components")) {
        	issue.replaceComponent(oldKey, groupKey);
        	if(groupKey != null && groupKey.trim().length() > 0) {
        		List<ScheduleItem> subIssue = JiraHelper2.collectDescendants(new ArrayList<ScheduleItem>(), issue);
	            for(ScheduleItem i : subIssue) {
	            	ScheduleItem subIssueEntry = JiraHelper2.getIssueById(i.getId());
	            	Collection<Long> components = subIssueEntry.getComponentIds();
	            	if(components != null && components.size() > 0) {
	            		Iterator<Long> it = components.iterator();
	            		while(it.hasNext()) {
	            			String component = it.next() + "";
	    		            if(oldKey.equals(component)) {
	    		            	subIssueEntry.replaceComponent(component, groupKey);
	    		            	RelatedIssueCache.addIssueIdIfValid(i.getId() + "", recacheAffectedIssues);
	    		            	subIssueEntry.update(false);
	                    	}
	            		}
	            	}
	            }
        	}
        }
        
        // Version keys are "V" followed by the version id, so a descendant is changed only when
        // one of its fix versions formats to exactly oldKey.
        if(groupName.equals("gantt-group-versions")) {
        	updateIssueVersions(issue, oldKey, groupKey);
        	if(groupKey != null && groupKey.trim().length() > 0) {
				List<ScheduleItem> subIssue = JiraHelper2.collectDescendants(new ArrayList<ScheduleItem>(), issue);
	            for(ScheduleItem i : subIssue) {
	            	ScheduleItem subIssueEntry = JiraHelper2.getIssueById(i.getId());
	            	Collection<Task2> tasks = subIssueEntry.getFixVersions();
	            	for(Task2 task : tasks) {
	            		Long id = task.getId();
	            		String versionId = "V" + id;
	            		if(oldKey.equals(versionId)) {
				        	updateIssueVersions(subIssueEntry, versionId, groupKey);
            				RelatedIssueCache.addIssueIdIfValid(i.getId() + "", recacheAffectedIssues);
	    		            	subIssueEntry.update(false);
	                    	}
	            	}	            	
	            }
        	}
        }
        
        if(groupName.equals("gantt-group-statuses")) {
        	if(groupKey != null && groupKey.trim().length() > 0) {
        		// The item transitions from oldKey, while each descendant transitions from its own
        		// current status id.
        		issue.transitionStatus(groupKey, oldKey);
        		List<ScheduleItem> subIssue = JiraHelper2.collectDescendants(new ArrayList<ScheduleItem>(), issue);
	            for(ScheduleItem i : subIssue) {
	            	ScheduleItem subIssueEntry = JiraHelper2.getIssueById(i.getId());
		            subIssueEntry.transitionStatus(groupKey, subIssueEntry.getStatusId());
					RelatedIssueCache.addIssueIdIfValid(i.getId() + "", recacheAffectedIssues);
					subIssueEntry.update(false);
	            }
        	}
        }
        
        if(groupName.equals("gantt-group-labels")) {
        	issue.replaceLabel(oldKey, groupKey);
        	if(groupKey != null && groupKey.trim().length() > 0) {
	            List<ScheduleItem> subIssue = JiraHelper2.collectDescendants(new ArrayList<ScheduleItem>(), issue);
	            for(ScheduleItem i : subIssue) {
	            	ScheduleItem subIssueEntry = JiraHelper2.getIssueById(i.getId());
	            	Collection<String> labels = subIssueEntry.getLabels();
	            	if(labels != null && labels.size() > 0) {
	            		Iterator<String> it = labels.iterator();
	            		while(it.hasNext()) {
	            			String label = it.next();
	    		            if(oldKey.equals(label)) {
	    		            	subIssueEntry.replaceLabel(label, groupKey);
            					RelatedIssueCache.addIssueIdIfValid(i.getId() + "", recacheAffectedIssues);
	    		            	subIssueEntry.update(false);
	                    	}
	            		}
	            	}
	            }
        	}
        }
        
        if(groupName.equals("gantt-group-sprints")) {
            // groupKey must be a numeric allocation id. Long.parseLong throws for an empty or
            // non-numeric key, and the exception propagates because the method declares throws
            // Exception.
            Allocation allocation = DataStoreFacade.findAllocation(Long.parseLong(groupKey));
		    if(allocation != null) {
		    	Set<ScheduleItem> issues = new HashSet<ScheduleItem>();
		    	issues.add(issue);
		    	DataStoreFacade.updateAllocations(JiraHelper2.getCurrentUserHolder(), allocation, issues);
		    }
        }
        
        // Only true saves the issue here; false leaves it to the caller.
        if(setActive) {
        	issue.update(true); 
        }
        
    	return true;
	}
    
	@SuppressWarnings("unchecked")
	private static void updateIssueVersions(ScheduleItem issue, String oldKey, String cf) throws Exception {
		if(issue != null) {
			Collection<Task2> oldVersions = issue.getFixVersions();
			
	    	Long version = null;
	    	Long oldVersion = null;
	    	boolean versionFound = false;
	    	
	    	if(cf.length() > 0)
	    		version = VersionUtils.parseVersionId(cf);
	    	if(oldKey.length() > 0)
	    		oldVersion = VersionUtils.parseVersionId(oldKey);
	    	
	    	if(oldVersions != null && oldVersions.size() > 0) {
	    		Iterator<Task2> it = oldVersions.iterator();
	    		while(it != null && it.hasNext()) {
	        		Task2 task = it.next();
	    			if(version != null && task.getId().longValue() == version.longValue()) {
	    				versionFound = true;
	    			}
	    			if(oldVersion != null && task.getId().longValue() == oldVersion.longValue()) {
	    				it.remove();
	    			}
	    		}
	    	}
	    	
	    	if(versionFound == false && cf.length() > 0) {
	    		Task2 versionTask = VersionUtils.getVersionById(version);
	    		if(versionTask != null) {
	    			if(oldVersions == null)
	    				oldVersions = new ArrayList<Task2>();
	    			oldVersions.add(versionTask);
	    		}
	    	}
	    	issue.setFixVersions(oldVersions);
		}
	}

}
