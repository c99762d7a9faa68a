package com.drabelix.aussiebargain.aussiebargain.saveDeal;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

//This is where the saved deal object would be defined.
//Entity annotation will ensure that its table will be created.

@Entity(tableName = "save_table")
public class DealSaved {
    //ID can be set to private due to annotation.
    @PrimaryKey
    @NonNull
    private String saveUUID;

    /**
     * The saveUUID primary key is required and holds a random UUID. checkIfDealExists looks a
     * deal up by its saveOZUrl.
     */
    @ColumnInfo(name = "saveIcon")
    private String saveIcon;

    @ColumnInfo(name = "saveTitle")
    private String saveTitle;

    @ColumnInfo(name = "saveDealTime")
    private String saveDealTime; //Deal posted time.

    @ColumnInfo(name = "saveCategory")
    private String saveCategory;

    @ColumnInfo(name = "saveOZUrl")
    private String saveOZUrl;

    /**
     * Because the field is a primitive, the column is NOT NULL and defaults to false.
     */
    @ColumnInfo(name = "saveReminder")
    private boolean saveReminder;

    /**
     * This is stored as epoch milliseconds through Converters and may be null. getSaved orders
     * rows by it, newest first.
     */
    @ColumnInfo(name = "saveTime")
    private Date saveTime;


    //Constructor
    public DealSaved(String saveUUID, String saveIcon, String saveTitle, String saveDealTime, String saveCategory,
                     String saveOZUrl, boolean saveReminder, Date saveTime) {
        // Parameter names match the field names. Room fills rows back through this constructor, so
        // renaming a parameter breaks that mapping.
        this.saveUUID = saveUUID;
        this.saveIcon = saveIcon;
        this.saveTitle = saveTitle;
        this.saveDealTime = saveDealTime;
        this.saveCategory = saveCategory;
        this.saveOZUrl = saveOZUrl;
        this.saveReminder = saveReminder;
        this.saveTime = saveTime;
    }

    //Getters and Setters

    public String getSaveUUID() {
        return saveUUID;
    }

    public void setSaveUUID(String saveID) {
        this.saveUUID = saveID;
    }

    public String getSaveIcon() {
        return saveIcon;
    }

    public void setSaveIcon(String saveIcon) {
        this.saveIcon = saveIcon;
    }

    public String getSaveTitle() {
        return saveTitle;
    }

    public void setSaveTitle(String saveTitle) {
        this.saveTitle = saveTitle;
    }

    public String getSaveDealTime() {
        return saveDealTime;
    }

    public void setSaveDealTime(String saveDealTime) {
        this.saveDealTime = saveDealTime;
    }

    public String getSaveCategory() {
        return saveCategory;
    }

    public void setSaveCategory(String saveCategory) {
        this.saveCategory = saveCategory;
    }

    public String getSaveOZUrl() {
        return saveOZUrl;
    }

    public void setSaveOZUrl(String saveOZUrl) {
        this.saveOZUrl = saveOZUrl;
    }

    public boolean isSaveReminder() {
        return saveReminder;
    }

    public void setSaveReminder(boolean saveReminder) {
        this.saveReminder = saveReminder;
    }

    public Date getSaveTime() {
        return saveTime;
    }

    public void setSaveTime(Date saveTime) {
        this.saveTime = saveTime;
    }
}
