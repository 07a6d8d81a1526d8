/*
 * Renders a search request as a gantt page through the plugin descriptor's "gantt-view" template.
 * writeSearchResults first asks prepareTemplateParameters for license, settings, i18n and client
 * data, then adds filter details and a view link, and writes the rendered HTML to the writer.
 * Subclasses choose the view definition and page title, which decide the license status, feature
 * flag and module key that reach the template. The shared plugin context is initialized before any
 * of its settings are read.
 */
package com.obvelin.jira.issueviews;

import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.views.util.SearchRequestViewUtils;
import com.atlassian.jira.plugin.searchrequestview.AbstractSearchRequestView;
import com.atlassian.jira.plugin.searchrequestview.SearchRequestParams;
import com.obvelin.jira.greenhopper.BundleWrapper;
import com.obvelin.jira.greenhopper.JiraHelper2;
import com.obvelin.jira.greenhopper.LicenseStatus;
import com.obvelin.jira.plugins.PluginContext;
import com.obvelin.jira.plugins.PluginSettings;
import com.obvelin.jira.views.ViewDefinition;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import net.sf.json.JSONObject;

public abstract class SearchRequestGanttView extends AbstractSearchRequestView {
	public void writeSearchResults(SearchRequest searchRequest, SearchRequestParams searchRequestParams, Writer writer) {
		try {
			final Map<String, Object> params = prepareTemplateParameters();

			// Only saved filters have an id; ad-hoc searches get just ifNamedfilter=false, so the
			// template has no filter name, query or owner for them.
			if (searchRequest.getId() != null) {
				params.put("nameFilterId", searchRequest.getId().toString());
				params.put("nameFilter", searchRequest.getName());
				params.put("searchQuery", searchRequest.getQuery());
				params.put("owner", searchRequest.getOwnerUserName());
				params.put("ifNamedfilter", true);
			} else {
				params.put("ifNamedfilter", false);
			}

			// view link
			String link = SearchRequestViewUtils.getLink(searchRequest, JiraHelper2.getBaseUrl(),
					JiraHelper2.getAuthenticationContext().getLoggedInUser());
			params.put("link", link);
			writer.write(descriptor.getHtml("gantt-view", params));
		} catch (IOException e) {
			// The inherited method declares no checked exception, so a writer failure is rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}

	public Map<String, Object> prepareTemplateParameters() {
		final ViewDefinition baseModule = getBaseModule();

		final PluginContext ctx = PluginContext.getInstance();
		// Must run before getSettings and getDefaultGantt below, which read from this shared
		// context.
		ctx.initialize();

		final Map<String, Object> params = JiraHelper2.createTemplateParameters();
		final LicenseStatus status = new LicenseStatus(baseModule);
		final PluginSettings settings = ctx.getSettings();

		// The base module's feature flag is passed in, so the result can differ between the plan
		// and tracking views.
		final boolean showEmptyDailySchedule = settings.isDailyScheduleEmpty(baseModule.isFeatureEnabled());
		params.put("dailyScheduleEmpty", showEmptyDailySchedule);

		params.put("valid", status.isValid());
		params.put("activated", status.isActivated());
		params.put("maintainExpired", status.isMaintenanceExpired());
		params.put("remainDays", status.getRemainingDays());
		params.put("freeUser", status.isFreeUser());
		params.put("pageTitle", getPageTitle());

		// The template gets the version flag as well, and on Jira 6 or later it receives the
		// bundle wrapped by BundleWrapper instead of the raw bundle.
		params.put("jira6", JiraHelper2.isJiraVersionAtLeast(new int[] { 6 }));
		if (JiraHelper2.isJiraVersionAtLeast(new int[] { 6 })) {
			params.put("i18nBundle", BundleWrapper.wrap(JiraHelper2.getI18nBundle()));
		} else {
			params.put("i18nBundle", JiraHelper2.getI18nBundle());
		}
		params.put("i18nWarning", JiraHelper2.getText("gantt.warning"));
		params.put("i18nLicenseNone", JiraHelper2.getText("gantt.license.none"));
		params.put("i18nLicenseMissing", JiraHelper2.getText("gantt.licenseMissing"));
		params.put("i18nDefContextLabel", JiraHelper2.getText("gantt.def.context.label"));
		params.put("i18nInitFilterLabel", JiraHelper2.getText("gantt.init.filter.label"));
		params.put("i18nCalendarDailyScheduleEmptyError",
				JiraHelper2.getText("gantt.calendar.dailySchedule.emptyError"));
		params.put("i18nOnbeforeunloadMessage", JiraHelper2.getText("gantt.onbeforeunload.message"));

		// Serialized into a single JSON string for client-side use; moduleContextData is always
		// empty here.
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("cts", settings.getCts());
		jsonObj.put("currentUser", status.getCurrentUser().getName());
		jsonObj.put("cacheEnabled", ctx.getDefaultGantt().isCacheEnabled());
		jsonObj.put("moduleId", baseModule.getKey());
		jsonObj.put("moduleContextData", "");
		params.put("systemData", jsonObj.toString());

		return params;
	}

	/**
	 * Supplies the view definition behind license status, the feature flag, the module key and
	 * default settings.
	 */
	public abstract ViewDefinition getBaseModule();

	public abstract String getPageTitle();
}
