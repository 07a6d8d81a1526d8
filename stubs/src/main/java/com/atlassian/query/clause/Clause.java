// Stand-in for Jira's Clause: one condition of a search.
package com.atlassian.query.clause;

public interface Clause {
}
