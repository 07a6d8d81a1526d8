// Stand-in for Atlassian extras' Product.
package com.atlassian.extras.api;

public class Product {
	public static final Product JIRA = new Product();

	private Product() {
	}
}
