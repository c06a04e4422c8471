/*
 * Holds one search response: the raw response text, a status and the parsed items. Setters return
 * the same object so calls can be chained. SearchTask parses the raw text into items, and its
 * callback passes the items on only for the two success statuses.
 */
package com.renravel.cloudsearch;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a list of items that have been retrieved from AWS CloudSearch. 
 * 
 */
public class SearchResults {

	// Enum - Status
	public enum Status {
		SUCCESS,
		SUCCESS_CACHE,
        CONNECTION_FAILURE,
        READ_FAILURE
	}
	
	// Fields
	private String rawResults;
	private Status status;
	private int count = 0;
	private List<SearchItem> items = new ArrayList<SearchItem>();
	
	// --------------------------------
	// Getters and setters
    // --------------------------------
	
	public String getRawResults() {
		return rawResults;
	}
	
	public SearchResults setRawResults(String rawResults) {
		this.rawResults = rawResults;
		return this;
	}

	public Status getStatus() {
		return status;
	}
	
	public SearchResults setStatus(Status status) {
		this.status = status;
		return this;
	}

	public int getCount() {
		// While the item list is non-null, the count is recomputed from its size on every call, so
		// a value given to setCount is returned only when items is null.
		if (items != null) count = items.size();
		return count;
	}

	public List<SearchItem> getItems() {
		return items;
	}

	public SearchResults setCount(int count) {
		this.count = count;
		return this;
	}

	public SearchResults setItems(List<SearchItem> items) {
		this.items = items;
		return this;
	}
	
	public SearchResults addItem(SearchItem item) {
		this.items.add(item);
		return this;
	}
}
