// Stand-in for Jira's DefaultVelocityContextProvider: the default Velocity parameters plus the given context.
package com.atlassian.jira.plugin.webfragment.contextproviders;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.JiraVelocityUtils;

import java.util.Map;

public class DefaultVelocityContextProvider {
	private final JiraAuthenticationContext authenticationContext;

	public DefaultVelocityContextProvider(JiraAuthenticationContext authenticationContext) {
		this.authenticationContext = authenticationContext;
	}

	public Map<String, Object> getContextMap(Map<String, Object> context) {
		Map<String, Object> params = JiraVelocityUtils.getDefaultVelocityParams(authenticationContext);
		params.putAll(context);
		return params;
	}
}
