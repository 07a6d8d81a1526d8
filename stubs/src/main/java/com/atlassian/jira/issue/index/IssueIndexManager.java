// Stand-in for Jira's IssueIndexManager.
package com.atlassian.jira.issue.index;

import org.apache.lucene.search.IndexSearcher;

public interface IssueIndexManager {
	IndexSearcher getIssueSearcher();
}
