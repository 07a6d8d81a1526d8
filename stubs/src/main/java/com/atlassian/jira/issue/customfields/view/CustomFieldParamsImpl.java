// Stand-in for Jira's CustomFieldParamsImpl: a field's values as the edit form would post them.
package com.atlassian.jira.issue.customfields.view;

import com.atlassian.jira.issue.fields.CustomField;
import stubs.jira.FieldType;

import java.util.ArrayList;
import java.util.Collection;

public class CustomFieldParamsImpl {
	private final FieldType type;
	private Collection<Object> values;

	public CustomFieldParamsImpl(CustomField customField, Object values) {
		this.type = (FieldType) customField.getCustomFieldType();
		this.values = new ArrayList<Object>((Collection<?>) values);
	}

	/** Each value to its form string through the field's type. */
	public void transformObjectsToStrings() {
		Collection<Object> strings = new ArrayList<Object>();
		for (Object value : values) {
			strings.add(value == null ? null : type.stringOf(value));
		}
		values = strings;
	}

	public Collection getValuesForNullKey() {
		return values;
	}
}
