/*
 * Checks that the first request for the fields offered to a project creates the Units, PercentDone
 * and DueTime custom fields as Number Fields. It also checks that those fields are placed on the
 * default screen, and that the offered JSON lists one field.
 */
package com.obvelin.jira.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.obvelin.jira.data.Project2;
import com.obvelin.jira.plugins.ServiceRegistry;

import java.util.Collections;

import org.junit.Test;

import stubs.jira.Seed;
import stubs.jira.Store;

public class GanttFieldSupportTest {

	/** The first use of the plugin's fields creates them and puts them on the default screen. */
	@Test
	public void theFirstUseCreatesUnitsPercentDoneAndDueTimeOnTheDefaultScreen() {
		Store.reset();
		Seed.load("{users:[{name:'ada',displayName:'Ada',email:'ada@example.com',admin:true}],"
				+ "customFields:[{name:'Start',type:'com.atlassian.jira.plugin.system.customfieldtypes:datepicker'}],"
				+ "projects:[{key:'DEMO',name:'Demo',lead:'ada'}]}");
		Project2 demo = JiraHelper2.getProjectByKeyOrId("DEMO");
		// Asking the session helper for the filtered fields is the first use that the javadoc
		// refers to, so the fields and screen are read only after this call.
		String offered = ServiceRegistry.getInstance().getSessionHelper().getFilteredFieldsJson(Collections.singleton(demo));
		FieldScreen screen = ComponentAccessor.getFieldScreenManager().getFieldScreen(FieldScreen.DEFAULT_SCREEN_ID);
		for (String name : new String[] { "Units", "PercentDone", "DueTime" }) {
			CustomField field = ComponentAccessor.getCustomFieldManager().getCustomFieldObjectByName(name);
			assertEquals("Number Field", field.getCustomFieldType().getName());
			assertTrue(name, screen.containsField(field.getId()));
		}
		// Splitting on the quoted key and subtracting one counts its occurrences, so a single
		// "name" key gives two pieces and a count of 1.
		assertEquals(1, offered.split("\"name\"").length - 1);
	}
}
