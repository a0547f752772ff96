/*
 * Holds one visited place as received from the server: ids, name, coordinates, address, types, and
 * the date, arrival and departure values. Fields are exposed only through getters.
 */
package com.solvitra.truemobilehealth.journey;

/**
 * A visited place as the server sends it, with its arrival and departure times.
 */
public class Locations {
    private int id;
    private int client_id;
    private String name;
    private double latitude;
    private double longitude;
    private String address;
    private String types;
    /**
     * The date, arrived and departed values stay raw strings, and nothing here parses or checks
     * them, so each caller parses them itself.
     */
    private String date;
    private String arrived;
    private String departed;

    public int getId() { return id; }
    public int getClient_id() { return client_id; }
    public String getName() { return name; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public String getAddress() { return address; }
    public String getTypes() { return types; }
    public String getDate() { return date; }
    public String getArrived() { return arrived; }
    public String getDeparted() { return departed; }
}
