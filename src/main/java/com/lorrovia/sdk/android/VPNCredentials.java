package com.lorrovia.sdk.android;

import com.lorrovia.core.exceptions.AtomValidationException;
import com.lorrovia.core.models.UserType;
import com.lorrovia.sdk.android.common.Preconditions;

/**
 * The VPN user's name and password, set by the host app or generated from a UUID.
 */
public class VPNCredentials {

    private final String username;
    private final String password;

    public VPNCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The password encrypted with the SDK's key, as the backend expects it in requests. If it
     * cannot be encrypted it is returned as it is, as AtomManager.encrypt does.
     */
    public String getENCP(UserType userType) {
        try {
            return CryptoHelper.encrypt(password, Xyz.getDC());
        } catch (Exception e) {
            return password;
        }
    }

    /**
     * @throws AtomValidationException 5006 when the username or the password is null or empty
     */
    public void validate() throws AtomValidationException {
        Preconditions.Conditions.checkNotEmpty(username, "username", Errors._5006);
        Preconditions.Conditions.checkNotEmpty(password, "password", Errors._5006);
    }
}
