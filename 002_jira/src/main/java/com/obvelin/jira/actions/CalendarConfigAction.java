/*
 * Supplies the working-calendar admin page with its data: the configured date format, the names
 * and tree of all working calendars, and the configured calendar as JSON with the names of its
 * parents. The current calendar id is read from the plugin settings on each call rather than
 * stored.
 */
package com.obvelin.jira.actions;

import com.obvelin.jira.calendar.CalendarHelper;
import com.obvelin.jira.greenhopper.BundleWrapper;
import com.obvelin.jira.greenhopper.JiraHelper2;
import com.obvelin.jira.model.GanttMessages;
import com.obvelin.jira.plugins.WorkCalendar;
import com.obvelin.jira.plugins.WorkCalendarFormatter;

public class CalendarConfigAction extends BaseAction
{
   public String getDateFormat()
   {
      String result = getSettings().getDateFormat();
      // An unset, blank or "auto" format falls back to the format supplied by GanttMessages.
      if (result == null || result.trim().length() == 0 || "auto".equals(result))
         result = GanttMessages.getDateFormat();
      return result;
   }

   public String getWorkingCalendarNames()
   {
      return BundleWrapper.joinNames(BundleWrapper.getWorkingCalendars(), false);
   }

   public String getWorkingCalendarTree()
   {
      return BundleWrapper.getWorkingCalendarTree().toString();
   }

   public String getParentNames()
   {
      String id = getCurrentWorkingCalendarId();
      return BundleWrapper.joinNames(CalendarHelper.getParents(id), false);
   }

   public String getCurrentWorkingCalendarId()
   {
      return getSettings().getWorkingCalendarId();
   }

   public String getCurrentWorkingCalendar()
   {
      String id = getCurrentWorkingCalendarId();
      WorkCalendar workCalendar = CalendarHelper.getCalendar(id);
      // An id with no matching calendar, including an unset id, renders the default calendar
      // instead, so the page always receives calendar JSON.
      if (workCalendar == null)
         workCalendar = WorkCalendarFormatter.getDefaultCalendar();

      return WorkCalendarFormatter.toJson(workCalendar).toString();
   }

   public String getPageTitle()
   {
      return JiraHelper2.getText("gantt.menu.admin.schedule");
   }
}
