// Stand-in for the Atlassian plugin framework's web Condition.
package com.atlassian.plugin.web;

import com.atlassian.plugin.PluginParseException;

import java.util.Map;

public interface Condition {
	void init(Map<String, String> params) throws PluginParseException;

	boolean shouldDisplay(Map<String, Object> context);
}
