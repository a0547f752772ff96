/*
 * Data holder for one support-network contact. It is built either by the constructor or by Gson
 * mapping, which uses the snake_case keys for the two name fields. isCoach reads the coach term
 * from the settings preferences on each call and compares it with the category.
 */
package com.solvitra.truemobilehealth.support;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.solvitra.truemobilehealth.ExtensionsKt;

/**
 * A person in the client's support network.
 */
public class SupportContact {
    private int id;
    /**
     * The JSON key first_name fills firstName, and last_name fills lastName below. Without these
     * annotations Gson would look for keys matching the field names.
     */
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    private String category;
    private String phone;
    private String email;
    /**
     * Position as received or stored. This class does not sort contacts by it.
     */
    private int order;

    public SupportContact(int id, String firstName, String lastName, String category, String phone,
                          String email, int order) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.category = category;
        this.phone = phone;
        this.email = email;
        this.order = order;
    }

    public int getId() { return id; }
    public String getFirstName() { return firstName; }
    public String getLastName() { return lastName; }
    public String getCategory() { return category; }
    public String getPhone() { return phone; }
    public String getEmail() { return email; }
    public int getOrder() { return order; }

    /**
     * Plain concatenation, so a null part prints as the word null. For example, first name "A"
     * with a null last name gives "A null".
     */
    public String getFullName() {
        return firstName + " " + lastName;
    }

    /**
     * A coach is a contact whose category is the tenant's coach term ("Coach" when none is stored).
     */
    public boolean isCoach(Context context) {
        // The term is read on every call, so a changed term applies to existing contacts without
        // rebuilding them.
        String coachTerm = ExtensionsKt.getSettingsPrefs(context).getString("coach_term", "Coach");
        // The comparison ignores case, so the category "coach" matches the term "Coach". A null
        // category is never a coach.
        return category != null && category.equalsIgnoreCase(coachTerm);
    }
}
