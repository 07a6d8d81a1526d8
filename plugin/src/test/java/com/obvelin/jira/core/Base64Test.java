/*
 * Checks that Base64 encodes five bytes into eight characters with one padding sign, and that
 * decoding returns the bytes while skipping an embedded newline.
 */
package com.obvelin.jira.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Base64Test {

	@Test
	public void encodesPaddedGroupsAndDecodesBack() throws Exception {
		byte[] five = "hello".getBytes("UTF-8");
		String encoded = Base64.encode(five);
		assertEquals("aGVsbG8=", encoded);
		assertArrayEquals(five, Base64.decode(encoded));
		assertArrayEquals("ab".getBytes("UTF-8"), Base64.decode("YW\nI="));
	}
}
