/*
 * Stand-in for the country entry of the country-code picker library, which no registry serves:
 * a country's name, ISO code and phone code.
 */
package com.rilixtech;

public class Country {

    private final String iso;
    private final String phoneCode;
    private final String name;

    public Country(String iso, String phoneCode, String name) {
        this.iso = iso;
        this.phoneCode = phoneCode;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    @Override
    public String toString() {
        return iso.toUpperCase() + " +" + phoneCode;
    }
}
