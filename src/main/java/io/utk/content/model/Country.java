/*
 * Value holder for country choices; compareTo lets a list of them be sorted alphabetically.
 */
package io.utk.content.model;

/**
 * A country a server can be located in: its two-letter code and its display name. Ordered by
 * name.
 */
public class Country implements Comparable<Country> {
    private final String code;
    private final String name;

    public Country(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(Country other) {
        // Case is ignored and the code plays no part, so "chad" and "Chad" compare as equal.
        return name.compareToIgnoreCase(other.name);
    }
}
