/*
 * Three document kinds, each carrying a fixed lowercase string key that key() returns.
 */
package ru.quanovia.documents.models;

public enum DocumentType {
    PASSPORT("passport"),
    RESIDENCE("residence"),
    THIRD("third");

    private final String key;

    DocumentType(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }
}
