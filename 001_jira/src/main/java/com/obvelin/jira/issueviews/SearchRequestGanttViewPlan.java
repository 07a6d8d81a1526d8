/*
 * A Gantt search view bound to the plan model's portfolioPlanModule and titled with the translated
 * "gantt.menu.project.portfolio" text.
 */
package com.obvelin.jira.issueviews;

import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.module.ModuleBase;
import com.obvelin.jira.plugins.ServiceRegistry;

public class SearchRequestGanttViewPlan extends SearchRequestGanttView
{

  @Override
  public ModuleBase getBaseModule()
  {
    return ServiceRegistry.getInstance().getPlanModel().portfolioPlanModule;
  }

  @Override
  public String getPageTitle()
  {

    return JiraHelper2.getText2("gantt.menu.project.portfolio");
  }

}
