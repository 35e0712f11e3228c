/*
 * Carries the values of a sell form, every one held as a string. Almost all start as "", payment
 * starts as "," and delay as "0", and images starts as null, so the string getters never return
 * null on a fresh object. Only id, title, quantity, starts and images have setters; every other
 * field is never assigned after construction, so its content must come from outside the class. Two
 * getters derive a boolean instead of returning raw text: getDelay tests delay and isDelayed tests
 * closed.
 */
package de.calvivio.model;

public class DefaultSellValues {

	private String id = "";
	private String user = "";
    private String title = "";
    private String description = "";
    private String ewb = "";
    private String mes = "";
    private String category = "";
    private String minimum_bid = "";
    private String reserve_price = "";
    private String auction_type = "";
    private String duration = "";
    private String location = "";
    private String location_zip = "";
    private String shipping = "";
    private String shipping_costs = "";
    /**
     * Starts as a single comma rather than empty, and getPayment returns that comma unchanged
     * until the field is filled.
     */
    private String payment = ",";
    private String international = "";
    private String ends = "";
    private String current_bid = "";
    private String numbids = "";
    private String price = "";
    private String closed = "";
    private String quantity = "";
    private String suspended = "";
    /**
     * These and most fields that follow are read-only here: each has a getter but no setter.
     */
    private String fett = "";
    private String marker = "";
    private String topkat = "";
    private String zustand = "";
    private String artnr = "";
    private String buynow = "";
    private String baseprice = "";
    private String seller_rate = "";
    private String buyer_rate = "";
    private String galerie = "";
    private String startseite = "";
    private String katspecial = "";
    private String pict_url = "";
    /**
     * Six numbered picture fields sit beside pict_url and the images array; each has its own
     * getter and none has a setter.
     */
    private String pict_url1 = "";
    private String pict_url2 = "";
    private String pict_url3 = "";
    private String pict_url4 = "";
    private String pict_url5 = "";
    private String pict_url6 = "";
    private String bidver = "";
    private String closeinfo = "";
    private String current_maxbid = "";
    private String current_bidder = "";
    private String current_bidwhen = "";
    private String current_bidmicro = "";
    private String haggle = "";
    private String numhaggles = "";
    private String description_add = "";
    private String diffst = "";
    private String hide_counter = "";
    private String shipcosts_extended = "";
    private String done = "";
    /**
     * Starts as "0", so getDelay reports true on a fresh object.
     */
    private String delay = "0";
    private String has_bids = "";
    /**
     * The three start-time parts have getters only, while the combined starts field is the one
     * with a setter, so setting starts leaves these parts unchanged.
     */
    private String starts_m = "";
    private String starts_h = "";
    private String starts_d = "";
    private String starts = "";
    
    /**
     * The only field with no initial value: getImages returns null until setImages is called.
     */
    private String[] images;

	public String getShipping_costs() {
        return shipping_costs;
    }
    public String getPayment() {
        return payment;
    }
    public String getFett() {
        return fett;
    }
    public String getMarker() {
        return marker;
    }
    public String getTopkat() {
        return topkat;
    }
    public String getArtnr() {
        return artnr;
    }
    public String getBuynow() {
        return buynow;
    }
    public String getBaseprice() {
        return baseprice;
    }
    public String getGalerie() {
        return galerie;
    }
    public String getStartseite() {
        return startseite;
    }
    public String getDiffst() {
        return diffst;
    }
    public String getHide_counter() {
        return hide_counter;
    }
    public String getId() {
        return id;
    }
	public void setId(String id) {
		this.id = id;
	}
	public String getTitle() {
        return title;
    }
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
        return description;
    }
    public String getCategory() {
        return category;
    }
    public String getMinimum_bid() {
        return minimum_bid;
    }
    public String getLocation() {
        return location;
    }
    /**
     * Getter names do not always follow field names: this reads location_zip, and getAuctionType
     * reads auction_type.
     */
    public String getLocationZip() {
        return location_zip;
    }
    public String getInternational() {
        return international;
    }
    public String getUser() {
        return user;
    }
    public String getEwb() {
        return ewb;
    }
    public String getMes() {
        return mes;
    }
    public String getPict_url() {
        return pict_url;
    }
    public String getReserve_price() {
        return reserve_price;
    }
    public String getAuctionType() {
        return auction_type;
    }
    public String getDuration() {
        return duration;
    }
    public String getShipping() {
        return shipping;
    }
    public String getEnds() {
        return ends;
    }
    public String getCurrent_bid() {
        return current_bid;
    }
    public String getNumbids() {
        return numbids;
    }
    public String getPrice() {
        return price;
    }
    public String getStarts_d() {
        return starts_d;
    }
    public String getStarts_h() {
        return starts_h;
    }
    public String getStarts_m() {
        return starts_m;
    }
    public String getHas_bids() {
		return has_bids;
	}
    public Boolean getDelay() {
		// True only when delay equals exactly "0"; "" or "1" give false. The literal is the
		// receiver, so a null delay gives false rather than throwing.
		return "0".equals(delay);
	}
    public String getDone() {
		return done;
	}
	public String getShipcosts_extended() {
		return shipcosts_extended;
	}
	public String getDescription_add() {
		return description_add;
	}
	public String getNumhaggles() {
		return numhaggles;
	}
	public String getHaggle() {
		return haggle;
	}
	public String getCurrent_bidmicro() {
		return current_bidmicro;
	}
	public String getCurrent_bidwhen() {
		return current_bidwhen;
	}
	public String getCurrent_bidder() {
		return current_bidder;
	}
	public String getCurrent_maxbid() {
		return current_maxbid;
	}
	public String getCloseinfo() {
		return closeinfo;
	}
	public String getBidver() {
		return bidver;
	}
	public String getPict_url6() {
		return pict_url6;
	}
	public String getPict_url5() {
		return pict_url5;
	}
	public String getPict_url4() {
		return pict_url4;
	}
	public String getKatspecial() {
		return katspecial;
	}
	public String getPict_url3() {
		return pict_url3;
	}
	public String getPict_url2() {
		return pict_url2;
	}
	public String getBuyer_rate() {
		return buyer_rate;
	}
	public String getSeller_rate() {
		return seller_rate;
	}
	public String getZustand() {
		return zustand;
	}
	public String getSuspended() {
		return suspended;
	}
	public String getQuantity() {
		return quantity;
	}
	public String getClosed() {
		return closed;
	}
	public boolean isDelayed() {
		// Reads closed, not delay: true only when closed is exactly "2". The default "" gives
		// false, and a null closed also gives false because the literal is the receiver.
		return "2".equals(closed);
	}
	public String getPict_url1() {
		return pict_url1;
	}
	/**
	 * One of the five setters; quantity keeps whatever it was given here until the next call.
	 */
	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}
	
	public String getStarts() {
		return starts;
	}
	public void setStarts(String starts) {
		this.starts = starts;
	}
	public String[] getImages() {
		return images;
	}
	/**
	 * Keeps the caller's array itself, not a copy, so later changes to that array show up through
	 * getImages.
	 */
	public void setImages(String[] images) {
		this.images = images;
	}
}
