/*
 * Holds an owner UUID together with a last name, first name and rank. Every field is final, is set
 * once in the constructor and is only read through getters.
 */
package ru.quanovia.documents.models;

import java.util.UUID;

public class ThirdDepartmentId {
    private final UUID owner;
    private final String lastname;
    private final String firstname;
    private final String rank;

    /**
     * No argument is checked, so null values are stored as given.
     */
    public ThirdDepartmentId(UUID owner, String lastname, String firstname, String rank) {
        this.owner = owner;
        this.lastname = lastname;
        this.firstname = firstname;
        this.rank = rank;
    }

    public UUID getOwner() {
        return owner;
    }

    public String getLastname() {
        return lastname;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getRank() {
        return rank;
    }
}
