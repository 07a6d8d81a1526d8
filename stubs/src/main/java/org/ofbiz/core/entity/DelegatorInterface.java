// Stand-in for ofbiz's DelegatorInterface: the entity store Jira keeps its rows in.
package org.ofbiz.core.entity;

public interface DelegatorInterface {
}
