// Stand-in for Vignette Portal's com.epicentric.page.PageLayout (not the product): a page grid of dividers, each with cells.
package com.epicentric.page;

public class PageLayout {
	private final int[] cellCounts;

	public PageLayout(int[] cellCounts) {
		this.cellCounts = cellCounts.clone();
	}

	public int getDividerCount() {
		return cellCounts.length;
	}

	public int getCellCount(int divider) {
		return cellCounts[divider];
	}

	public String getCellID(int divider, int cell) {
		return "cell_" + divider + "_" + cell;
	}
}
