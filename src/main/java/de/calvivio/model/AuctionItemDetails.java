/*
 * Extends an auction listing with the full details of one item: description, location, payment,
 * shipping, photos and terms. Two coded fields become display text through Android string
 * resources: international, a one-character delivery code, and zustand, an integer condition code
 * matched against the public state constants. Both lookups need a Context and return an empty
 * string for any code they do not know.
 */
package de.calvivio.model;

import android.content.Context;

import de.calvivio.R;

import java.io.Serializable;

public class AuctionItemDetails extends AuctionItem  implements Serializable {

    /**
     * Read only by isItemOpen; nothing here assigns it, so it stays 0 and the item counts as open
     * unless the field is filled from outside.
     */
    private Integer closed = 0;
    private String description;
    private String location;
    private String location_zip;
    private String international;
    private String payment;
    private Integer zustand;
    private String baseprice;
    private Float shipping_costs;
    private String shipcosts_extended;

    private String[] images;
    private String agb;

    /**
     * Delivery codes compared with international in getFormattedDelivery; they are strings, so "1"
     * and 1 are different things.
     */
    private final static String INTERNATIONAL_DELIVERY = "1";
    private final static String ONLY_NATIONAL_DELIVERY = "0";
    private final static String ONLY_EU_DELIVERY = "2";
    private final static String ONLY_HOME = "A";

    /**
     * Condition codes for zustand. getState has a case for 0 through 7 only, so NO_SELECTION_STATE
     * and any other number give an empty string.
     */
    public final static int NO_SELECTION_STATE = -1;
    public final static int IN_DESCRIPTION_STATE = 0;
    public final static int NOT_USED_STATE = 1;
    public final static int BEST_STATE = 2;
    public final static int FEW_USED_STATE = 3;
    public final static int USED_STATE = 4;
    public final static int MUCH_USED_STATE = 5;
    public final static int DEFECT_STATE = 6;
    public final static int NEW_STATE = 7;

    public String getDescription() {
        return description;
    }

    /**
     *
     * @param context Context for string resources
     */
    public String getFormattedDelivery(Context context) {
        // Tests the codes in the order A, 0, 1, 2, and any other value gives "". international is
        // dereferenced first, so if setInternational was never called this throws
        // NullPointerException instead of returning "".
        return (international.equals(ONLY_HOME)) ? context.getString(R.string.only_home_collection) :
                (international.equals(ONLY_NATIONAL_DELIVERY)) ? context.getString(R.string.only_national_delivery) :
                    (international.equals(INTERNATIONAL_DELIVERY)) ? context.getString(R.string.international_delivery) :
                        (international.equals(ONLY_EU_DELIVERY)) ? context.getString(R.string.only_eu_delivery) : "";
    }

    /**
     * Formatted state
     * @param context Context for string resources
     */
    public String getState(Context context) {
        String stateStr = "";
        // Switching on the Integer unboxes it, so a null zustand throws NullPointerException. For
        // example zustand 3 picks few_used_state, while -1 or 9 fall to default and give "".
        switch (zustand) {
        case IN_DESCRIPTION_STATE: stateStr = context.getString(R.string.in_description_state);
            break;
        case NOT_USED_STATE: stateStr = context.getString(R.string.not_used_state);
            break;
        case BEST_STATE: stateStr = context.getString(R.string.best_state);
            break;
        case FEW_USED_STATE: stateStr = context.getString(R.string.few_used_state);
            break;
        case USED_STATE: stateStr = context.getString(R.string.used_state);
            break;
        case MUCH_USED_STATE: stateStr = context.getString(R.string.much_used_state);
            break;
        case DEFECT_STATE: stateStr = context.getString(R.string.defect_state);
            break;
        case NEW_STATE: stateStr = context.getString(R.string.new_state);
            break;
        default: stateStr = "";
        }
        return stateStr;
    }

    public String getBaseprice() {
        return baseprice;
    }
    public void setBaseprice(String baseprice) {
        this.baseprice = baseprice;
    }
    public Integer getZustand() {
		return zustand;
	}
	public String getPaymentType() {
        return payment;
    }
    public Float getShippingCosts() {
        return shipping_costs;
    }
    public String[] getPhotoUrls() {
        // Returns the stored array itself, so a caller that changes its elements changes this
        // object too.
        return images;
    }
	public String getAgb() {
		return agb;
	}
	public String getShipcostsExtended() {
		return shipcosts_extended;
	}

    public void setDescription(String description) {
        this.description = description;
    }
    public void setInternational(String international) {
        this.international = international;
    }
    public void setZustand(Integer zustand) {
        this.zustand = zustand;
    }
    /**
     * Named after a label but writes payment, the same field getPaymentType returns.
     */
    public void setPaymentLabel(String payment) {
        this.payment = payment;
    }
    public void setShippingCosts(Float shipping_costs) {
        this.shipping_costs = shipping_costs;
    }
    public void setPhotoUrls(String[] images) {
        this.images = images;
    }
	public void setAgb(String agb) {
		this.agb = agb;
	}
	public void setShipcosts_extended(String shipcosts_extended) {
		this.shipcosts_extended = shipcosts_extended;
	}

    public String getLocation() {
        return location;
    }
    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocation_zip() {
        return location_zip;
    }
    public void setLocation_zip(String location_zip) {
        this.location_zip = location_zip;
    }

    public boolean isItemOpen() {
        // Open only while closed is exactly 0; any other number counts as closed.
        return closed == 0;
    }
}
