package com.lorrovia.core.models;

/**
 * The preferences for a recommended location: a country, a city and a protocol name, each optional.
 * With checkForCountryOnly set, only a country is recommended.
 */
public class FilterLocation {

    private final Country country;
    private final City city;
    private final String protocol;
    private boolean checkForCountryOnly;

    public FilterLocation(Country country, City city, String protocol) {
        this.country = country;
        this.city = city;
        this.protocol = protocol;
    }

    public Country getCountry() {
        return country;
    }

    public City getCity() {
        return city;
    }

    public String getProtocol() {
        return protocol;
    }

    public boolean getCheckForCountryOnly() {
        return checkForCountryOnly;
    }

    public void setCheckForCountryOnly(boolean checkForCountryOnly) {
        this.checkForCountryOnly = checkForCountryOnly;
    }
}
