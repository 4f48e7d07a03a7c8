// Stand-in for Vignette Portal's com.epicentric.page.PageModuleSet (not the product): the portlets placed in each cell of a page.
package com.epicentric.page;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PageModuleSet {
	private final Map<String, List<String>> cells = new HashMap<String, List<String>>();

	public void addPortletUID(int divider, int cell, String portletUID) {
		String key = divider + "," + cell;
		List<String> list = cells.get(key);
		if (list == null) {
			list = new ArrayList<String>();
			cells.put(key, list);
		}
		list.add(portletUID);
	}

	public String[] getPortletUIDs(int divider, int cell) {
		List<String> list = cells.get(divider + "," + cell);
		return (list != null) ? list.toArray(new String[list.size()]) : null;
	}
}
