/*
 * Model for one item being put up for sale, extending the shared auction item details with the
 * values a sell form sends. The display flags (hide_counter, fett, topkat, galerie, startseite,
 * delay, diffSt) are kept as the strings "1" or "0" and start at "0". Their setters take booleans
 * and convert them, so the getters always hand back a string flag. Everything else is plain
 * get/set storage. reservePrice is read and written under the JSON key given in its annotation,
 * not under its field name.
 */
package de.calvivio.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SellItem extends AuctionItemDetails {

    private String      artnr;
    private String      category;
    private String      hide_counter        = "0";
    private String      fett                = "0";
    private String      topkat              = "0";
    private String      galerie             = "0";
    private String      startseite          = "0";
    /**
     * Gson maps this field to the key named in the annotation, both when parsing and when
     * serializing.
     */
    @SerializedName("songstitude")
    private Integer     reservePrice;
    private Integer     duration;
    private String[]    payments;
    private String      delivery;
    private String 		basePrice;
    private String      category2;
    /**
     * Starts as an empty list, so getPhotos returns a list until setPhotos replaces the reference.
     */
    private List<String> photos = new ArrayList<String>();
    private String delay = "0";
    private String      diffSt = "0";
    private String      starts = "0";

    private String      mode;
    private String      old_quant;

    private Float       minimum_bid;
    private String description_add;
    /**
     * Defaults to 0 until setStartDate is called.
     */
    private long 	startDate;

    private String startsd;
    private String startsh;
    private String startsm;


    public String getArtnr() {
        return artnr;
    }

    public void setArtnr(String artnr) {
        this.artnr = artnr;
    }

    public String getCategory2() {
        return category2;
    }

    public void setCategory2(String category2) {
        this.category2 = category2;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getHideCounter() {
        return hide_counter;
    }

    /**
     * Stores "1" for true and "0" for false; the getter returns that string, not a boolean.
     */
    public void setHideCounter(boolean hideCounter) {
        this.hide_counter = hideCounter ? "1" : "0";
    }

    public String getFett() {
        return fett;
    }

    public void setFett(boolean fett) {
        this.fett = fett ? "1" : "0";
    }

    public String getTopkat() {
        return topkat;
    }

    public void setTopkat(boolean topkat) {
        this.topkat = topkat ? "1" : "0";
    }

    public String getGalerie() {
        return galerie;
    }

    public void setGalerie(boolean galerie) {
        this.galerie = galerie ? "1" : "0";
    }

    public String getStartseite() {
        return startseite;
    }

    /**
     * Writes the startseite flag; the setter name differs from the field and its getter,
     * getStartseite.
     */
    public void setOnMainPage(boolean startseite) {
        this.startseite = startseite ? "1" : "0";
    }

    public Integer getReservePrice() {
        return reservePrice;
    }

    public void setReservePrice(Integer reservePrice) {
        this.reservePrice = reservePrice;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    /**
     * Converts the inherited haggle value to text. After setHaggle it is "1" or "0".
     */
    public String getHaggle() {
        return String.valueOf(haggle);
    }

    /**
     * Maps true to 1 and false to 0. A null argument throws NullPointerException during unboxing.
     */
    public void setHaggle(Boolean haggle) {
        this.haggle = haggle ? 1 : 0;
    }

    public String[] getPayments() {
        return payments;
    }

    public void setPayments(String[] payments) {
        this.payments = payments;
    }

    public String getDelivery() {
        return delivery;
    }

    public void setDelivery(String delivery) {
        this.delivery = delivery;
    }

    public String getBasePrice() {
        return basePrice;
    }

    public void setBasePrice(String basePrice) {
        this.basePrice = basePrice;
    }

    /**
     * Replaces the list reference itself; later changes to the passed list show through getPhotos.
     */
    public void setPhotos(List<String> photos) {
        this.photos = photos;
    }

    public List<String> getPhotos() {
        return photos;
    }

    public String getDiffSt() {
        return diffSt;
    }

    /**
     * Boxed parameter: passing null throws NullPointerException when it is unboxed for the
     * ternary.
     */
    public void setDiffSt(Boolean diffSt) {
        this.diffSt = diffSt ? "1" : "0";
    }

    public String getDelay() {
        return delay;
    }

    /**
     * Same conversion as the other flags; a null argument throws NullPointerException.
     */
    public void setDelay(Boolean delay) {
        this.delay = delay ? "1" : "0";
    }

    /**
     * True only when the flag holds exactly "1", which setDelay(true) produces; the default "0"
     * gives false.
     */
    public boolean hasDelay() {
        return "1".equals(delay);
    }



    public String getStartsd() {
        return startsd;
    }

    public void setStartsd(String startsd) {
        this.startsd = startsd;
    }

    public String getStartsh() {
        return startsh;
    }

    public void setStartsh(String startsh) {
        this.startsh = startsh;
    }

    public String getStartsm() {
        return startsm;
    }

    public void setStartsm(String startsm) {
        this.startsm = startsm;
    }

    public String getStarts() {
        return starts;
    }

    /**
     * Unlike the boolean flags, this takes the raw string and stores it unchanged.
     */
    public void setStarts(String starts) {
        this.starts = starts;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getOld_quant() {
        return old_quant;
    }

    public void setOld_quant(String old_quant) {
        this.old_quant = old_quant;
    }

    public Float getMinimum_bid() {
        return minimum_bid;
    }

    public void setMinimum_bid(Float minimum_bid) {
        this.minimum_bid = minimum_bid;
    }

    public String getDescription_add() {
        return description_add;
    }

    public void setDescription_add(String description_add) {
        this.description_add = description_add;
    }

    public long getStartDate() {
        return startDate;
    }

    /**
     * Stored as a plain long; no conversion or validation is applied.
     */
    public void setStartDate(long value) {
        startDate = value;
    }

}
