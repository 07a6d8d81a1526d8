// Stand-in for Jira's CustomFieldParamsImpl: a field's values as the edit form would post them.
package com.atlassian.jira.issue.customfields.view;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.ArrayList;
import java.util.Collection;

public class CustomFieldParamsImpl {
	private Collection<Object> values;

	public CustomFieldParamsImpl(CustomField customField, Object values) {
		this.values = new ArrayList<Object>((Collection<?>) values);
	}

	public void transformObjectsToStrings() {
		Collection<Object> strings = new ArrayList<Object>();
		for (Object value : values) {
			strings.add(value == null ? null : value.toString());
		}
		values = strings;
	}

	public Collection getValuesForNullKey() {
		return values;
	}
}
