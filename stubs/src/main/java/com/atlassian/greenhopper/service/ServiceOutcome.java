// Stand-in for the agile add-on's ServiceOutcome: whether a service call of the add-on succeeded.
package com.atlassian.greenhopper.service;

public class ServiceOutcome {
	private final boolean valid;

	public ServiceOutcome(boolean valid) {
		this.valid = valid;
	}

	public boolean isValid() {
		return valid;
	}
}
