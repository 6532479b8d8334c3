/* Stand-in for an IronSource error. */
package com.ironsource.c.c;

public class b {
    private final String message;

    public b(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
