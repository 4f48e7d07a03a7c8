// Stand-in for Vignette Portal's com.vignette.portal.portlet.management.external.PortletManager (not the product): the portlets registered in the UID registry.
package com.vignette.portal.portlet.management.external;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.epicentric.common.listgenerator.PagedIterator;
import com.epicentric.uid.UIDException;
import com.epicentric.uid.UIDNotFoundException;
import com.epicentric.uid.UniquelyIdentifiable;
import com.epicentric.uid.internal.UIDRegistry;
import com.vignette.portal.portlet.management.external.filter.PortletFilter;

public class PortletManager {
	private static final PortletManager INSTANCE = new PortletManager();

	public static PortletManager getInstance() {
		return INSTANCE;
	}

	public UniquelyIdentifiable getObjectFromUID(String uid) throws UIDException {
		UniquelyIdentifiable object = UIDRegistry.getInstance().getObjectFromUID(uid);
		if (!(object instanceof Portlet)) {
			throw new UIDNotFoundException(uid);
		}
		return object;
	}

	/** The portlets passing all filters (a collection of PortletFilter, or null), sorted by title. */
	public PagedIterator getPortletList(String sortBy, boolean ascending, Collection filters, int pageSize) {
		List<Portlet> list = new ArrayList<Portlet>();
		for (Portlet portlet : UIDRegistry.getInstance().getObjectsOfType("Portlet", Portlet.class)) {
			boolean accepted = true;
			if (filters != null) {
				for (Object filter : filters) {
					accepted &= ((PortletFilter) filter).accept(portlet);
				}
			}
			if (accepted) {
				list.add(portlet);
			}
		}
		Collections.sort(list, new Comparator<Portlet>() {
			public int compare(Portlet a, Portlet b) {
				return String.valueOf(a.getTitle()).compareTo(String.valueOf(b.getTitle()));
			}
		});
		if (!ascending) {
			Collections.reverse(list);
		}
		return new PagedIterator(list, pageSize);
	}
}
