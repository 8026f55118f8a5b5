/*
 * Holds one player's passport values: the constructor assigns every field once and the getters
 * return them unchanged, with no way to alter them later.
 */
package ru.quanovia.documents.models;

import java.util.UUID;

/**
 * Immutable passport data tied to its owner's UUID.
 */
public class Passport {
    private final UUID owner;
    private final String nickname;
    private final String lastname;
    private final String firstname;
    private final int age;
    private final String race;
    private final int height;
    private final int weight;

    /**
     * Stores the arguments exactly as given, with no null, blank or range check, so a null name or
     * an age, height or weight of zero or below is kept as is and must be rejected before this
     * call.
     */
    public Passport(UUID owner, String nickname, String lastname, String firstname, int age, String race, int height, int weight) {
        this.owner = owner;
        this.nickname = nickname;
        this.lastname = lastname;
        this.firstname = firstname;
        this.age = age;
        this.race = race;
        this.height = height;
        this.weight = weight;
    }

    public String getNickname() {
        return nickname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getFirstname() {
        return firstname;
    }

    public int getAge() {
        return age;
    }

    public String getRace() {
        return race;
    }

    public int getHeight() {
        return height;
    }

    public int getWeight() {
        return weight;
    }
}
