// Stand-in for the OpenVPN library's ProfileManager, written from the SDK's calls.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import de.blinkt.openvpn.VpnProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The OpenVPN profiles of the application. The list (profile UUIDs) is kept in SharedPreferences
 * and each profile in its own file, written by saveProfile.
 */
public class ProfileManager {

    private static final String PREFERENCES = "VPNList";
    private static final String LIST = "vpnlist";
    private static final String LAST_CONNECTED = "lastConnectedProfile";

    private static ProfileManager instance;

    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            instance.load(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (profile.mName != null && profile.mName.equals(name)) {
                return profile;
            }
        }
        return null;
    }

    public synchronized void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUIDString(), profile);
    }

    public synchronized void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.getUUIDString());
        profileFile(context, profile.getUUIDString()).delete();
        saveProfileList(context);
    }

    public synchronized void saveProfileList(Context context) {
        preferences(context).edit().putStringSet(LIST, new HashSet<>(profiles.keySet())).apply();
    }

    public void saveProfile(Context context, VpnProfile profile) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(profileFile(context, profile.getUUIDString())))) {
            out.writeObject(profile);
        } catch (IOException e) {
            VpnStatus.logException(e);
        }
    }

    /**
     * The profile OpenVPNService started last, if it is still listed and carries the given name
     * (any name when null).
     */
    public static VpnProfile getLastConnectedProfile(Context context, String name) {
        String uuid = preferences(context).getString(LAST_CONNECTED, null);
        VpnProfile profile = uuid == null ? null : get(context, uuid);
        return profile != null && (name == null || name.equals(profile.mName)) ? profile : null;
    }

    static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        preferences(context).edit().putString(LAST_CONNECTED, profile.getUUIDString()).apply();
    }

    public static VpnProfile get(Context context, String uuid) {
        ProfileManager manager = getInstance(context);
        synchronized (manager) {
            return manager.profiles.get(uuid);
        }
    }

    private void load(Context context) {
        Set<String> uuids = preferences(context).getStringSet(LIST, new HashSet<>());
        for (String uuid : uuids) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(profileFile(context, uuid)))) {
                VpnProfile profile = (VpnProfile) in.readObject();
                profiles.put(profile.getUUIDString(), profile);
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                // A profile whose file is missing or unreadable is left out.
                VpnStatus.logException(e);
            }
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static File profileFile(Context context, String uuid) {
        return new File(context.getApplicationContext().getFilesDir(), uuid + ".vp");
    }
}
