// Stand-in for Jira's JiraVelocityUtils: the parameters every Jira Velocity template receives.
package com.atlassian.jira.util;

import com.atlassian.jira.security.JiraAuthenticationContext;

import java.util.HashMap;
import java.util.Map;

public class JiraVelocityUtils {
	public static Map<String, Object> getDefaultVelocityParams(JiraAuthenticationContext authenticationContext) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("authcontext", authenticationContext);
		params.put("i18n", authenticationContext.getI18nHelper());
		return params;
	}
}
