/*
 * Holds search results: a list of auction items, a count, and a short search-display string.
 */
package de.calvivio.model;

import java.util.List;

public class DownloadedItems {
    private String search_display_short;
    private List<AuctionItem> aucData;
    private int aucCount;

	public List<AuctionItem> getAucData() {
		return aucData;
	}
	public int getAucCount() {
		return aucCount;
	}
	
	public String getSearchDisplay() {
        return search_display_short;
    }
}
