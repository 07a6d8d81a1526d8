/*
 * Gives a view an instance-specific gadget key that is set after cloning.
 */
package com.obvelin.jira.views;

public interface GadgetView {
	void setGadgetKey(String gadgetKey);

	String getGadgetKey();
}
