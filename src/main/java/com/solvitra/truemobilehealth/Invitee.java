package com.solvitra.truemobilehealth;

/**
 * One person invited to a video call: a type ("User") and that person's id.
 */
public class Invitee {
    private String type;
    private int id;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
}
