// Stand-in for Atlassian extras' AtlassianLicense.
package com.atlassian.extras.api;

import com.atlassian.extras.api.jira.JiraLicense;

public interface AtlassianLicense {
	JiraLicense getProductLicense(Product product);
}
