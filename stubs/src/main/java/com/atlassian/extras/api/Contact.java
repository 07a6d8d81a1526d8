// Stand-in for Atlassian extras' Contact.
package com.atlassian.extras.api;

public interface Contact {
}
