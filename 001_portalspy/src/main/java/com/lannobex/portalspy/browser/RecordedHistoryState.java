package com.lannobex.portalspy.browser;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * What a browser records: the pages visited, and which step of that history was reached by a POST
 * (mapped to the index of the connection that carried it).
 */
public class RecordedHistoryState {

	private final List<String> history = new Vector<String>();
	private final Map<Integer, Integer> postDataIndices = new Hashtable<Integer, Integer>();
	private int index = -1;

	public List<String> getHistory() {
		return history;
	}

	/**
	 * @return history step index -> connection index of the POST that loaded it
	 */
	public Map<Integer, Integer> getPostDataIndices() {
		return postDataIndices;
	}

	/**
	 * @return the history step the browser is at (-1 before the first)
	 */
	public int getIndex() {
		return index;
	}

	public void incrementIndex() {
		index++;
	}

	public void resetIndex() {
		index = -1;
	}

	public void clear() {
		history.clear();
		postDataIndices.clear();
		index = -1;
	}
}
