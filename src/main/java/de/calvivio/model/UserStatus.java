/*
 * Carries the single sell_select value of the user status. AuctionChooseFragment parses it to pick
 * an auction type.
 */
package de.calvivio.model;

public class UserStatus {
    private String sell_select;

    public String getSellSelect() {
        return sell_select;
    }
}
