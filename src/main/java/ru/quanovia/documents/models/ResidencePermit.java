/*
 * Holds one residence permit's values: each field is assigned once by the constructor and read
 * back through the getters, with the owner UUID stored alongside.
 */
package ru.quanovia.documents.models;

import java.util.UUID;

/**
 * Immutable residence permit tied to its owner's UUID: the holder's name, the plot size and its
 * block coordinates.
 */
public class ResidencePermit {
    private final UUID owner;
    private final String lastname;
    private final String firstname;
    private final int size;
    private final int x;
    private final int y;
    private final int z;

    /**
     * No value is checked here: size may be zero or negative, and x, y and z are kept as signed
     * whole-block coordinates, for example -10, 64, 20.
     */
    public ResidencePermit(UUID owner, String lastname, String firstname, int size, int x, int y, int z) {
        this.owner = owner;
        this.lastname = lastname;
        this.firstname = firstname;
        this.size = size;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public String getLastname() {
        return lastname;
    }

    public String getFirstname() {
        return firstname;
    }

    public int getSize() {
        return size;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }
}
