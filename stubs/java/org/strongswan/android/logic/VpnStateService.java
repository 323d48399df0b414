// Stand-in for the strongSwan library's VpnStateService, written from the SDK's calls.
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lorrovia.sdk.android.AtomManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the IKEv2 connection state that CharonVpnService moves, and tells the listeners
 * registered on the bound service of each change.
 */
public class VpnStateService extends Service {

    /**
     * Action of the notification's disconnect button, handled by CharonVpnService.
     */
    public static final String DISCONNECT = "org.strongswan.android.logic.VpnStateService.DISCONNECT";

    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    public enum ErrorState {
        NO_ERROR,
        AUTH_FAILED,
        PEER_AUTH_FAILED,
        LOOKUP_FAILED,
        UNREACHABLE,
        GENERIC_ERROR
    }

    public interface VpnStateListener {
        void stateChanged(State state);
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    private static State sState = State.DISABLED;
    private static ErrorState sErrorState = ErrorState.NO_ERROR;
    private static VpnStateService sService;

    private final IBinder mBinder = new LocalBinder();
    private final List<VpnStateListener> mListeners = new CopyOnWriteArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        sService = this;
    }

    @Override
    public void onDestroy() {
        if (sService == this) {
            sService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started only so that it exists; the connection itself is started on CharonVpnService.
        return START_NOT_STICKY;
    }

    public static State getCurrentVPNState() {
        return sState;
    }

    public State getState() {
        return sState;
    }

    public ErrorState getErrorState() {
        return sErrorState;
    }

    public void registerListener(VpnStateListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public boolean isListenerAddedForAtomManager() {
        for (VpnStateListener listener : mListeners) {
            if (listener instanceof AtomManager) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ends the connection or the attempt under way: DISCONNECTING, then DISABLED.
     */
    public void disconnect() {
        CharonVpnService.stopConnection();
        stopService(new Intent(this, CharonVpnService.class));
    }

    /**
     * Called by CharonVpnService; the listeners are told only when the state or error changes.
     */
    static void setState(State state, ErrorState errorState) {
        if (state == sState && errorState == sErrorState) {
            return;
        }
        sState = state;
        sErrorState = errorState;
        VpnStateService service = sService;
        if (service != null) {
            for (VpnStateListener listener : service.mListeners) {
                listener.stateChanged(state);
            }
        }
    }
}
