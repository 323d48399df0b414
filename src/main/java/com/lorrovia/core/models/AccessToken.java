package com.lorrovia.core.models;

import com.google.gson.annotations.SerializedName;

/**
 * The token the backend issues for the secret key, with the reseller it belongs to.
 */
public class AccessToken {

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("refresh_token")
    private String refreshToken;

    @SerializedName("reseller_id")
    private String resellerId;

    @SerializedName("reseller_uid")
    private String resellerUid;

    /**
     * Lifetime in seconds.
     */
    @SerializedName("expires_in")
    private long expiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getResellerId() {
        return resellerId;
    }

    public String getResellerUid() {
        return resellerUid;
    }

    public void setResellerUid(String resellerUid) {
        this.resellerUid = resellerUid;
    }

    public long getExpiresIn() {
        return expiresIn;
    }
}
