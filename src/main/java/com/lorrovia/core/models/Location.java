package com.lorrovia.core.models;

/**
 * A place in the inventory: a country, optionally a city, and for a connected location the
 * client's IP address and the server dialed.
 */
public class Location {

    private String ip;
    private Country country;
    private City city;
    private Server server;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public City getCity() {
        return city;
    }

    public void setCity(City city) {
        this.city = city;
    }

    public Server getServer() {
        return server;
    }

    public void setServer(Server server) {
        this.server = server;
    }
}
