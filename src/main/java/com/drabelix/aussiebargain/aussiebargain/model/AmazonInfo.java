/*
 * Holds one shopping item as a mutable record: its link, image, title, two shipping flags, price
 * and savings. The constructor sets all of them together, and each can be replaced by its own
 * setter. Every field is a boxed type, so any of them can be null, whether passed in or set later.
 */
package com.drabelix.aussiebargain.aussiebargain.model;

public class AmazonInfo {

    /*
    * Data definition
    */
    private String itemURL;
    private String itemImage;
    private String itemTitle;
    /**
     * Boxed Boolean rather than boolean, so reading it into a primitive throws
     * NullPointerException when it holds null; the same holds for the two Double fields below.
     */
    private Boolean isFreeShipping;
    private Boolean isPrimeEligible;
    private Double itemPrice;
    private Double itemSavings;

    /*
     * Constructor
     */
    public AmazonInfo(String itemURL, String itemImage, String itemTitle, Boolean isFreeShipping, Boolean isPrimeEligible, Double itemPrice, Double itemSavings ) {
        this.itemURL = itemURL;
        this.itemImage = itemImage;
        this.itemTitle = itemTitle;
        this.isFreeShipping = isFreeShipping;
        this.isPrimeEligible = isPrimeEligible;
        this.itemPrice = itemPrice;
        this.itemSavings = itemSavings;
    }

    /*
    * Get/Set
    */
    public String getItemURL() {
        return itemURL;
    }

    public void setItemURL(String itemURL) {
        this.itemURL = itemURL;
    }

    public String getItemImage() {
        return itemImage;
    }

    public void setItemImage(String itemImage) {
        this.itemImage = itemImage;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public void setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
    }

    public Boolean getIsFreeShipping() {
        return isFreeShipping;
    }

    /**
     * The parameter name drops the is prefix but writes the same field the getter reads.
     */
    public void setIsFreeShipping(Boolean freeShipping) {
        isFreeShipping = freeShipping;
    }

    public Boolean getIsPrimeEligible() {
        return isPrimeEligible;
    }

    public void setIsPrimeEligible(Boolean primeEligible) {
        isPrimeEligible = primeEligible;
    }

    public Double getItemPrice() {
        return itemPrice;
    }

    public void setItemPrice(Double price) {
        this.itemPrice = price;
    }

    public Double getItemSavings() {
        return itemSavings;
    }

    public void setItemSavings(Double itemSavings) {
        this.itemSavings = itemSavings;
    }
}
