/*
 * Holds one stored location record with its coordinates, address, date and types, all fixed by the
 * constructor and read through getters.
 */
package com.solvitra.truemobilehealth.journey;

/**
 * One stored arrival or departure at a place. rowId is local; id is the server's location id.
 */
public class LocationModel {
    private int rowId;
    private int id;
    private int clientId;
    private String name;
    private double latitude;
    private double longitude;
    private String address;
    private String date;
    /**
     * types stays one String; nothing here splits or parses it.
     */
    private String types;

    /**
     * rowId and id are both ints, and latitude and longitude are both doubles. Swapping either
     * pair in a call compiles but stores the wrong values.
     */
    public LocationModel(int rowId, int id, int clientId, String name, double latitude, double longitude,
                         String address, String date, String types) {
        this.rowId = rowId;
        this.id = id;
        this.clientId = clientId;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        this.date = date;
        this.types = types;
    }

    public int getRowId() { return rowId; }
    public int getId() { return id; }
    public int getClientId() { return clientId; }
    public String getName() { return name; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public String getAddress() { return address; }
    public String getDate() { return date; }
    public String getTypes() { return types; }
}
