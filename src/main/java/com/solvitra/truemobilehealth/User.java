/*
 * Holds the signed-in client's identity, auth token, program dates and location-tracking settings.
 * All of them are set once by the constructor and exposed only through getters, so an instance
 * never changes after it is built. Dates are plain strings, and nothing here parses or checks
 * them.
 */
package com.solvitra.truemobilehealth;

/**
 * The signed-in client, as the server sends it and as it is stored in "preferences".
 */
public class User {
    private int client_id;
    private String first_name;
    private String last_name;
    private String email;
    /**
     * ProgressQueueService reads the token from the "preferences" store under this same key,
     * auth_token.
     */
    private String auth_token;
    private String sober_date;
    private String birthdate;
    private String program_start;
    private String program_end;
    /**
     * The program length and the four location settings are raw ints; no unit or range is checked
     * here.
     */
    private int program_length;
    private int location_interval;
    private int location_time_gap;
    private int minimum_likelihood;
    private int minimum_movement;

    /**
     * Arguments bind by position in field order. Swapping two same-typed arguments, such as the
     * date strings or the int settings, still compiles but mislabels the values.
     */
    public User(int client_id, String first_name, String last_name, String email, String auth_token,
                String sober_date, String birthdate, String program_start, String program_end,
                int program_length, int location_interval, int location_time_gap,
                int minimum_likelihood, int minimum_movement) {
        this.client_id = client_id;
        this.first_name = first_name;
        this.last_name = last_name;
        this.email = email;
        this.auth_token = auth_token;
        this.sober_date = sober_date;
        this.birthdate = birthdate;
        this.program_start = program_start;
        this.program_end = program_end;
        this.program_length = program_length;
        this.location_interval = location_interval;
        this.location_time_gap = location_time_gap;
        this.minimum_likelihood = minimum_likelihood;
        this.minimum_movement = minimum_movement;
    }

    public int getClient_id() { return client_id; }
    public String getFirst_name() { return first_name; }
    public String getLast_name() { return last_name; }
    public String getEmail() { return email; }
    public String getAuth_token() { return auth_token; }
    public String getSober_date() { return sober_date; }
    public String getBirthdate() { return birthdate; }
    public String getProgram_start() { return program_start; }
    public String getProgram_end() { return program_end; }
    public int getProgram_length() { return program_length; }
    public int getLocation_interval() { return location_interval; }
    public int getLocation_time_gap() { return location_time_gap; }
    public int getMinimum_likelihood() { return minimum_likelihood; }
    public int getMinimum_movement() { return minimum_movement; }
}
