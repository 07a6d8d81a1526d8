/*
 * Base for chart page actions. A subclass names a base module and builds chart data for a date
 * range; this class turns that data into the JSON and flags the page reads. The module, the
 * SystemConfigBuilder and the cached chart data are shared state. initModule replaces the module
 * and the builder and clears the chart data, which ensureChartData then rebuilds on demand from
 * the builder's loading dates. refresh serves reload requests, while getSystemData, getGanttData
 * and getFullSystemData serve the initial page. Licence and user flags are read from the builder.
 */
package com.obvelin.jira.actions;

import com.atlassian.jira.web.action.issue.AbstractIssueSelectAction;
import com.obvelin.jira.core.AcceptAllFilter;
import com.obvelin.jira.core.DateUtils;
import com.obvelin.jira.core.GanttJson;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.core.LicenseUtil;
import com.obvelin.jira.core.SystemConfigBuilder;
import com.obvelin.jira.data.Allocation;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.plugins.GanttSettings;
import com.obvelin.jira.plugins.PluginConstants;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.TaskEncoder;
import com.obvelin.jira.plugins.TimeTrackingSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import net.sf.json.JSONObject;

public abstract class GanttChartContextAction extends AbstractIssueSelectAction {

	/**
	 * No method here assigns it; getItems returns whatever subclass code stored.
	 */
	protected Collection<Allocation> items;
	protected TaskEncoder chartData;
	protected SystemConfigBuilder ganttHelper;
	protected ModuleBase module;

	public GanttChartContextAction() {
		super();
		// getModule fills the module field here from the plan model, before any request names a
		// module.
		ModuleBase mainModule = getModule();
		ServiceRegistry.getInstance().loadIfNeeded();
		this.ganttHelper = new SystemConfigBuilder(mainModule);
	}

	public String doSuccess() {
		return "success";
	}

	/**
	 * Reloads the chart of the given module for the date range and returns it
	 * as JSON, together with the system data on a full load.
	 */
	public String refresh(String type, String fullLoad, String moduleId, Date start, Date finish) {
		// Works on a fresh copy of the requested module. This replaces ganttHelper and drops
		// cached chart data.
		this.module = initModule(moduleId);
		GanttSettings conf = module.getSettings();
		// Outside the "fullAutoPreset" view, a missing date defaults to the settings' load range,
		// with the start first moved to a Monday. In that view, null dates pass through unchanged.
		if (!"fullAutoPreset".equals(conf.getPresetView())) {
			Calendar calendar = conf.getLoadStartDate();
			DateUtils.moveToMonday(calendar);
			if (start == null) {
				start = calendar.getTime();
			}
			calendar = conf.getLoadEndDate();
			if (finish == null) {
				finish = calendar.getTime();
			}

		}
		this.chartData = createChartData(start, finish);
		String ganttData = chartData.toJson(module);
		String state = conf.toJson();

		JSONObject json = new JSONObject();
		json.put("ganttchartState", state);
		json.put("ganttData", ganttData);

		// A full load adds the complete system data. Otherwise only the project map built from the
		// chart's links is sent.
		if ("true".equalsIgnoreCase(fullLoad)) {
			json.put("systemData", getFullSystemData());
		}
		else {
			json.put("updateProjects", GanttJson.toProjectMap(module, chartData.getLinks()));
		}
		return json.toString();
	}

	public boolean isAllowed() {
		return AcceptAllFilter.accepts(getModule());
	}

	public String getI18nBundle() {
		return GanttJson.escapeJs(JiraHelper2.getGanttTranslations());
	}

