/*
 * A list of LDItem built from a JSON array, keeping array order, with helpers that return the item
 * names.
 */
package com.draralin.knime.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

public class LDItems extends ArrayList<LDItem> {
	public LDItems(JSONArray ldItems) {
		for (int idx=0; idx<ldItems.length(); idx++) {
			add(new LDItem(ldItems.getJSONObject(idx)));
		}
	}
	
	
	public List<String> names() {
		List<String> names = new ArrayList<String>();
		forEach((LDItem ldItem) -> names.add(ldItem.getName()));
		return names;
	}
	
	public List<String> sortedNames() {
		List<String> names = names();
		// Compares lowercased copies, so "beta" sorts before "Gamma"; the sort is stable, so names
		// equal apart from case keep their list order.
		Collections.sort(names, Comparator.comparing(String::toLowerCase));
		return names;
	}
}
