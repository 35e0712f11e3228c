/*
 * Pairs an auction item's details with its Seller; read-only, no setters.
 */
package de.calvivio.model;

public class AuctionDetailsResponse {
    private AuctionItemDetails auc;
    private Seller seller;

	public AuctionItemDetails getAucItem() {
		return auc;
	}
	public Seller getSeller() {
		return seller;
	}
}
