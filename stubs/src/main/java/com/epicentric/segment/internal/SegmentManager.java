// Stand-in for Vignette Portal's com.epicentric.segment.internal.SegmentManager (not the product): the segments registered in the UID registry.
package com.epicentric.segment.internal;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.epicentric.common.listgenerator.PagedIterator;
import com.epicentric.uid.internal.UIDRegistry;

public class SegmentManager {
	private static final SegmentManager INSTANCE = new SegmentManager();

	public static SegmentManager getInstance() {
		return INSTANCE;
	}

	public PagedIterator getList(String sortBy, boolean descending, List filters, int pageSize) {
		List<Segment> list = UIDRegistry.getInstance().getObjectsOfType("Segment", Segment.class);
		if ("sort_by_title".equals(sortBy)) {
			Collections.sort(list, new Comparator<Segment>() {
				public int compare(Segment a, Segment b) {
					return a.getTitle().compareTo(b.getTitle());
				}
			});
		}
		if (descending) {
			Collections.reverse(list);
		}
		return new PagedIterator(list, pageSize);
	}
}
