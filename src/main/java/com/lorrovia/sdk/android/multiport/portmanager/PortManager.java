/*
 * Finds an open server port for a VPN profile by scanning port ranges, then saves the first open
 * port and the host into that profile. For UDP, and always with the four-argument constructor, a
 * background task first resolves a host name to an IP address and then starts the search on the
 * main thread. For TCP with a host given, the search starts straight from the constructor.
 * portSearching sets up the profile's last connection and a default port, turns the protocol's
 * multiport range into a queue of "start-end" strings, and scans the first one; each range that
 * fails hands on to the next until the queue runs out. Results reach the caller only through
 * PortSearchInterface.
 */
package com.lorrovia.sdk.android.multiport.portmanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lorrovia.sdk.android.AtomManager;
import com.lorrovia.sdk.android.InventoryProtocol;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.multiport.Host;
import com.lorrovia.sdk.android.multiport.HostAsyncResponse;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.Connection;
import de.blinkt.openvpn.core.ProfileManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class PortManager {

    private Context mContext;
    private ProfileManager mProfileManager;
    private String mHost;
    private VpnProfile mSelectedProfile;
    /**
     * Ports reported open are appended here, but only the first one is acted on, when the size
     * reaches 1.
     */
    private ArrayList<Integer> listOfOpenPorts;
    private PortSearchInterface mPortSearchInterface;
    private Host portScanObject;
    /**
     * This is the last entry of the profile's connection array; the default port and, on success,
     * the found port and host are written into it.
     */
    private Connection lastConnection;
    private InventoryProtocol protocol;
    /**
     * Written by GetAddressAsyncTask.doInBackground on a worker thread and read back in its
     * onPostExecute.
     */
    private String mIpAddress;
    /**
     * Holds the ranges still waiting to be scanned; one is taken each time a whole range fails.
     */
    private Queue<String> queue;
    private int noOfFailPorts = 0;
    private int noOfFailPortsWithException = 0;
    /**
     * True only when the protocol name equals "UDP", ignoring case. It chooses the resolve-first
     * path, the scan target and the default port.
     */
    boolean isUdp = false;


    /**
     * UDP resolves the acknowledgement server first; TCP starts scanning the host directly.
     */
    public PortManager(Context context, String udpAcknowledgementServer, String host, InventoryProtocol protocol,
                       VpnProfile atomVpnProfile, PortSearchInterface portSearchInterface) {
        mContext = context;
        mHost = host;
        this.protocol = protocol;
        mPortSearchInterface = portSearchInterface;
        mProfileManager = ProfileManager.getInstance(context);
        mSelectedProfile = atomVpnProfile;
        isUdp = isUdpProtocol(protocol);

        if (isUdp) {
            // The scan then targets the resolved address of the acknowledgement server, not mHost,
            // because proceedToScanPorts picks udpIpAddress when isUdp is set.
            new GetAddressAsyncTask(udpAcknowledgementServer, mHost, isUdp).execute();
        }
        else {
            // mHost fills the udpIpAddress parameter here, and proceedToScanPorts ignores that
            // parameter for TCP.
            portSearching(mHost);
        }
    }

    /**
     * No host or profile is given here; portSearching fills both in from the profile named by the
     * Atom configuration's VPN interface name.
     */
    public PortManager(Context context, String udpAcknowledgementServer, InventoryProtocol protocol, PortSearchInterface portSearchInterface) {
        this.mContext = context;
        this.protocol = protocol;
        mPortSearchInterface = portSearchInterface;
        mProfileManager = ProfileManager.getInstance(context);
        isUdp = isUdpProtocol(protocol);

        new GetAddressAsyncTask(udpAcknowledgementServer, mHost, isUdp).execute();
    }


    /**
     * Any exception during set-up, such as a null profile or a range string that will not parse,
     * is caught and reported as onScanFail. The profile must have at least one connection, because
     * the last index is length - 1.
     */
    private void portSearching(String udpIpAddress) {

        try {
            if (mSelectedProfile == null) {
                mSelectedProfile = mProfileManager.getProfileByName(AtomManager.getInstance().getAtomConfiguration().getVpnInterfaceName());
            }
            if (mHost == null) {
                mHost = mSelectedProfile.mServerName;
            }
            Connection[] mConnections = mSelectedProfile.mConnections;
            InventoryProtocol currentProtocol = protocol;
            if (currentProtocol != null) {
                // The comparison with "TCP" is case-sensitive; setUpDefaultPortAndProtocol then
                // sets this same flag again from isUdp.
                mSelectedProfile.mConnections[mConnections.length - 1].mUseUdp = !currentProtocol.getProtocol().equals("TCP");
                lastConnection = mConnections[mConnections.length - 1];
                setUpDefaultPortAndProtocol(protocol);
            }

            listOfOpenPorts = new ArrayList<>();
            portScanObject = new Host();

            // Without a protocol or a multiport range there is nothing to scan. lastConnection
            // also stays unset in the null-protocol case.
            if (protocol == null || protocol.getMultiportRange() == null) {
                mPortSearchInterface.onScanFail();
            }
            else{
                List<String> rangeStartEnd = Common.portManipulation(protocol.getMultiportRange());
                this.queue = new LinkedList<>(rangeStartEnd);
                String portRange = queue.poll();
                if (portRange != null && ! TextUtils.isEmpty(portRange)) {
                    // A range such as "1000-1010" becomes start 1000 and end 1010; a string with
                    // no "-" throws and ends in the catch below.
                    String[] ranges = portRange.split("-");
                    // Each range gets its own start time, and the timeout checks in
                    // proceedToScanPorts measure from it.
                    String portScanningStart = Common.getCurrentTime(Calendar.getInstance());
                    proceedToScanPorts(portScanningStart, udpIpAddress, Integer.parseInt(ranges[0]), Integer.parseInt(ranges[1]), isUdp);
                } else {
                    mPortSearchInterface.onScanFail();
                }
            }
        } catch (Exception ignored) {
            mPortSearchInterface.onScanFail();
        }
    }


    /**
     * The port falls back to the protocol's default when that is above 0, else 53 for UDP or 80
     * for TCP. For example, UDP with a default of 0 gives "53". Nothing is saved here.
     */
    private void setUpDefaultPortAndProtocol(InventoryProtocol protocol) {
        if (isUdp) {
            mSelectedProfile.mConnections[mSelectedProfile.mConnections.length - 1].mUseUdp = true;
            if (protocol != null && protocol.getDefaultPortNumber() > 0) {
                lastConnection.mServerPort = String.valueOf(protocol.getDefaultPortNumber());
            } else {
                lastConnection.mServerPort = "53";
            }
        } else {
            mSelectedProfile.mConnections[mSelectedProfile.mConnections.length - 1].mUseUdp = false;
            if (protocol != null && protocol.getDefaultPortNumber() > 0) {
                lastConnection.mServerPort = String.valueOf(protocol.getDefaultPortNumber());
            } else {
                lastConnection.mServerPort = "80";
            }
        }
    }

    private boolean isUdpProtocol(InventoryProtocol protocol) {
        if (protocol != null) {
            // The name is compared ignoring case, and a null protocol counts as TCP.
            return protocol.getProtocol().equalsIgnoreCase("UDP");
        }
        return false;
    }


    private void proceedToScanPorts(final String portScanningStartTime, final String udpIpAddress, final int start, final int end, final boolean isUdp) {

        // Host.scanPorts reports through these callbacks, and the next step is chosen inside them,
        // so a new range starts by recursion from onSinglePortFail.
        portScanObject.scanPorts(isUdp ? udpIpAddress : mHost, start, end, isUdp, new HostAsyncResponse() {
            @Override
            public void processFinish(boolean output) {

            }

            @Override
            public void onPortOpenFail(int portNumber) {
                // Elapsed time is checked only when a port fails, so the limit is noticed on the
                // next failure, not on a timer.
                String currentTime = Common.getCurrentTime(Calendar.getInstance());
                double timesDifference = Common.getTimesDifferenceInDouble(portScanningStartTime, currentTime);

                // give up once the scan of this range has run for 15 or more
                if ((timesDifference >= 15)) {
                    mPortSearchInterface.onScanFail();
                    portScanObject.stopExecution(true);
                }
            }

            @Override
            public void onPortOpenFail(int port, Exception e) {
                // The exception is not inspected; it gets the same elapsed-time check as a plain
                // failure.
                String currentTime = Common.getCurrentTime(Calendar.getInstance());
                double timesDifference = Common.getTimesDifferenceInDouble(portScanningStartTime, currentTime);

                if ((timesDifference >= 15)) {
                    mPortSearchInterface.onScanFail();
                    portScanObject.stopExecution(true);
                }
            }

            @Override
            public void onSinglePortFail() {
                // The next range restarts the clock, so the limit of 15 applies to each range
                // separately. An empty or null queue ends the search with onScanFail.
                if (queue != null && !queue.isEmpty()) {
                    String rangeStartEnd = queue.poll();
                    String[] ranges = rangeStartEnd.split("-");
                    String portScanningStart = Common.getCurrentTime(Calendar.getInstance());
                    proceedToScanPorts(portScanningStart, udpIpAddress,  Integer.parseInt(ranges[0]), Integer.parseInt(ranges[1]),isUdp);
                }
                else {
                    mPortSearchInterface.onScanFail();
                }
            }

            @Override
            public void onPortOpenSuccess(int portNumber) {
                listOfOpenPorts.add(portNumber);
                // Only the first open port acts. It stops the scan, writes the port and host to
                // both the connection and the profile, and saves the profile before the listener
                // hears of success.
                if (listOfOpenPorts.size() == 1) {
                    portScanObject.stopExecution(false);
                    lastConnection.mServerPort = listOfOpenPorts.get(0).toString();
                    lastConnection.mServerName = mHost;
                    mSelectedProfile.mServerPort = listOfOpenPorts.get(0).toString();
                    mSelectedProfile.mServerName = mHost;
                    mProfileManager.saveProfile(mContext, mSelectedProfile);
                    mPortSearchInterface.onScanSuccess(portNumber);
                }
            }
        });
    }


    /**
     * As an inner class it writes the outer mIpAddress and calls portSearching, and its own mHost
     * field hides the outer one.
     */
    @SuppressLint("StaticFieldLeak")
    private class GetAddressAsyncTask extends AsyncTask<String, String, String> {

        String mHost;
        String udpAcknowledgementServer;
        boolean isUdp;

        GetAddressAsyncTask(String MACHINE_URL_FOR_UDP, String mHost, boolean isUdp) {
            this.udpAcknowledgementServer = MACHINE_URL_FOR_UDP;
            this.mHost = mHost;
            this.isUdp = isUdp;
        }

        @Override
        protected String doInBackground(String... param) {
            InetAddress address;
            try {
                // A lookup failure of any kind, such as an unknown host, is swallowed and gives
                // null.
                address = isUdp ? InetAddress.getByName(udpAcknowledgementServer) : InetAddress.getByName(mHost);
                String hostAddress = address.getHostAddress();
                mIpAddress = hostAddress;
                return mIpAddress;
            } catch (Exception ignored) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(String ipAddress) {
            super.onPostExecute(ipAddress);

            try{
                // onPostExecute runs on the main thread. A null or empty address reports failure;
                // otherwise mIpAddress holds the same value as ipAddress.
                if (!TextUtils.isEmpty(ipAddress)) {
                    portSearching(mIpAddress);
                } else {
                    mPortSearchInterface.onScanFail();
                }
            }catch(Exception ignored)
            {

            }
        }
    }
}
