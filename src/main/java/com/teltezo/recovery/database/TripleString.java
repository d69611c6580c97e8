/*
 * Holds two or three strings set by a constructor and read back through the getters.
 */
package com.teltezo.recovery.database;

public class TripleString {
    String first, second, third;

    /**
     * With this constructor the third string stays null, so getThird returns null.
     */
    public TripleString(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public TripleString(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public String getFirst() {
        return first;
    }

    public String getThird() {
        return third;
    }

    public String getSecond() {
        return second;
    }
}
