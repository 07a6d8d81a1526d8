/*
 * Portfolio tracking shown as a gadget: ViewRegistry clones it and calls setGadgetKey with the
 * full id, which getKey and both composeKey forms then use while ignoring baseKey.
 */
package com.obvelin.jira.views;

public class PortfolioGadget extends PortfolioTracking implements GadgetView {
	private String gadgetKey = ViewRegistry.PORTFOLIO_GADGET_KEY;

	@Override
	public String getKey() {
		return this.gadgetKey;
	}

	@Override
	public String getTitle() {
		return ViewRegistry.PORTFOLIO_GADGET_TITLE;
	}

	public void setGadgetKey(String gadgetKey) {
		this.gadgetKey = gadgetKey;
	}

	/**
	 * Returns the fixed constant, not the key given to setGadgetKey.
	 */
	public String getGadgetKey() {
		return ViewRegistry.PORTFOLIO_GADGET_KEY;
	}

	@Override
	public String composeKey(String baseKey, String settingsTag) {
		return getKey() + ";" + settingsTag;
	}

	@Override
	public String composeKey(String baseKey) {
		return getKey();
	}
}
