/*
 * Base for Gantt chart pages. It holds the module being shown, a LicenseStatus built for that
 * module, and chart data that is created on demand. Subclasses supply both the data and the base
 * module through createGanttData and getBaseModule. initModule swaps in a cloned module with
 * loaded settings, rebuilds the checker and clears the data. ensureGanttData then recreates the
 * data from the checker's start and end calendars, while refresh creates it with explicit dates.
 * Most license and user-state getters delegate to the checker.
 */
package com.obvelin.jira.actions;

import com.atlassian.jira.web.action.issue.AbstractIssueSelectAction;
import com.obvelin.jira.greenhopper.BundleWrapper;
import com.obvelin.jira.greenhopper.CalendarUtil;
import com.obvelin.jira.greenhopper.JiraHelper2;
import com.obvelin.jira.greenhopper.LicenseStatus;
import com.obvelin.jira.greenhopper.ModuleAccessHelper;
import com.obvelin.jira.greenhopper.PluginInfo;
import com.obvelin.jira.plugins.GanttChartData;
import com.obvelin.jira.plugins.GanttTaskBase;
import com.obvelin.jira.plugins.PluginConstants;
import com.obvelin.jira.plugins.PluginContext;
import com.obvelin.jira.plugins.PluginSettings;
import com.obvelin.jira.views.ViewDefinition;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import net.sf.json.JSONObject;

public abstract class GanttChartContextAction extends AbstractIssueSelectAction
{
   /**
    * Rebuilt by initModule whenever the module changes, so license and date-range queries follow
    * the current module.
    */
   protected LicenseStatus checker;
   /**
    * Null until first needed; ensureGanttData or refresh fills it and initModule clears it.
    */
   protected GanttChartData ganttData;
   /**
    * Returned by getExtraData after ensureGanttData; this class never assigns it.
    */
   protected Collection<Object> extraData;
   protected ViewDefinition currentModule;

   public GanttChartContextAction()
   {
      // getModule calls the abstract getBaseModule while the subclass constructor has not yet run,
      // so getBaseModule must not rely on subclass instance fields.
      ViewDefinition module = getModule();
      PluginContext.getInstance().initialize();
      checker = new LicenseStatus(module);
   }

   /* returns SUCCESS */
   public String doSuccess()
   {
      return SUCCESS;
   }
   
   /**
    * Loads the module named by key and fills any null date from the module's own calendars unless
    * the preset mode is fullAutoPreset, where nulls pass through to createGanttData. It then
    * returns JSON with the chart state, the encoded tasks, and either the full system data or the
    * projects to update.
    */
   public String refresh(String moduleId, String full, String key, Date start, Date end) {
      ViewDefinition module = initModule(key);
      GanttTaskBase ganttTask = module.getSettings();
      if(!"fullAutoPreset".equals(ganttTask.getPresetMode())) {
         Calendar cal = ganttTask.getStartCalendar();
         CalendarUtil.normalizeCalendar(cal);
         // Dates given by the caller win; the module's calendars fill only null arguments.
         if(start == null)
            start = cal.getTime();
         cal = ganttTask.getEndCalendar();
         if(end == null)
            end = cal.getTime();
      }
      // Replaces any cached data, so later getters in the same request use this date range.
      ganttData = createGanttData(start, end);
      String gcTasks = ganttData.encodeTasks(module);
      String ganttchartState = ganttTask.getGanttchartState();
      JSONObject json = new JSONObject();
      json.put("ganttchartState", ganttchartState);
      json.put("ganttData", gcTasks);
      // Matching ignores case, so "TRUE" counts; any other value, including null, takes the update
      // branch.
      if("true".equalsIgnoreCase(full)) {
         json.put("systemData", getFullSystemData());
      } else {
         json.put("updateProjects", BundleWrapper.getUpdateProjects(module, ganttData.getResources()));
      }
      return json.toString();
   }
   
   public boolean isJira6()
   {
      return JiraHelper2.isJiraVersion(new int[]{6});
   }

   public boolean isAllowed()
   {
      return ModuleAccessHelper.isAllowed(getModule());
   }
   
   public String getI18nBundle() {
      if(isJira6())
         return BundleWrapper.escape(JiraHelper2.getI18nBundle());
      return JiraHelper2.getI18nBundle();
   }

   /**
    * A lighter payload than getFullSystemData: module key, settings cts, current user name, cache
    * flag, subclass context data and the share contexts for that user.
    */
   public String getSystemData()
   {
      ViewDefinition module = getModule();
      PluginContext pluginContext = PluginContext.getInstance();
      PluginSettings settings = pluginContext.getSettings();
      JSONObject json = new JSONObject();
      json.put("moduleId", module.getKey());
      json.put("cts", settings.getCts());
      json.put("currentUser", checker.getCurrentUser().getName());
      json.put("cacheEnabled", pluginContext.getDefaultGantt().isCacheEnabled());
      json.put("moduleContextData", getModuleContextData());
      // create context
      JSONObject jsonContext = new JSONObject();
      jsonContext.put("shareContexts", BundleWrapper.getShareContexts(module, checker.getCurrentUser()));
      json.put("context", jsonContext);
      return json.toString();
   }

