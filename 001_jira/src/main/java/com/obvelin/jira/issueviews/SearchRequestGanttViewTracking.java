/*
 * A Gantt search view bound to the plan model's portfolioTrackingModule and titled with the
 * translated "gantt.menu.portfolio.tracking" text.
 */
package com.obvelin.jira.issueviews;

import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.plugins.ServiceRegistry;

public class SearchRequestGanttViewTracking extends SearchRequestGanttView
{

  @Override
  public ModuleBase getBaseModule()
  {
    return ServiceRegistry.getInstance().getPlanModel().portfolioTrackingModule;
  }

  @Override
  public String getPageTitle()
  {

    return JiraHelper2.getText2("gantt.menu.portfolio.tracking");
  }

}
