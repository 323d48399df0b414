// Stand-in for the strongSwan library's VpnProfile, written from the SDK's calls.
package org.strongswan.android.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * An IKEv2 profile as the SDK fills it; VpnProfileDataSource stores it by id.
 */
public class VpnProfile {

    long id = -1;
    private UUID uuid;
    private String name;
    private String gateway;
    private String username;
    private String password;
    private String remoteId;
    private String certificateAlias;
    private Integer mtu;
    private Integer port;
    private Integer splitTunneling;
    private String excludedSubnets;
    private VpnType vpnType;

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public void setCertificateAlias(String certificateAlias) {
        this.certificateAlias = certificateAlias;
    }

    public void setMTU(Integer mtu) {
        this.mtu = mtu;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setSplitTunneling(Integer splitTunneling) {
        this.splitTunneling = splitTunneling;
    }

    public void setExcludedSubnets(String excludedSubnets) {
        this.excludedSubnets = excludedSubnets;
    }

    public VpnType getVpnType() {
        return vpnType;
    }

    public void setVpnType(VpnType vpnType) {
        this.vpnType = vpnType;
    }

    JSONObject toJson() throws JSONException {
        // A null value leaves its key out, so fromJson reads it back as null.
        return new JSONObject()
                .put("id", id)
                .put("uuid", uuid == null ? null : uuid.toString())
                .put("name", name)
                .put("gateway", gateway)
                .put("username", username)
                .put("password", password)
                .put("remoteId", remoteId)
                .put("certificateAlias", certificateAlias)
                .put("mtu", mtu)
                .put("port", port)
                .put("splitTunneling", splitTunneling)
                .put("excludedSubnets", excludedSubnets)
                .put("vpnType", vpnType == null ? null : vpnType.name());
    }

    static VpnProfile fromJson(JSONObject json) {
        VpnProfile profile = new VpnProfile();
        profile.id = json.optLong("id", -1);
        String uuid = string(json, "uuid");
        profile.uuid = uuid == null ? null : UUID.fromString(uuid);
        profile.name = string(json, "name");
        profile.gateway = string(json, "gateway");
        profile.username = string(json, "username");
        profile.password = string(json, "password");
        profile.remoteId = string(json, "remoteId");
        profile.certificateAlias = string(json, "certificateAlias");
        profile.mtu = integer(json, "mtu");
        profile.port = integer(json, "port");
        profile.splitTunneling = integer(json, "splitTunneling");
        profile.excludedSubnets = string(json, "excludedSubnets");
        String vpnType = string(json, "vpnType");
        profile.vpnType = vpnType == null ? null : VpnType.valueOf(vpnType);
        return profile;
    }

    private static String string(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    private static Integer integer(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optInt(key);
    }
}
