/*
 * Holds one offer with its shop's address and contact data as plain strings, stored exactly as
 * passed to the constructor, with no parsing or checks.
 */
package nl.garsafen.smartstores;

import android.support.v4.app.Fragment;

/**
 * One offer of a shop, as the server sends it. Offers carry their coordinates swapped: longitude
 * holds the latitude and latitude the longitude.
 */
public class SmartStoresOfferItem {

    /**
     * The fragment passed in at creation; the tests give a new, unattached Fragment.
     */
    public Fragment frag;
    public String ID;
    public String Title;
    public String Korting;
    public String Actietekst;
    public String Voorwaarden;
    public String path;
    /**
     * End of the offer as text, in the tests "2027-12-31 23:59:59".
     */
    public String Einde;
    public String shopid;
    public String business;
    public String street;
    public String housenr;
    public String zipcode;
    public String city;
    public String telephone;
    public String latitude;
    public String longitude;
    public String website;
    public String trcid;

    /**
     * Arguments follow the field order; callers keep the swap by passing the longitude in the
     * latitude slot, as the tests' offer helper does with SHOP_LNG.
     */
    public SmartStoresOfferItem(Fragment frag, String ID, String Title,
            String Korting, String Actietekst, String Voorwaarden, String path,
            String Einde, String shopid, String business, String street,
            String housenr, String zipcode, String city, String telephone,
            String latitude, String longitude, String website, String trcid) {
        this.frag = frag;
        this.ID = ID;
        this.Title = Title;
        this.Korting = Korting;
        this.Actietekst = Actietekst;
        this.Voorwaarden = Voorwaarden;
        this.path = path;
        this.Einde = Einde;
        this.shopid = shopid;
        this.business = business;
        this.street = street;
        this.housenr = housenr;
        this.zipcode = zipcode;
        this.city = city;
        this.telephone = telephone;
        this.latitude = latitude;
        this.longitude = longitude;
        this.website = website;
        this.trcid = trcid;
    }
}
