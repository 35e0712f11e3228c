/*
 * Records which fields of a sell form may be edited, one boolean per field, plus three string maps
 * for the start day, hour and minute. A fresh object allows editing of everything but starts and
 * delay. Every flag has a getter and a setter, but several setter names differ from the field and
 * getter names, so a maintainer must look up the exact accessor. The maps have no initial value
 * and stay null until their setters run.
 */
package de.calvivio.model;

import java.util.Map;

public class EditableInfo {
    /**
     * starts and delay are the only flags that default to false; a caller must set them to true to
     * allow those edits.
     */
    private boolean starts = false;
    /**
     * This and every flag after delay default to true, so a new object treats each of those fields
     * as editable until told otherwise.
     */
    private boolean haggle = true;
    private boolean ewb = true;
    private boolean mes = true;
    private boolean delay = false;
    private boolean title = true;
    /**
     * artikelnr and artnr are separate flags with separate accessors; setting one leaves the other
     * unchanged.
     */
    private boolean artikelnr = true;
    private boolean description = true;
    private boolean adultcheck = true;
    private boolean images = true;
    /**
     * category and category2 are independent flags; each needs its own setter call.
     */
    private boolean category = true;
    private boolean category2 = true;
    private boolean minimum_bid = true;
    private boolean buynow = true;
    private boolean auction_type = true;
    private boolean location = true;
    private boolean location_zip = true;
    private boolean shipping =  true;
    private boolean shipping_costs = true;
    private boolean payment = true;
    private boolean international = true;
    private boolean quantity = true;
    private boolean fett = true;
    private boolean marker = true;
    private boolean topkat = true;
    private boolean zustand = true;
    private boolean artnr = true;
    private boolean diffst = true;
    private boolean hide_counter = true;
    private boolean shipcosts_extended = true;
    private boolean description_add = true;

    /**
     * Start-time choices keyed by string. They have no initialiser, so the getters return null
     * until the matching setter runs, and each setter stores the caller's map itself, so later
     * changes to that map show through the getter.
     */
    private Map<String, String> starts_m, starts_h, starts_d;

    /**
     * The setter for images is placed apart from its getter isImages; both still act on the same
     * field.
     */
    public void setImages(boolean images) {
        this.images = images;
    }
    public boolean isStarts() {
        return starts;
    }
    public void setStarts(boolean starts) {
        this.starts = starts;
    }
    public boolean isHaggle() {
        return haggle;
    }
    public void setHaggle(boolean haggle) {
        this.haggle = haggle;
    }
    public boolean isEwb() {
        return ewb;
    }
    public void setEwb(boolean ewb) {
        this.ewb = ewb;
    }
    public boolean isMes() {
        return mes;
    }
    public void setMes(boolean mes) {
        this.mes = mes;
    }
    public boolean isDelay() {
        return delay;
    }
    public void setDelay(boolean delay) {
        this.delay = delay;
    }
    public boolean isTitle() {
        return title;
    }
    public void setTitle(boolean title) {
        this.title = title;
    }
    public boolean isArtikelnr() {
        return artikelnr;
    }
    public void setArtikelnr(boolean artikelnr) {
        this.artikelnr = artikelnr;
    }
    public boolean isDescription() {
        return description;
    }
    public void setDescription(boolean description) {
        this.description = description;
    }
    public boolean isAdultcheck() {
        return adultcheck;
    }
    public void setAdultcheck(boolean adultcheck) {
        this.adultcheck = adultcheck;
    }
    public boolean isImages() {
        return images;
    }
    public boolean isCategory() {
        return category;
    }
    public void setCategory(boolean category) {
        this.category = category;
    }
    public boolean isCategory2() {
        return category2;
    }
    public void setCategory2(boolean category2) {
        this.category2 = category2;
    }
    public boolean isMinimum_bid() {
        return minimum_bid;
    }
    /**
     * The setter drops the underscore that the field and isMinimum_bid keep. The same holds for
     * setAuctionType, setLocationZip, setShippingCosts, setHideCounter and setShipcostsExtended,
     * whose getters keep the underscore.
     */
    public void setMinimumBid(boolean minimum_bid) {
        this.minimum_bid = minimum_bid;
    }
    public boolean isBuynow() {
        return buynow;
    }
    public void setBuynow(boolean buynow) {
        this.buynow = buynow;
    }
    public boolean isAuction_type() {
        return auction_type;
    }
    public void setAuctionType(boolean auction_type) {
        this.auction_type = auction_type;
    }
    public boolean isLocation() {
        return location;
    }
    public void setLocation(boolean location) {
        this.location = location;
    }
    public boolean isLocation_zip() {
        return location_zip;
    }
    public void setLocationZip(boolean location_zip) {
        this.location_zip = location_zip;
    }
    public boolean isShipping() {
        return shipping;
    }
    public void setShipping(boolean shipping) {
        this.shipping = shipping;
    }
    public boolean isShipping_costs() {
        return shipping_costs;
    }
    public void setShippingCosts(boolean shipping_costs) {
        this.shipping_costs = shipping_costs;
    }
    public boolean isPayment() {
        return payment;
    }
    public void setPayment(boolean payment) {
        this.payment = payment;
    }
    public boolean isInternational() {
        return international;
    }
    public void setInternational(boolean international) {
        this.international = international;
    }
    public boolean isQuantity() {
        return quantity;
    }
    public void setQuantity(boolean quantity) {
        this.quantity = quantity;
    }
    public boolean isFett() {
        return fett;
    }
    public void setFett(boolean fett) {
        this.fett = fett;
    }
    public boolean isMarker() {
        return marker;
    }
    public void setMarker(boolean marker) {
        this.marker = marker;
    }
    /**
     * Here the getter drops the underscore as well, so description_add is read by isDescriptionAdd
     * and written by setDescriptionAdd.
     */
    public boolean isDescriptionAdd() {
        return description_add;
    }
    public void setDescriptionAdd(boolean description_add) {
        this.description_add = description_add;
    }
    public boolean isShipcosts_extended() {
        return shipcosts_extended;
    }
    public void setShipcostsExtended(boolean shipcosts_extended) {
        this.shipcosts_extended = shipcosts_extended;
    }
    public boolean isHide_counter() {
        return hide_counter;
    }
    public void setHideCounter(boolean hide_counter) {
        this.hide_counter = hide_counter;
    }
    public boolean isDiffst() {
        return diffst;
    }
    public void setDiffst(boolean diffst) {
        this.diffst = diffst;
    }
    public boolean isArtnr() {
        return artnr;
    }
    public void setArtnr(boolean artnr) {
        this.artnr = artnr;
    }
    public boolean isZustand() {
        return zustand;
    }
    public void setZustand(boolean zustand) {
        this.zustand = zustand;
    }
    public boolean isTopkat() {
        return topkat;
    }
    public void setTopkat(boolean topkat) {
        this.topkat = topkat;
    }
    
    /**
     * The three maps are separate; setting one of them does not change the others.
     */
    public Map<String, String> getStarts_d() {
        return starts_d;
    }
    public void setStarts_d(Map<String, String> starts_d) {
        this.starts_d = starts_d;
    }
    public Map<String, String> getStarts_h() {
        return starts_h;
    }
    public void setStarts_h(Map<String, String> starts_h) {
        this.starts_h = starts_h;
    }
    public Map<String, String> getStarts_m() {
        return starts_m;
    }
    public void setStarts_m(Map<String, String> starts_m) {
        this.starts_m = starts_m;
    }
}
