// Stand-in for the strongSwan library's VpnProfileDataSource, written from the SDK's calls.
package org.strongswan.android.data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the IKEv2 profiles by id in SharedPreferences, so every instance and a restarted process
 * see the same profiles. Ids are given out from 1 upwards in insertion order.
 */
public class VpnProfileDataSource {

    private static final String PREFERENCES = "org.strongswan.android.profiles";
    private static final String NEXT_ID = "next_id";

    private final SharedPreferences preferences;

    public VpnProfileDataSource(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * SharedPreferences need no opening; kept for the SDK's open/close pairs.
     */
    public VpnProfileDataSource open() {
        return this;
    }

    public void close() {
    }

    public VpnProfile getVpnProfile(long id) {
        String json = preferences.getString(key(id), null);
        if (json == null) {
            return null;
        }
        try {
            return VpnProfile.fromJson(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Stores the profile under a new id, which is also set on the profile; null if it cannot be
     * written.
     */
    public synchronized VpnProfile insertProfile(VpnProfile profile) {
        long id = preferences.getLong(NEXT_ID, 1L);
        profile.id = id;
        if (!write(profile, preferences.edit().putLong(NEXT_ID, id + 1))) {
            profile.id = -1;
            return null;
        }
        return profile;
    }

    /**
     * Replaces the stored profile with the same id; false if no profile has that id.
     */
    public synchronized boolean updateVpnProfile(VpnProfile profile) {
        return preferences.contains(key(profile.id)) && write(profile, preferences.edit());
    }

    private boolean write(VpnProfile profile, SharedPreferences.Editor editor) {
        try {
            return editor.putString(key(profile.id), profile.toJson().toString()).commit();
        } catch (JSONException e) {
            return false;
        }
    }

    private static String key(long id) {
        return "profile_" + id;
    }
}
