/*
 * Web condition that shows an item only when the running application version is older than a
 * major.minor pair given in the module's parameters. The constructor parses the running version
 * into static fields, init reads the required pair, and shouldDisplay compares them.
 */
package com.obvelin.jira.plugins;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.atlassian.sal.api.ApplicationProperties;
import com.obvelin.jira.RuntimeMarker;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RuntimeMarker
public class IsPriorToJiraVersion implements Condition {
	private int requiredMajorVersion;
	private int requiredMinorVersion;

	// Version of the running application, parsed in the constructor
	public static int majorVersion = 4;
	public static int minorVersion = 3;

	
	public IsPriorToJiraVersion(ApplicationProperties applicationProperties) {
		String version = applicationProperties.getVersion();
		// Takes the first two dot-separated number groups, so "6.4.12" gives major 6 and minor 4.
		Pattern p = Pattern.compile("^(\\d+)\\.(\\d+).*$");
		Matcher m = p.matcher(version);
		m.find();
		
		majorVersion = Integer.decode(m.group(1));
		minorVersion = Integer.decode(m.group(2));		
	}
	
	public void init(Map<String, String> params) throws PluginParseException {
		requiredMajorVersion = Integer.decode(params.get("majorVersion"));
		requiredMinorVersion = Integer.decode(params.get("minorVersion"));
	}

	public boolean shouldDisplay(Map<String, Object> context) {
		// The check is strictly older: with 6.4 required, a running 6.3 or 5.9 shows the item,
		// while 6.4 or 7.0 does not.
		return IsPriorToJiraVersion.majorVersion < this.requiredMajorVersion
				|| (IsPriorToJiraVersion.majorVersion == this.requiredMajorVersion && IsPriorToJiraVersion.minorVersion < this.requiredMinorVersion);
	}
}
