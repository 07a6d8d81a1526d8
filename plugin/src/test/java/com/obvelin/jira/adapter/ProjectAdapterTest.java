package com.obvelin.jira.adapter;

import static org.junit.Assert.assertEquals;

import com.atlassian.jira.component.ComponentAccessor;
import com.obvelin.jira.data.Component;
import com.obvelin.jira.data.Project2;
import com.obvelin.jira.data.Task2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import stubs.jira.Store;

public class ProjectAdapterTest {

	@Test
	public void listsTheProjectsVersionsAndComponents() {
		Store.reset();
		Store store = Store.get();
		Long demo = store.addProject("DEMO", "Demo", null, null, null).getId();
		Long ops = store.addProject("OPS", "Operations", null, null, null).getId();
		store.addVersion(demo, "1.0", "", null, null, true, false);
		store.addVersion(demo, "2.0", "", null, null, false, true);
		store.addVersion(ops, "9.9", "", null, null, false, false);
		store.addComponent(demo, "Web", "", null);
		store.addComponent(demo, "Api", "", null);
		store.addComponent(ops, "Ops", "", null);

		Project2 project = WrapperFactory.getInstance().wrapProject(ComponentAccessor.getProjectManager().getProjectObjByKey("DEMO"));
		List<String> names = new ArrayList<String>();
		for (Task2 version : project.getTasks()) {
			names.add(version.getName());
		}
		for (Task2 version : project.getSprints()) {
			names.add(version.getName());
		}
		for (Component component : project.getAllComponents()) {
			names.add(component.getName());
		}
		assertEquals(Arrays.asList("1.0", "2.0", "1.0", "Api", "Web"), names);
	}
}
