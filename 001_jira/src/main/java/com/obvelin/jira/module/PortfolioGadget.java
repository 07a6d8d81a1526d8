/*
 * Portfolio gadget module whose id starts as "g-pf" and can be replaced by setGadgetKey, while
 * getGadgetKey keeps returning "g-pf"; its storage keys ignore the user and use only the current
 * id and the short id.
 */
package com.obvelin.jira.module;

import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.views.GadgetView;

public class PortfolioGadget extends PortfolioTrackingModule implements
		GadgetView {

	private String moduleId = "g-pf";

	@Override
	public String getId() {
		return moduleId;
	}

	@Override
	public String getLabel() {
		return JiraHelper2.getText2("gantt.module.gadget.portfolio.label");
	}

	public void setGadgetKey(String id) {
		this.moduleId = id;
	}

	public String getGadgetKey() {
		return "g-pf";
	}

	@Override
	public String buildKey(String fullId, String shortId) {
		return getId() + ";" + shortId;
	}

	@Override
	public String buildShortKey(String fullId) {
		return getId();
	}
}
