/*
 * Builds version tasks, which are JiraTasks standing for project versions, inside a TaskRegistry,
 * places issue tasks under them and derives their dates. scheduleProjectTasks walks each project's
 * unreleased versions. For each version not yet registered it creates a task and adopts registered
 * tasks whose parentId matches it. findOrCreateVersionTask registers a version task and then calls
 * linkVersionTask, which attaches a child, sets dates, handles milestones and fills a default
 * start. linkVersionTask then follows the getLinkedVersion chain by calling
 * findOrCreateVersionTask again.
 */
package com.obvelin.jira.model;

import com.obvelin.jira.data.Project2;
import com.obvelin.jira.data.Task2;
import com.obvelin.jira.core.DataStoreFacade;
import com.obvelin.jira.core.DateUtils;
import com.obvelin.jira.core.VersionUtils;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.plugins.ServiceRegistry;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ScheduleBuilder
{
    /**
     * The task gets an id from VersionUtils.addVersionPrefix and the version's name. No dates are
     * set here; applyScheduleDates sets them.
     */
    public static JiraTask createTaskFromVersion(Task2 version)
    {
        Project2 project2 = version.getParent();
        JiraTask task = new JiraTask(project2);
        String vid = String.valueOf(version.getId());
        String id = VersionUtils.addVersionPrefix(vid);
        task.setId(id);
        task.setName(version.getName());
        return task;
    }

    public static JiraTask findOrCreateVersionTask(ModuleBase bs, TaskRegistry registry, Task2 ver, JiraTask orig)
    {
        JiraTask vtask = registry.getTaskById("V" + ver.getId());
        if (vtask == null)
        {
            vtask = createTaskFromVersion(ver);
            // The task is registered before linking, so a later visit to the same version along a
            // linked chain finds it instead of building a second one.
            registry.addTask(vtask);           
        }
        linkVersionTask(bs, vtask, registry, ver, orig);
        return vtask;
    }

    public static void scheduleProjectTasks(ModuleBase bs, Collection<Project2> projects, TaskRegistry registry)
    {
        if (projects == null || projects.size() <= 0) return;
        Iterator<Project2> it = projects.iterator();
        while (it.hasNext())
        {
            Project2 p = it.next();
            Collection<Task2> vs = p.getUnreleasedVersions();
            for (Task2 ver : vs)
            {
                JiraTask vtask = registry.getTaskById("V" + ver.getId());
                // Skips versions that already have a task, for example one created while following
                // the linked chain of an earlier version.
                if (vtask != null) continue;
                // orig is null here, so linkVersionTask only sets dates from the version itself
                // and follows the chain. Children are adopted in the loop below.
                vtask = ScheduleBuilder.findOrCreateVersionTask(bs, registry, ver, null);
                // addTask ignores an id that is already present, so registering the task a second
                // time changes nothing.
                registry.addTask(vtask);
                List<JiraTask> stsks = registry.getTasks();
                for (JiraTask st : stsks)
                {
                    String pid = st.getParentId();
                    if (pid != null && pid.equals(vtask.getId()))
                    {                        
                        vtask.addChildren(st);
                        // Runs once for each adopted child, so an auto-scheduled end or start can
                        // widen with every child.
                        ScheduleBuilder.applyScheduleDates(vtask, ver, st);
                    }
                }                
            }
        }
    }
    
    /**
     * Starts from the version's own dates. For projects that isProjectGranted accepts while the
     * skip flag is set, the start is widened earlier and the end later; a date still missing is
     * taken from the first period in the getLinkedVersion chain that has one.
     */
    static public void applyScheduleDates(JiraTask pt, Task2 current, JiraTask st)
    {
        Date min = null;
        Date max = null;
        Project2 project = current.getParent();
        max = current.getReleaseDate();
        min = current.getStartDate();

        if (DataStoreFacade.isProjectGranted(project.getId()) && ServiceRegistry.getInstance().getConfig().isSupportGreenHopper())
        {
            Date t1 = DataStoreFacade.getStartDate(project, current);
            // Takes the earlier start, e.g. version start on day 10 and stored start on day 3
            // gives day 3; a null stored start leaves day 10.
            if(min==null || ( t1 != null && min.after(t1)))
                min = t1;
            if (min == null)
            {
                Task2 previous = DataStoreFacade.getLinkedVersion(current);
                if (previous != null)
                {
                    while (previous != null)
                    {
                        min = DataStoreFacade.getStartDate(project, previous);
                        if (min != null) break;
                        previous = DataStoreFacade.getLinkedVersion(previous);
                    }
                }
            }

            t1 = DataStoreFacade.getEndDate(project, current);
            if(max== null || (t1!=null && max.before(t1)))
                max = t1;
            // The end lookup walks the same getLinkedVersion chain as the start lookup and stops
            // at the first period that has an end date.
            if (max == null)
            {
                Task2 next = DataStoreFacade.getLinkedVersion(current);
                if (next != null)
                {
                    while (next != null)
                    {
                        max= DataStoreFacade.getEndDate(project, next);
                        if (max != null) break;
                        next = DataStoreFacade.getLinkedVersion(next);
                    }
                }
            }
        }
        
        // The end is decided before the start, so when only the end is known, updateStartTime's
        // fixed-end clamp applies to it.
        if (max != null)
        {
            Calendar calendar = DateUtils.toCalendar(max);
            DateUtils.adjustMidnightToEndOfDay(calendar);
            pt.setEndDate(calendar);
            pt.setScheduled(ScheduleMode.Fixed.name());
            pt.setFixedEndDate();
        }
        else
        {
            pt.setScheduled(ScheduleMode.Auto.name());
            // With no end date the task stays Auto and only the child's end can extend it.
            if (st != null) pt.updateEndTime(st);
        }

        if (min != null)
        {
            pt.setStartDate(DateUtils.toCalendar(min));
            pt.setFixedStartDate();
        }
        else
        {
            if (st != null) pt.updateStartTime(st);
        }
    }

    static public void linkVersionTask(ModuleBase bs, JiraTask pt, TaskRegistry registry, Task2 current, JiraTask st)
    {
        // Returns at once when VersionUtils.isInVersionTree reports st already within pt's tree.
        // In that case no dates are touched and the chain is not followed.
        if(registry!=null && st!=null){
            if(VersionUtils.isInVersionTree(st, registry, pt))
            	return;
        }
        
        // An issue-backed task that already has a parent is left entirely alone.
        if (st != null && st.getIssue() != null)
        {
        	if(st.getParentId()!=null)
        		return;        	
        }

        if (st != null && st.getParentId() == null)
        {
            pt.addChildren(st);         
            
        }
        if(registry!=null && st!=null)
        	registry.addTask(st);
        
        applyScheduleDates(pt, current, st);

        if (st != null)
            pt.addWorkingDuration(st);

        // apply fixed milestone
        if(current.isMilestone()){
        	pt.setFixedDone();
        	if ("GLOBAL".equals(bs.getSettings().getDoneScope()))
            {
        		Integer percentDone = pt.getPercentDone();
        		if(percentDone==null || percentDone==0)
        			pt.setLocalPercentDone(100);
            }
        		
        	pt.setFixedEndDate();
        	pt.setFixedStartDate();
        }
       
        
        
      //calculate some undefined start time with min interval
        Calendar endDate = pt.getEndDate();
        // An end with no start, or a start equal to the end, gets a start at the beginning of the
        // end's day. The local duration is then set to the configured total hours in seconds, e.g.
        // 8 hours gives 28800. toCalendar builds a new Calendar, so setStartOfDay leaves the end
        // date unchanged.
        if (endDate != null) 
        {        
          Calendar startDate = pt.getStartDate();
          if (startDate == null || startDate.equals(endDate)) 
          {
            endDate = DateUtils.toCalendar(endDate.getTime());
            DateUtils.setStartOfDay(endDate);
            pt.setStartDate(endDate);
            // 防止出现0开始时间，设置最小开始时间
            float defaultHours = ServiceRegistry.getInstance().getConfig().getTotalHours(bs.isEnabled());
            float seconds = defaultHours * 3600.0F;
            pt.setLocalDuration((long) seconds);
          }
        }

        // Recurses into the next period from getLinkedVersion, linking pt into it. The chain ends when
        // getLinkedVersion returns null.
        Task2 ne = DataStoreFacade.getLinkedVersion(current);
        if (ne != null)
        {
            findOrCreateVersionTask(bs, registry, ne, pt);
        }
    }
}
