/*
 * Reads and writes the license string as the "license" property of one record found by a fixed
 * context key and id.
 */
package com.obvelin.jira.gantt;

import com.obvelin.jira.core.JiraHelper2;

public class LicenseStore {
	public static final String LICENSE_CONTEXT_KEY = "gantt-license-key";
	public static final String LICENSE_FIELD = "license";
	public static final Long DEFAULT_ID = new Long(8);

	public String getLicenseKey() {
		return JiraHelper2.getRecord(LICENSE_CONTEXT_KEY, DEFAULT_ID).getProperty(LICENSE_FIELD);
	}

	public void setLicenseKey(String key) {
		JiraHelper2.getRecord(LICENSE_CONTEXT_KEY, DEFAULT_ID).setProperty(LICENSE_FIELD, key);
	}
}
