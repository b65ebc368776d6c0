/*
 * Holds a single available value, kept as a string rather than a number.
 */
package com.velneto.app.bean;

public class IntegralDto {
    private String available;

    public String getAvailable() {
        return available;
    }
}
