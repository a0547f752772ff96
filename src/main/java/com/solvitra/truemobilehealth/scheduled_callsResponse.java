package com.solvitra.truemobilehealth;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to a video-call request.
 */
public class scheduled_callsResponse {
    private int id;
    @SerializedName("host_join_url")
    private String hostJoinUrl;

    public int getId() { return id; }
    public String getHostJoinUrl() { return hostJoinUrl; }
}
