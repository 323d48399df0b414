package com.lorrovia.core.models;

/**
 * The settings the host app starts the SDK with. Only the secret key is required; build one with
 * {@link Builder}.
 */
public class AtomConfiguration {

    private final String secretKey;
    private final String baseUrl;
    private final String vpnInterfaceName;
    private final String vpnRemoteIdentifier;
    private final boolean analyticsEnabled;
    private final boolean persistVPNDetails;
    private final boolean vpnPauseEnabled;
    private final AtomNotification atomNotification;
    private UserType sdkUserType;

    private AtomConfiguration(Builder builder) {
        this.secretKey = builder.secretKey;
        this.baseUrl = builder.baseUrl;
        this.vpnInterfaceName = builder.vpnInterfaceName;
        this.vpnRemoteIdentifier = builder.vpnRemoteIdentifier;
        this.analyticsEnabled = builder.analyticsEnabled;
        this.persistVPNDetails = builder.persistVPNDetails;
        this.vpnPauseEnabled = builder.vpnPauseEnabled;
        this.atomNotification = builder.atomNotification;
        this.sdkUserType = builder.sdkUserType;
    }

    public String getSecretKey() {
        return secretKey;
    }

    /**
     * The API base URL that replaces the one from the API URL list, or null.
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * The name of the VPN profiles the SDK creates.
     */
    public String getVpnInterfaceName() {
        return vpnInterfaceName;
    }

    /**
     * The IKEv2 remote identity, or null for the SDK's default.
     */
    public String getVpnRemoteIdentifier() {
        return vpnRemoteIdentifier;
    }

    public boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }

    /**
     * True when the last VPN properties and connection details are kept across app restarts.
     */
    public boolean isPersistVPNDetails() {
        return persistVPNDetails;
    }

    public boolean isVPNPauseEnabled() {
        return vpnPauseEnabled;
    }

    /**
     * The status notification settings, or null for no status notification.
     */
    public AtomNotification getAtomNotification() {
        return atomNotification;
    }

    public UserType getSDKUserType() {
        return sdkUserType;
    }

    public void setSDKUserType(UserType sdkUserType) {
        this.sdkUserType = sdkUserType;
    }

    public static class Builder {

        private final String secretKey;
        private String baseUrl;
        private String vpnInterfaceName = "Atom";
        private String vpnRemoteIdentifier;
        private boolean analyticsEnabled;
        private boolean persistVPNDetails;
        private boolean vpnPauseEnabled;
        private AtomNotification atomNotification;
        private UserType sdkUserType = UserType.PREMIUM;

        public Builder(String secretKey) {
            this.secretKey = secretKey;
        }

        public Builder withBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder withVpnInterfaceName(String vpnInterfaceName) {
            this.vpnInterfaceName = vpnInterfaceName;
            return this;
        }

        public Builder withVpnRemoteIdentifier(String vpnRemoteIdentifier) {
            this.vpnRemoteIdentifier = vpnRemoteIdentifier;
            return this;
        }

        public Builder withAtomNotification(AtomNotification atomNotification) {
            this.atomNotification = atomNotification;
            return this;
        }

        public Builder withUserType(UserType sdkUserType) {
            this.sdkUserType = sdkUserType;
            return this;
        }

        public Builder enableAnalytics() {
            this.analyticsEnabled = true;
            return this;
        }

        public Builder enablePersistVPNDetails() {
            this.persistVPNDetails = true;
            return this;
        }

        public Builder enableVPNPause() {
            this.vpnPauseEnabled = true;
            return this;
        }

        public AtomConfiguration build() {
            return new AtomConfiguration(this);
        }
    }
}