   public String getFullSystemData()
   {
      ensureGanttData();
      // ensureGanttData runs first, so ganttData is set here unless its creation threw.
      return checker.buildFullSystemData(ganttData, getExtraData(), isFullSchedule(), getModuleContextData());
   }

   protected final void ensureGanttData()
   {
      // Creation happens once per module; a failure is printed and swallowed, leaving ganttData
      // null so the next call tries again.
      if (ganttData == null)
      {
         try
         {
            ganttData = createGanttData(getStartDate(), getEndDate());
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
   }

   protected abstract GanttChartData createGanttData(Date start, Date end);

   protected Collection<Object> getExtraData()
   {
      ensureGanttData();
      return extraData;
   }

   public String getGanttData()
   {
      ensureGanttData();
      return ganttData.encodeTasks(getModule());
   }

   public boolean isAnonymous()
   {
      return JiraHelper2.getCurrentUser().isAnonymous();
   }

   public boolean isValid()
   {
      return checker.isValid();
   }

   public boolean isMaintainExpired()
   {
      return checker.isMaintainExpired();
   }

   public boolean isActivated()
   {
      return checker.isActivated();
   }

   public boolean isDailyScheduleEmpty()
   {
      return PluginContext.getInstance().getSettings().isDailyScheduleEmpty(PluginInfo.isGlobalScope());
   }

   public boolean isUserInList()
   {
      return checker.isUserInList();
   }

   public boolean isFreeUser()
   {
      return checker.isFreeUser();
   }

   public int getRemainDays()
   {
      return checker.getRemainDays();
   }

   protected Calendar getStartCalendar()
   {
      return checker.getStartCalendar();
   }

   protected Calendar getEndCalendar()
   {
      return checker.getEndCalendar();
   }

   protected Date getStartDate()
   {
      // Returns null when the checker has no start calendar, and that null is then passed on to
      // createGanttData.
      Calendar cal = checker.getStartCalendar();
      if (cal != null)
         return cal.getTime();
      return null;
   }

   protected Date getEndDate()
   {
      Calendar cal = checker.getEndCalendar();
      if (cal != null)
         return cal.getTime();
      return null;
   }

   public String getGanttchartState()
   {
      return getModule().getSettings().getGanttchartState();
   }

   /**
    * Works on a clone so that loading settings for moduleId leaves the base module untouched. The
    * checker is rebuilt for the clone, and cached data is dropped, so the next ensureGanttData
    * uses the new module. If cloning throws, an IllegalStateException is thrown and no settings
    * are loaded.
    */
   public ViewDefinition initModule(String moduleId)
   {
      ViewDefinition module = getBaseModule();
      try
      {
         currentModule = module.clone();
      }
      catch (Exception e)
      {
         e.printStackTrace();
         throw new IllegalStateException(e);
      }
      currentModule.loadSettingsFor(moduleId);
      checker = new LicenseStatus(currentModule);
      ganttData = null;
      return currentModule;
   }

   public ViewDefinition getModule()
   {
      // The first call caches the base module, so later calls return the same object until
      // initModule replaces it.
      if (currentModule == null)
         return currentModule = getBaseModule();
      return currentModule;
   }

   public abstract ViewDefinition getBaseModule();
   
   /**
    * Default is empty; subclasses override it to add module-specific data to both system-data
    * payloads.
    */
   public String getModuleContextData() {
      return "";
   }
   
   protected boolean isFullSchedule() {
      return getModule().getSettings().isFullSchedule();
   }

   public String getI18nWarning()
   {
      return JiraHelper2.getText("gantt.warning");
   }

   public String getI18nLicenseNone()
   {
      // Same Jira 6 escaping rule as getI18nBundle, applied to this one message.
      if(isJira6())
         return BundleWrapper.escape(JiraHelper2.getText("gantt.license.none"));
      else
         return JiraHelper2.getText("gantt.license.none");
   }

   public String getI18nLicenseMissing()
   {
      return JiraHelper2.getText("gantt.licenseMissing");
   }

   public String getI18nDefContextLabel()
   {
      return JiraHelper2.getText("gantt.def.context.label");
   }

   public String getI18nInitFilterLabel()
   {
      return JiraHelper2.getText("gantt.init.filter.label");
   }

   public String getI18nCalendarDailyScheduleEmptyError()
   {
      return JiraHelper2.getText("gantt.calendar.dailySchedule.emptyError");
   }

   public String getI18nOnbeforeunloadMessage()
   {
      return JiraHelper2.getText("gantt.onbeforeunload.message");
   }

   /**
    * Reads currentModule directly; the constructor's getModule call has already set it to the base
    * module.
    */
   public String getModuleId()
   {
      return currentModule.getKey();
   }

   public String getPluginId()
   {
      return PluginConstants.projectPluginKey;
   }
}
