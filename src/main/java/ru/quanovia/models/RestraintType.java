package ru.quanovia.models;

/**
 * QUANOVIA and RESTRAIN are the two restraint kinds a HandcuffedPlayer can hold.
 */
public enum RestraintType {
    QUANOVIA,
    RESTRAIN
}
