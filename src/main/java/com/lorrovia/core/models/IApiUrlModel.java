package com.lorrovia.core.models;

/**
 * The API addresses the core needs: the default base URL and the token path.
 */
public interface IApiUrlModel {

    String getBaseUrl();

    String getAuthAccessToken();
}
