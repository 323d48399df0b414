package com.lorrovia.core.models;

/**
 * The tier of the SDK's user: free (FREEMIUM) or paying (PREMIUM).
 */
public enum UserType {
    FREEMIUM,
    PREMIUM
}
