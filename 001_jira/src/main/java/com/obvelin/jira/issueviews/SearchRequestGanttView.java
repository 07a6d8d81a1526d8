/*
 * Renders a Jira search request as an HTML Gantt page. writeSearchResults first gets a parameter
 * map from prepareTemplateParameters, then adds details of the saved filter and a link to the
 * search. It then renders the "gantt-view" template from the plugin descriptor into the writer.
 * prepareTemplateParameters makes sure the service registry is loaded and reads license and
 * configuration state through a SystemConfigBuilder built over the module a subclass supplies. It
 * also adds translated strings and packs the system data into one JSON string. Subclasses choose
 * only the module and the page title.
 */
package com.obvelin.jira.issueviews;

import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.views.util.SearchRequestViewUtils;
import com.atlassian.jira.plugin.searchrequestview.AbstractSearchRequestView;
import com.atlassian.jira.plugin.searchrequestview.SearchRequestParams;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.core.GanttJson;
import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.core.SystemConfigBuilder;
import com.obvelin.jira.plugins.ServiceRegistry;
import com.obvelin.jira.plugins.TimeTrackingSettings;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import net.sf.json.JSONObject;

public abstract class SearchRequestGanttView extends AbstractSearchRequestView
{
  @Override
  public void writeSearchResults(SearchRequest searchRequest, SearchRequestParams searchRequestParams, Writer writer)
  {
    try
    {
      Map v = prepareTemplateParameters();
      // A request with no id is an unsaved, ad hoc search, so only saved filters get a name, query
      // and owner; ifNamedfilter tells the template which case it is rendering.
      if (searchRequest.getId() != null)
      {
        v.put("nameFilterId", searchRequest.getId().toString());
        v.put("nameFilter", searchRequest.getName());
        v.put("searchQuery", searchRequest.getQuery());

        v.put("owner", searchRequest.getOwnerUserName());
        v.put("ifNamedfilter", true);
      }
      else
      {
        v.put("ifNamedfilter", false);
      }

      v.put("link", SearchRequestViewUtils.getLink(searchRequest, JiraHelper2.getBaseUrl(), JiraHelper2.getAuthenticationContext()
          .getLoggedInUser()));

      // The method it overrides declares no checked exception, so an IOException from the writer
      // is rethrown below wrapped in a RuntimeException.
      writer.write(descriptor.getHtml("gantt-view", v));
    } 
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
  }

  public Map<String, Object> prepareTemplateParameters()
  {
    ModuleBase baseModule = getBaseModule();
    ServiceRegistry serviceRegistry = ServiceRegistry.getInstance();
    // The registry must be loaded before getConfig and getDefaultProject are read further down.
    serviceRegistry.loadIfNeeded();
    // The map from getVelocityParams is filled in place and is the one returned, so callers add
    // their own keys to it after this method.
    Map v = JiraHelper2.getVelocityParams();

    SystemConfigBuilder configBuilder = new SystemConfigBuilder(baseModule);
    TimeTrackingSettings config = serviceRegistry.getConfig();
    // The module's enabled state is passed in, so whether the daily schedule counts as empty can
    // differ per module.
    v.put("dailyScheduleEmpty", config.isNoWorkHours(baseModule.isEnabled()));
    v.put("valid", configBuilder.isValid());
    v.put("activated", configBuilder.getActivated());
    v.put("maintainExpired", configBuilder.getMaintainExpire());
    v.put("remainDays", configBuilder.getRemainDays());
    v.put("freeUser", configBuilder.getFree());

    v.put("pageTitle", getPageTitle());

    v.put("i18nBundle", GanttJson.escapeJs(JiraHelper2.getGanttTranslations()));

    v.put("i18nWarning", JiraHelper2.getText2("gantt.warning"));
    v.put("i18nLicenseNone", JiraHelper2.getText2("gantt.license.none"));
    v.put("i18nLicenseMissing", JiraHelper2.getText2("gantt.licenseMissing"));
    v.put("i18nDefContextLabel", JiraHelper2.getText2("gantt.def.context.label"));
    v.put("i18nInitFilterLabel", JiraHelper2.getText2("gantt.init.filter.label"));
    v.put("i18nCalendarDailyScheduleEmptyError", JiraHelper2.getText2("gantt.calendar.dailySchedule.emptyError"));
    v.put("i18nOnbeforeunloadMessage", JiraHelper2.getText2("gantt.onbeforeunload.message"));
    // These values reach the template as a single JSON string under systemData, not as separate
    // map keys; moduleContextData is always sent as an empty string.
    JSONObject obj = new JSONObject();
    obj.put("cts", config.getConfigTimestamp());
    obj.put("currentUser", configBuilder.getCurrent().getKey());
    obj.put("cacheEnabled", serviceRegistry.getDefaultProject().isCacheEnabled());
    obj.put("moduleId", baseModule.getId());

    obj.put("moduleContextData", "");
    v.put("systemData",  obj.toString());
    

    return v;
  }

  /*
   * module whose settings and license state back this view
   */
  public abstract ModuleBase getBaseModule();

  /*
   * translated title of the Gantt page
   */
  public abstract String getPageTitle();
}
