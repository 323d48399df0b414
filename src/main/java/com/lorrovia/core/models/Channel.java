package com.lorrovia.core.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A streaming channel of the inventory. Two channels are equal when their ids are.
 */
public class Channel {

    private int id;
    private String name;
    private String slug;
    private String code;
    private String country;
    private String url;
    private String iconUrl;
    private int order;
    private String packageNameAndroid;
    private String packageNameAndroidTv;
    private String packageNameAmazonFireStick;
    private boolean freemium;
    private Protocol recommendedProtocol;
    private List<Protocol> protocols = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getPackageNameAndroid() {
        return packageNameAndroid;
    }

    public void setPackageNameAndroid(String packageNameAndroid) {
        this.packageNameAndroid = packageNameAndroid;
    }

    public String getPackageNameAndroidTv() {
        return packageNameAndroidTv;
    }

    public void setPackageNameAndroidTv(String packageNameAndroidTv) {
        this.packageNameAndroidTv = packageNameAndroidTv;
    }

    public String getPackageNameAmazonFireStick() {
        return packageNameAmazonFireStick;
    }

    public void setPackageNameAmazonFireStick(String packageNameAmazonFireStick) {
        this.packageNameAmazonFireStick = packageNameAmazonFireStick;
    }

    public boolean isFreemium() {
        return freemium;
    }

    public void setFreemium(boolean freemium) {
        this.freemium = freemium;
    }

    /**
     * True when free users may connect to this channel.
     */
    public boolean isFree() {
        return freemium;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Channel)) return false;
        return id == ((Channel) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