	/**
	 * Returns the system data as JSON, or an empty JSON object if building it
	 * fails.
	 */
	public String getSystemData() {
		// Any exception is turned into its stack trace text, which is written to the error log, and
		// callers get an empty JSON object.
		try {
			ModuleBase module = getModule();
			ServiceRegistry registry = ServiceRegistry.getInstance();
			TimeTrackingSettings config = registry.getConfig();
			JSONObject gson = new JSONObject();
			gson.put("moduleId", module.getId());
			gson.put("cts", config.getConfigTimestamp());
			gson.put("currentUser", ganttHelper.getCurrent().getKey());
			gson.put("cacheEnabled", registry.getDefaultProject().isCacheEnabled());
			gson.put("moduleContextData", getModuleContextData());

			JSONObject contexts = new JSONObject();
			contexts.put("shareContexts", GanttJson.filterStatesJson(module, ganttHelper.getCurrent()));

			gson.put("context", contexts);
			return gson.toString();
		} catch (Exception e) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(bos);
			e.printStackTrace(ps);
			String string = bos.toString();
			try {
				ps.close();
				bos.close();
			} catch (IOException ex) {
			}
			System.err.println(string);
			return new JSONObject().toString();
		}
	}

	public String getFullSystemData() {
		// Builds chart data if needed, so this works even when refresh was never called.
		ensureChartData();
		return ganttHelper.buildSystemJson(chartData, getItems(), isFullLoadRequired(), getModuleContextData());
	}

	protected final void ensureChartData() {
		// An exception from createChartData is printed and leaves chartData null, so the next call
		// tries again.
		if (chartData == null) {
			try {
				this.chartData = createChartData(getStartDate(), getEndDate());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Either date may be null when the builder has no loading date.
	 */
	protected abstract TaskEncoder createChartData(Date startDate, Date finishDate);

	protected Collection<Allocation> getItems() {
		ensureChartData();
		return items;
	}

	public String getGanttData() {
		ensureChartData();
		return chartData.toJson(getModule());
	}

	public boolean isAnonymous() {
		return JiraHelper2.getCurrentUserHolder().isSubtask();
	}

	public boolean isValid() {
		return ganttHelper.isValid();
	}

	public boolean isMaintainExpired() {
		return ganttHelper.getMaintainExpire();
	}

	public boolean isActivated() {
		return ganttHelper.getActivated();
	}

	public boolean isDailyScheduleEmpty() {
		ServiceRegistry r = ServiceRegistry.getInstance();
		TimeTrackingSettings config = r.getConfig();
		return config.isNoWorkHours(LicenseUtil.isUnlicensed());
	}

	public boolean isUserInList() {
		return ganttHelper.getUserInList();
	}

	public boolean isFreeUser() {
		return ganttHelper.getFree();
	}

	public int getRemainDays() {
		return ganttHelper.getRemainDays();
	}

	protected Calendar getStartCalendar() {
		return this.ganttHelper.getStartLoadingDate();
	}

	protected Calendar getEndCalendar() {
		return this.ganttHelper.getEndLoadingDate();
	}

	protected Date getStartDate() {
		Calendar calendar = this.ganttHelper.getStartLoadingDate();
		// A missing loading date becomes null, and ensureChartData passes it on to createChartData
		// as is.
		return calendar != null ? calendar.getTime() : null;
	}

	protected Date getEndDate() {
		Calendar calendar = this.ganttHelper.getEndLoadingDate();
		return calendar != null ? calendar.getTime() : null;
	}

	public String getGanttchartState() {
		return getModule().getSettings().toJson();
	}

	public ModuleBase initModule(String moduleId) {
		ModuleBase moduleBase = getBaseModule();
		try {
			// Cloning lets per-request settings load onto a copy without changing the shared base
			// module.
			this.module = moduleBase.clone();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.module.loadSettingsFor(moduleId);
		this.ganttHelper = new SystemConfigBuilder(module);
		// Cleared so the next ensureChartData builds data for the newly loaded module.
		this.chartData = null;
		return this.module;
	}

	/**
	 * Falls back to a copy of the base module, with the current user's settings, when none has
	 * been set up.
	 */
	public ModuleBase getModule() {
		// The module is looked up in the plan model by the base module's id, and only while the
		// field is null.
		if (module == null) {
			module = ServiceRegistry.getInstance().getPlanModel().getModule(getBaseModule().getId());
		}
		return module;
	}

	public abstract ModuleBase getBaseModule();

	public String getModuleContextData() {
		return "";
	}

	protected boolean isFullLoadRequired() {
		// The module's baseline setting is what buildSystemJson receives as its full-load flag.
		return getModule().getSettings().isBaseline();
	}

	public String getI18nWarning() {
		return JiraHelper2.getText2("gantt.warning");
	}

	public String getI18nLicenseNone() {
		return GanttJson.escapeJs(JiraHelper2.getText2("gantt.license.none"));
	}

	public String getI18nLicenseMissing() {
		return JiraHelper2.getText2("gantt.licenseMissing");
	}

	public String getI18nDefContextLabel() {
		return JiraHelper2.getText2("gantt.def.context.label");
	}

	public String getI18nInitFilterLabel() {
		return JiraHelper2.getText2("gantt.init.filter.label");
	}

	public String getI18nCalendarDailyScheduleEmptyError() {
		return JiraHelper2.getText2("gantt.calendar.dailySchedule.emptyError");
	}

	public String getI18nOnbeforeunloadMessage() {
		return JiraHelper2.getText2("gantt.onbeforeunload.message");
	}

	public String getModuleId() {
		// Reads the field directly, so it reports the module that getModule, initModule or refresh
		// last set.
		return module.getId();
	}

	public String getPluginId() {
		return PluginConstants.projectPluginKey;
	}
}
