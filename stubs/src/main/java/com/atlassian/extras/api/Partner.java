// Stand-in for Atlassian extras' Partner.
package com.atlassian.extras.api;

public interface Partner {
}
