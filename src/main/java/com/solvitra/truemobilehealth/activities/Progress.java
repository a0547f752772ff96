package com.solvitra.truemobilehealth.activities;

import com.google.gson.annotations.SerializedName;

/**
 * A progress entry on one of the client's activities, queued while offline.
 */
public class Progress {
    private int id;
    @SerializedName("activity_id")
    private int activityId;
    private String date;

    public Progress(int id, int activityId, String date) {
        this.id = id;
        this.activityId = activityId;
        this.date = date;
    }

    public int getId() { return id; }
    public int getActivityId() { return activityId; }
    public String getDate() { return date; }
}
