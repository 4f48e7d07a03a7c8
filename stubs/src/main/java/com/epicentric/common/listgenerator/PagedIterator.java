// Stand-in for Vignette Portal's com.epicentric.common.listgenerator.PagedIterator (not the product): a list served page by page.
package com.epicentric.common.listgenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class PagedIterator {
	private final List items;
	private final int pageSize;
	private int next;

	public PagedIterator(List items, int pageSize) {
		this.items = new ArrayList(items);
		this.pageSize = Math.max(1, pageSize);
	}

	public boolean hasNextPage() {
		return next < items.size();
	}

	public List nextPage() {
		if (!hasNextPage()) {
			throw new NoSuchElementException();
		}
		int end = (int) Math.min((long) next + pageSize, items.size());
		List page = new ArrayList(items.subList(next, end));
		next = end;
		return page;
	}
}
