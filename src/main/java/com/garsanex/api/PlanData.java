/*
 * Holds one purchasable plan as flat fields and carries it between Android components through
 * Parcel. Most values are strings, price_human is the only numeric field, and every field starts
 * with a non-null default, so a plan built with the no-argument constructor and setters returns no
 * null string until a setter passes one. writeToParcel and the private Parcel constructor handle
 * the same fields in the same order. productDetails is left out of both, so a plan rebuilt through
 * CREATOR has a null productDetails. equals treats plans with the same id and period as one plan,
 * and PlanList uses that to skip duplicates.
 */
package com.garsanex.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.billingclient.api.ProductDetails;

/**
 * A plan object.
 * Represents a purchasable plan/package.
 */

public class PlanData implements Parcelable {

    private String id = "";
    private String name = "";
    private String price = "0";
    private double price_human = 0.0;
    private String currency = "USD";
    private String period = "";
    private String period_human = "";
    private String image_url = "";
    private String storage_human = "0";
    private String bandwidth_human = "0";
    private String checkout_url = "";
    private String skuDetails = "";
    private String current = "";
    private String lifetime = "0";
    /**
     * Billing library details for this plan, kept only in memory and never written to the parcel.
     */
    private ProductDetails productDetails = null;

    public PlanData() {
        ;
    }

    /**
     * Reads the fourteen values in exactly the order writeToParcel writes them. Field initializers
     * run first, so productDetails stays null here.
     */
    private PlanData(Parcel in) {
        id = in.readString();
        name = in.readString();
        price = in.readString();
        price_human = in.readDouble();
        currency = in.readString();
        period = in.readString();
        period_human = in.readString();
        image_url = in.readString();
        storage_human = in.readString();
        bandwidth_human = in.readString();
        checkout_url = in.readString();
        skuDetails = in.readString();
        current = in.readString();
        lifetime = in.readString();
    }

    /**
     * Two plans match when both id and period are equal, so the same id sold per month and per
     * year counts as two plans. Name, price and every other field are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PlanData))
            return false;

        PlanData comp = (PlanData) o;

        boolean idmatch = this.id.equals(comp.getId());
        boolean perMatch = this.period.equals(comp.getPeriod());
        return idmatch && perMatch;
    }

    public String getBandwidth_human() {
        return bandwidth_human;
    }

    public String getCheckout_url() {
        return checkout_url;
    }

    /**
     * Returns the same value as getPrice_human, as the numeric cost.
     */
    public double getCost() {
        return price_human;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCurrent() {
        return current;
    }

    public String getId() {
        return id;
    }

    public String getImage_url() {
        return image_url;
    }

    public String getLifetime() {
        return lifetime;
    }

    public String getName() {
        return name;
    }

    public String getPeriod() {
        return period;
    }

    public String getPeriod_human() {
        return period_human;
    }

    /**
     * Returns a lower-cased copy of period_human, using the default locale; for example "Monthly"
     * gives "monthly".
     */
    public String getPeriodicity() {
        return period_human.toLowerCase();
    }

    /**
     * Returns the same value as getId.
     */
    public String getPlanId() {
        return id;
    }

    public String getPrice() {
        return price;
    }

    public double getPrice_human() {
        return price_human;
    }

    public ProductDetails getProductDetails() {
        return productDetails;
    }

    public String getSkuDetails() {
        return skuDetails;
    }

    public String getStorage_human() {
        return storage_human;
    }

    /**
     * Returns the same value as getName.
     */
    public String getTitle() {
        return name;
    }

    /**
     * True only when period is exactly the string "1L"; the lifetime field is not consulted.
     */
    public boolean isLifetime() {
        return "1L".equals(period);
    }

    public void setBandwidth_human(String bandwidth_human) {
        this.bandwidth_human = bandwidth_human;
    }

    public void setCheckout_url(String checkout_url) {
        this.checkout_url = checkout_url;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setCurrent(String current) {
        this.current = current;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public void setLifetime(String lifetime) {
        this.lifetime = lifetime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public void setPeriod_human(String period_human) {
        this.period_human = period_human;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setPrice_human(double price_human) {
        this.price_human = price_human;
    }

    public void setProductDetails(ProductDetails productDetails) {
        this.productDetails = productDetails;
    }

    public void setSkuDetails(String skuDetails) {
        this.skuDetails = skuDetails;
    }

    public void setStorage_human(String storage_human) {
        this.storage_human = storage_human;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Values are read back purely by position, so any change to the field list or order here must
     * be mirrored in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(price);
        dest.writeDouble(price_human);
        dest.writeString(currency);
        dest.writeString(period);
        dest.writeString(period_human);
        dest.writeString(image_url);
        dest.writeString(storage_human);
        dest.writeString(bandwidth_human);
        dest.writeString(checkout_url);
        dest.writeString(skuDetails);
        dest.writeString(current);
        dest.writeString(lifetime);
    }

    /**
     * Android uses this to rebuild a PlanData from a parcel and to create typed arrays of it.
     */
    public static final Parcelable.Creator<PlanData> CREATOR = new Parcelable.Creator<PlanData>() {
        public PlanData createFromParcel(Parcel in) {
            return new PlanData(in);
        }

        public PlanData[] newArray(int size) {
            return new PlanData[size];
        }
    };
}
