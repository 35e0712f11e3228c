/*
 * Read-only description of a seller: identity, rating sum, address data and two links or texts.
 * The class has only getters, so nothing in it sets the fields. Two of the getters turn numeric
 * codes into booleans.
 */
package de.calvivio.model;

public class Seller {
    private String      id;
    private String      nick;
    private String      rate_sum;
    private Integer     status;
    private Integer     certified;
    private String      company;
    private String      address;
    private String      city;
    private String      country;
    private String mygun;
    private String agb;

    public String getId() {
        return id;
    }

    public String getNick() {
        return nick;
    }

    public String getRate_sum() {
        return rate_sum;
    }

    public boolean isCommercial() {
        // Compares the boxed status with 1 by unboxing it, so a missing status throws
        // NullPointerException; any value other than 1 gives false.
        return status == 1;
    }

    public boolean isCertified() {
        // Same rule as isCommercial: only 1 counts as certified, and null throws on unboxing.
        return certified == 1;
    }

    public String getCompany() {
        return company;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getGunInfo() {
        return mygun;
    }

    /**
     * Returns the agb field unchanged.
     */
    public String getSellerAboutUrl() {
        return agb;
    }

}
