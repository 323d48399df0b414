package com.lorrovia.core.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A country of the inventory. {@code country} is its slug, and two countries are equal when their
 * slugs are.
 */
public class Country {

    private int id;
    private String name;
    private String country;
    private String isoCode;
    private double latitude;
    private double longitude;
    private int latency;
    private int rank;
    private boolean freemium;
    private boolean virtual;
    private boolean smartDialingSupported;
    private Protocol recommendedProtocol;
    private List<Protocol> protocols = new ArrayList<>();
    private List<DataCenter> dataCenters = new ArrayList<>();
    private List<Feature> features = new ArrayList<>();
    private List<String> supportedFeatures = new ArrayList<>();
    private List<City> cities = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The id under which cities name their country.
     */
    public int getCountryId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public void setIsoCode(String isoCode) {
        this.isoCode = isoCode;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getLatency() {
        return latency;
    }

    public void setLatency(int latency) {
        this.latency = latency;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public boolean isFreemium() {
        return freemium;
    }

    public void setFreemium(boolean freemium) {
        this.freemium = freemium;
    }

    /**
     * True when free users may connect to this country.
     */
    public boolean isFree() {
        return freemium;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    public boolean isSmartDialingSupported() {
        return smartDialingSupported;
    }

    public void setSmartDialingSupported(boolean smartDialingSupported) {
        this.smartDialingSupported = smartDialingSupported;
    }

    public Protocol getRecommendedProtocol() {
        return recommendedProtocol;
    }

    public void setRecommendedProtocol(Protocol recommendedProtocol) {
        this.recommendedProtocol = recommendedProtocol;
    }

    public List<Protocol> getProtocols() {
        return protocols;
    }

    public void setProtocols(List<Protocol> protocols) {
        this.protocols = protocols;
    }

    public List<DataCenter> getDataCenters() {
        return dataCenters;
    }

    public void setDataCenters(List<DataCenter> dataCenters) {
        this.dataCenters = dataCenters;
    }

    public List<Feature> getFeatures() {
        return features;
    }

    public void setFeatures(List<Feature> features) {
        this.features = features;
    }

    public List<String> getSupportedFeatures() {
        return supportedFeatures;
    }

    public void setSupportedFeatures(List<String> supportedFeatures) {
        this.supportedFeatures = supportedFeatures;
    }

    public List<City> getCities() {
        return cities;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Country)) return false;
        return Objects.equals(country, ((Country) o).country);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(country);
    }
}
