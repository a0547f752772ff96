/*
 * Holds one recorded mood with its id, type, location and date, all set by the constructor. Only
 * the date can be changed afterwards.
 */
package com.solvitra.truemobilehealth;

import com.google.gson.annotations.SerializedName;

/**
 * A mood the client picked; locationId 0 means it was recorded without a location.
 */
public class Mood {
    private int id;
    private int type;
    /**
     * Gson reads this field from the JSON key location_id. A missing key leaves the int at 0.
     */
    @SerializedName("location_id")
    private int locationId;
    private String date;

    public Mood(int id, int type, int locationId, String date) {
        this.id = id;
        this.type = type;
        this.locationId = locationId;
        this.date = date;
    }

    public int getId() { return id; }
    public int getType() { return type; }
    public int getLocationId() { return locationId; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
}
