/*
 * Holds two strings, set once by the constructor and read back through the getters.
 */
package com.teltezo.recovery.database;

public class StringPair {
    String first, second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getSecond() {
        return second;
    }

    public String getFirst() {
        return first;
    }
}
