// Stand-in for the strongSwan library's VpnType, written from the SDK's calls.
package org.strongswan.android.data;

import java.util.EnumSet;

/**
 * The kinds of IKEv2 profile the SDK creates; each names the features its authentication needs.
 */
public enum VpnType {
    IKEV2_EAP(EnumSet.of(VpnTypeFeature.USER_PASS));

    public enum VpnTypeFeature {
        USER_PASS
    }

    private final EnumSet<VpnTypeFeature> features;

    VpnType(EnumSet<VpnTypeFeature> features) {
        this.features = features;
    }

    public boolean has(VpnTypeFeature feature) {
        return features.contains(feature);
    }
}
