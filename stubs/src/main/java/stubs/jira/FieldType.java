// The stand-in's custom field types: Jira's CustomFieldType, with how a type reads a value from its form strings.
package stubs.jira;

import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.jira.issue.customfields.CustomFieldType;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FieldType implements CustomFieldType {
	private final String key;
	private final String name;

	public FieldType(String key, String name) {
		this.key = key;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getKey() {
		return key;
	}

	/**
	 * The value of the given strings: none gives null; a sprint field gives the list of the sprints
	 * (by id or name; IllegalArgumentException for one that names no sprint); several a list of the
	 * strings; one string gives a Double for a number field, a Timestamp (epoch milliseconds,
	 * yyyy-MM-dd or yyyy-MM-dd HH:mm:ss) for a date field, else the string.
	 */
	Object valueOf(String[] strings) {
		if (strings == null || strings.length == 0 || strings.length == 1 && strings[0].length() == 0) {
			return null;
		}
		if (key.endsWith(":gh-sprint")) {
			List<Sprint> sprints = new ArrayList<Sprint>();
			for (String s : strings) {
				Sprint sprint = Store.get().sprint(s.trim());
				if (sprint == null) {
					throw new IllegalArgumentException("No sprint " + s);
				}
				sprints.add(sprint);
			}
			return sprints;
		}
		if (strings.length > 1) {
			return Arrays.asList(strings);
		}
		String s = strings[0].trim();
		if (key.endsWith(":float")) {
			return Double.valueOf(s);
		}
		if (key.endsWith(":datetime") || key.endsWith(":datepicker")) {
			return s.matches("\\d+") ? new Timestamp(Long.parseLong(s)) : s.length() == 10
					? new Timestamp(Date.valueOf(s).getTime()) : Timestamp.valueOf(s);
		}
		return s;
	}

	/** The form string of a value: a sprint field takes sprints only (IllegalArgumentException for another value). */
	public String stringOf(Object value) {
		if (key.endsWith(":gh-sprint") && !(value instanceof Sprint)) {
			throw new IllegalArgumentException(value + " is no sprint");
		}
		return value.toString();
	}
}
