// Stand-in for UPM's Option: a value that may be absent.
package com.atlassian.upm.api.util;

import java.util.Collections;
import java.util.Iterator;

public final class Option<T> implements Iterable<T> {
	private final T value;

	private Option(T value) {
		this.value = value;
	}

	public static <T> Option<T> some(T value) {
		if (value == null) {
			throw new NullPointerException("some(null)");
		}
		return new Option<T>(value);
	}

	public static <T> Option<T> none(Class<T> type) {
		return new Option<T>(null);
	}

	public T get() {
		if (value == null) {
			throw new IllegalStateException("none.get()");
		}
		return value;
	}

	public T getOrElse(T other) {
		return value == null ? other : value;
	}

	public Iterator<T> iterator() {
		return value == null ? Collections.<T>emptyIterator() : Collections.singleton(value).iterator();
	}
}
