/*
 * Holds shared constants and plain data holders: enums for list mode, app status states, web
 * action labels and deal categories, plus the ABStatus and Announcement beans. The labelled enums
 * map display text to constants through a case-insensitive fromString lookup. DataService uses
 * EnumOzCategory to turn a request's category text into a constant, and from there into a numeric
 * path segment for its Amazon request. The two bean classes only store values through getters and
 * setters, with toString output for logging.
 */
package com.drabelix.aussiebargain.aussiebargain.helper;

import java.util.ArrayList;

public class ABUtils {
    /**
     * DataService matches the hot or live mode as a plain string, equalsIgnoreCase("hot"), so any
     * other text it receives counts as live.
     */
    public enum EnumHotLive {
        HOT,
        LIVE
    }


    /**
     * Unlike the other enums it carries no label, so its constant names are its only text form.
     */
    public enum EnumAbStatus {
        MAINTENANCE,
        OUTDATED,
        NEWVERSION,
        LIGHTMAINTENANCE,
        GOOD
    }

    public enum EnumWeb {
        SUBMIT("SUBMIT"),
        SAVE("SAVE"),
        SEARCH("SEARCH"),
        ALARM("ALARM"),
        DEAL("DEAL"),
        FCM("FCM"),
        LOGIN("LOGIN");
        /**
         * Each label equals its constant's name, so fromString in effect matches the name in any
         * letter case.
         */
        public final String label;


        private EnumWeb(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Scans every constant with equalsIgnoreCase, so "login" returns LOGIN. Unknown text and
         * null input both return null, because equalsIgnoreCase(null) is false, so callers must
         * check for null.
         */
        public static EnumWeb fromString(String toCheck) {
            for (EnumWeb v : values()) {
                if (v.getLabel().equalsIgnoreCase(toCheck))
                    return v;
            }
            return null;
        }
    }

    /**
     * Lookup goes by these display labels, which contain spaces and ampersands, and never by the
     * camel-case constant names.
     */
    public enum EnumOzCategory {
        hotDeals("Hot Deals"),
        newDeals("New Deals"),
        freebies("Freebies"),
        popular("Popular Deals"),
        expiring("Expiring Soon"),
        starting("Starting Soon"),
        longRunning("Long Running Deals"),
        automotive("Automotive"),
        books("Books & Magazines"),
        computing("Computing"),
        dining("Dining & Takeaway"),
        education("Education"),
        electrical("Electrical & Electronics"),
        entertainment("Entertainment"),
        fashion("Fashion & Apparel"),
        financial("Financial"),
        gaming("Gaming"),
        groceries("Groceries"),
        health("Health & Beauty"),
        home("Home & Garden"),
        internet("Internet"),
        mobile("Mobile"),
        pets("Pets"),
        sports("Sports & Outdoors"),
        toys("Toys & Kids"),
        travel("Travel"),
        other("Other"),
        /**
         * DataService starts with none as its last-seen category; its label is the lowercase word
         * itself.
         */
        none("none");
        public final String label;


        private EnumOzCategory(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Matches the display label in any case, so "home & garden" gives home but "home" gives
         * null. Null input also returns null.
         */
        public static EnumOzCategory fromString(String toCheck) {
            for (EnumOzCategory v : values()) {
                if (v.getLabel().equalsIgnoreCase(toCheck))
                    return v;
            }
            return null;
        }


    }

    /**
     * Every field is a boxed type, so a value that was never set stays null, and auto-unboxing it,
     * as in if (getMaintenance()), throws NullPointerException.
     */
    public static class ABStatus {
        private Double latest;//latest version
        private Double lowest;
        private String lightMaintenance;//轻维护的提示文字
        private String lightMaintenanceUrl;
        /**
         * The setter stores the caller's list reference as given, so later changes to that list
         * show through this object.
         */
        private ArrayList<Announcement> announcement;
        private Boolean maintenance;
        private Boolean experimental;//是否进入实验室
        private Boolean allowBeta;//是否允许beta版

        public ArrayList<Announcement> getAnnouncement() {
            return announcement;
        }

        public void setAnnouncement(ArrayList<Announcement> announcement) {
            this.announcement = announcement;
        }

        public Boolean getAllowBeta() {
            return allowBeta;
        }

        public void setAllowBeta(Boolean allowBeta) {
            this.allowBeta = allowBeta;
        }

        public Double getLatest() {
            return latest;
        }

        public void setLatest(Double latest) {
            this.latest = latest;
        }

        public Double getLowest() {
            return lowest;
        }

        public void setLowest(Double lowest) {
            this.lowest = lowest;
        }

        public String getLightMaintenance() {
            return lightMaintenance;
        }

        public void setLightMaintenance(String lightMaintenance) {
            this.lightMaintenance = lightMaintenance;
        }

        public String getLightMaintenanceUrl() {
            return lightMaintenanceUrl;
        }

        public void setLightMaintenanceUrl(String lightMaintenanceUrl) {
            this.lightMaintenanceUrl = lightMaintenanceUrl;
        }

        public Boolean getMaintenance() {
            return maintenance;
        }

        public void setMaintenance(Boolean maintenance) {
            this.maintenance = maintenance;
        }

        public Boolean getExperimental() {
            return experimental;
        }

        public void setExperimental(Boolean experimental) {
            this.experimental = experimental;
        }


        /**
         * Prints every field, rendering the announcement list through each Announcement's own
         * toString.
         */
        @Override
        public String toString() {
            return "ABStatus{" +
                    "latest=" + latest +
                    ", lowest=" + lowest +
                    ", lightMaintenance='" + lightMaintenance + '\'' +
                    ", lightMaintenanceUrl='" + lightMaintenanceUrl + '\'' +
                    ", announcement=" + announcement +
                    ", maintenance=" + maintenance +
                    ", experimental=" + experimental +
                    ", allowBeta=" + allowBeta +
                    '}';
        }
    }

    /**
     * Like ABStatus, it holds only String and boxed fields that default to null; expiry is a
     * Double with no unit fixed here.
     */
    public static class Announcement {
        private String key;
        private String title;
        private String body;
        private String buttonTitle;
        private String messageUrl;
        private String targetVersion;
        private String targetSign;
        private Double expiry;

        @Override
        public String toString() {
            return "Announcement{" +
                    "key='" + key + '\'' +
                    ", title='" + title + '\'' +
                    ", body='" + body + '\'' +
                    ", buttonTitle='" + buttonTitle + '\'' +
                    ", messageUrl='" + messageUrl + '\'' +
                    ", targetVersion='" + targetVersion + '\'' +
                    ", targetSign='" + targetSign + '\'' +
                    ", expiry=" + expiry +
                    '}';
        }

        public String getMessageUrl() {
            return messageUrl;
        }

        public void setMessageUrl(String messageUrl) {
            this.messageUrl = messageUrl;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }

        public String getButtonTitle() {
            return buttonTitle;
        }

        public void setButtonTitle(String buttonTitle) {
            this.buttonTitle = buttonTitle;
        }

        public String getTargetVersion() {
            return targetVersion;
        }

        public void setTargetVersion(String targetVersion) {
            this.targetVersion = targetVersion;
        }

        public String getTargetSign() {
            return targetSign;
        }

        public void setTargetSign(String targetSign) {
            this.targetSign = targetSign;
        }

        public Double getExpiry() {
            return expiry;
        }

        public void setExpiry(Double expiry) {
            this.expiry = expiry;
        }
    }


}
