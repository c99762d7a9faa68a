/*
 * Carries one deal's votes, icon, title, time, category, link, description and status for display.
 * It has getters but no setters, so its values are fixed once a constructor runs. The three
 * constructors fill different subsets of the fields.
 */
package com.drabelix.aussiebargain.aussiebargain.model;

public class dealInfo {

    /*
    * deal data definition
    */
    private int dealUpvote;
    private int dealDownVote;
    private String dealIcon;
    private String dealTitle;
    private String dealTime;
    private String dealCategory;
    private String dealOZUrl;
    private String dealDesc;
    private String dealStatus;

    /*
     * Constructor
     */
    public dealInfo(int dealUpvote, int dealDownVote, String dealIcon, String dealTitle,
                    String dealTime, String dealCategory, String dealOZUrl, String dealDesc, String dealStatus) {
        this.dealUpvote = dealUpvote;
        this.dealDownVote = dealDownVote;
        this.dealIcon = dealIcon;
        this.dealTitle = dealTitle;
        this.dealTime = dealTime;
        this.dealCategory = dealCategory;
        this.dealOZUrl = dealOZUrl;
        this.dealDesc = dealDesc;
        this.dealStatus = dealStatus;
    }

    /**
     * Title and link only: both vote counts stay 0 and every other String field stays null, so
     * callers of getDealIcon, getDealTime and the rest must allow for null.
     */
    public dealInfo(String dealTitle, String dealOZUrl) {
        this.dealTitle = dealTitle;
        this.dealOZUrl = dealOZUrl;
    }

    /**
     * Sets five fields; the votes remain 0 and description and status remain null.
     */
    public dealInfo(String dealTitle, String dealOZUrl, String dealIcon, String dealTime, String dealCategory) {
        this.dealTitle = dealTitle;
        this.dealOZUrl = dealOZUrl;
        this.dealIcon = dealIcon;
        this.dealTime = dealTime;
        this.dealCategory = dealCategory;
    }

    /*
    * Getters
    */
    public int getDealUpvote(){
        return dealUpvote;
    }

    public int getDealDownVote(){
        return dealDownVote;
    }

    public String getDealIcon(){
        return dealIcon;

    }
    public String getDealTitle(){
        return dealTitle;
    }

    public String getDealTime(){
        return dealTime;
    }


    public String getDealCategory(){
        return dealCategory;
    }

    public String getDealOZUrl() {
        return dealOZUrl;
    }

    public String getDealDesc() {
        return dealDesc;
    }

    public String getDealStatus() {
        return dealStatus;
    }

}
