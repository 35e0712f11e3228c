/*
 * Holds the fields of one auction listing, with plain getters and setters and a few flags derived
 * from stored codes. ewb and mes are kept as integers but read back as booleans that are true only
 * for the value 1. marker is written through a boolean setter yet stored and returned as the
 * string "1" or "0". haggle has no setter in this class and is only read through hasHaggle.
 */
package de.calvivio.model;

import java.util.Date;

public class AuctionItem {
    private String id;
    private String user;
    private String title;
    private String pict_url;
    private Float price;
    private Integer auction_type = 1;
    private Date ends;
    private String image;
    /**
     * buynow, ewb and mes start at zero, so hasEwb and hasMes read false and getBuynow returns 0
     * until a setter changes them.
     */
    private Float buynow = 0F;
    private Integer quantity;
    private Integer numbids;
    private Integer ewb = 0;
    private Integer mes = 0;
    private String marker;

    private boolean waiting = false;

    /**
     * Protected and never assigned in this class, so it stays null unless a subclass or outside
     * code fills it.
     */
    protected Integer haggle;

    public void setBuynow(Float buynow) {
		this.buynow = buynow;
	}
    public void setEwb(Integer ewb) {
		this.ewb = ewb;
	}
    public void setMes(Integer mes) {
		this.mes = mes;
	}

	public String getId() {
		return id;
	}
	public String getUser() {
        return user;
    }
    public String getTitle() {
        return title;
    }
    public String getPict_url() {
        return pict_url;
    }
    public Float getPrice() {
        return price;
    }
    public Integer getAuction_type() {
        return auction_type;
    }
    public Date getEnds() {
        return ends;
    }
    public String getImage() {
        return image;
    }
    public Float getBuynow() {
		return buynow;
	}
    public Integer getQuantity() {
		return quantity;
	}
    public Integer getNumbids() {
		return numbids;
	}
    public boolean hasEwb() {
		// ewb is unboxed for the comparison, so after setEwb(null) this throws
		// NullPointerException; a value of 2 reads false just like 0.
		return ewb == 1;
	}
	public boolean hasMes() {
		return mes == 1;
	}
	public String getMarker() {
		return marker;
	}

    public boolean isWaiting() {
        return waiting;
    }

    public void setWaiting(boolean state) {
        waiting = state;
    }

	public void setId(String id) {
		this.id = id;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setPict_url(String pict_url) {
		this.pict_url = pict_url;
	}
	public void setPrice(Float price) {
		this.price = price;
	}
	public void setAuction_type(Integer auction_type) {
		this.auction_type = auction_type;
	}
	public void setEnds(Date ends) {
		this.ends = ends;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public void setQuantity(Integer quantity) {
		this.quantity = quantity;
	}
	public void setNumbids(Integer numbids) {
		this.numbids = numbids;
	}
	/**
	 * Maps true to "1" and false to "0"; before any call getMarker returns null, not "0".
	 */
	public void setMarker(boolean marker) {
		this.marker = (marker)?"1":"0";
	}

    public Boolean hasHaggle() {
        // Checks null before equals, so an unset haggle gives false; only the value 1 gives true,
        // and 0 or 2 give false.
        return  this.haggle != null && this.haggle.equals(1);
    }

}
