// Stand-in for the OpenVPN library's VpnStatus, written from the SDK's calls.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The OpenVPN state of the process, and the listeners told of each state update.
 */
public class VpnStatus {

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    private static final String TAG = "VpnStatus";

    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static String lastState = "NOPROCESS";
    private static String lastStateMessage = "";
    private static int lastStateResId;
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    /**
     * A new listener is told the current state at once.
     */
    public static synchronized void addStateListener(StateListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
            listener.updateState(lastState, lastStateMessage, lastStateResId, lastLevel);
        }
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void removeStateListeners() {
        stateListeners.clear();
    }

    public static synchronized void updateStateString(String state, String msg, int resid, ConnectionStatus level) {
        lastState = state;
        lastStateMessage = msg == null ? "" : msg;
        lastStateResId = resid;
        lastLevel = level;
        for (StateListener listener : stateListeners) {
            listener.updateState(lastState, lastStateMessage, lastStateResId, lastLevel);
        }
    }

    public static synchronized void setConnectedVPN(String uuid) {
        for (StateListener listener : stateListeners) {
            listener.setConnectedVPN(uuid);
        }
    }

    /**
     * True while an OpenVPN process runs: connecting or connected.
     */
    public static boolean isVPNActive() {
        return lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED && lastLevel != ConnectionStatus.LEVEL_AUTH_FAILED;
    }

    /**
     * The last state as a log line: its localized name, then ": " and the state's message if it
     * has one, for example "Connected: SUCCESS,10.0.0.2,vpn.host". A state without a localized
     * name gives its message, or else its own name. The name is the update's resource id or,
     * without one, the string resource "state_" + the state in lower case.
     */
    public static synchronized String getLastCleanLogMessage(Context context) {
        int resId = lastStateResId;
        if (resId == 0) {
            resId = context.getResources().getIdentifier("state_" + lastState.toLowerCase(Locale.ROOT), "string", context.getPackageName());
        }
        if (resId == 0) {
            return TextUtils.isEmpty(lastStateMessage) ? lastState : lastStateMessage;
        }
        String localized = context.getString(resId);
        return TextUtils.isEmpty(lastStateMessage) ? localized : localized + ": " + lastStateMessage;
    }

    public static void logException(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
