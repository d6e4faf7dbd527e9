// Stand-in for the vallelor driver's bindings: the values bound so far, by index.
package com.github.vallelor.r2dbc.mysql;

import java.util.SortedMap;
import java.util.TreeMap;

class Bindings {
	private final SortedMap<Integer, Object> current = new TreeMap<>();

	SortedMap<Integer, Object> current() {
		return current;
	}
}
