// Stand-in for Jira's DateTimeCFType, the "Date Time" custom field type.
package com.atlassian.jira.issue.customfields.impl;

import stubs.jira.FieldType;

public class DateTimeCFType extends FieldType {
	public DateTimeCFType(String key, String name) {
		super(key, name);
	}
}
