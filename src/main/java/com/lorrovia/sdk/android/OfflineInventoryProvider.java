package com.lorrovia.sdk.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import br.com.zbra.androidlinq.Linq;
import br.com.zbra.androidlinq.Stream;
import br.com.zbra.androidlinq.delegate.Predicate;

import com.lorrovia.core.models.Channel;
import com.lorrovia.core.models.DataCenter;
import com.lorrovia.core.models.Feature;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.core.models.SmartConnectTag;
import com.lorrovia.core.models.UserType;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.model.speedtest.Server;
import com.google.gson.Gson;

import de.blinkt.openvpn.core.Connection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

class OfflineInventoryProvider {

    /**
     * Written into the speed-test method of each Server built in this class:
     * buildCommonServerParams, the smart-connect builder and buildServerForIP all set it. Every
     * server queued from the offline inventory carries this marker, whether it dials by host name
     * or by resolved IP.
     */
    static final String LOCAL_SPEED_TEST_METHOD = "LFO";
    static final String FAIL_OVER_SPEED_TEST_METHOD = "FO";

    static final String DEDICATED_IP = "DedicatedIP";

    //to keep track of offline servers built and added to the queue
    int size = 0;

    /**
     * Shared sink and source. populateInventoryFromLocal writes the parsed lists into this
     * manager's package fields, and the server builders and the protocol-switch code read them
     * back. Those fields keep whatever they held before until a local file has been processed.
     */
    private AtomManager atomManager;
    /**
     * Last parsed inventory response. setLocalFileData, getLocalData and
     * populateInventoryFromLocal replace it. The isIKevDNSExist* checks and the default account,
     * country and policy getters read it, and they return false or null while it is still null.
     */
    private InventoryResponse localFileData;
    /**
     * Whole remote-config response as parsed. The field below holds only the inner config object,
     * which setRemoteConfigData extracts from the body.
     */
    private RemoteConfigResponse remoteConfigData;
    /**
     * Read through getRemoteConfig, which creates an empty RemoteConfig on first use, so
     * buildServerWithIp gets an object even when no remote config file was ever loaded.
     */
    private RemoteConfig remoteConfig;
    //DedicatedIP allow dialing with IP (Default true)
    protected boolean isAllowedToDialWithIP = true;

    /**
     * Only stores the manager; no file is read here. processLocalFile, or setLocalFileData
     * followed by populateInventoryFromLocal, has to run before any lookup or server building
     * finds data.
     */
    OfflineInventoryProvider(final AtomManager atomManager) {
        this.atomManager = atomManager;
    }

    /*LOCAL FILE FUNCTIONALITIES*/

    /**
     * @return true if file is in assets exist otherwise false
     */
    @VisibleForTesting
    private boolean isLocalFileExist(final Context mContext, final String fileName) {
        // Existence is tested by opening the file and closing it again, and an IOException from
        // the open is the only path to false. Under JUnit the Android asset manager is not
        // touched; the name is looked up as a classpath resource instead.
        InputStream is = null;
        AssetManager mAssetManager = null;
        // getAssets is skipped in unit tests, so mAssetManager is non-null only on a device, which
        // matches the branch taken inside the try below.
        if (!Common.isJUnitTest()) {
            mAssetManager = mContext.getAssets();
        }
        try {
            if (!Common.isJUnitTest()) {
                is = mAssetManager.open(fileName);
            } else {
                is = this.getClass().getClassLoader().getResourceAsStream(fileName);
            }
        } catch (IOException e) {
            return false;
        } finally {
            // The probe stream is closed on both the success and the failure path. An error while
            // closing is ignored and does not change the result already decided.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
        return true;
    }

    /**
     * Copies an asset into the app's files directory under the same name, replacing any existing
     * file, so processLocalFile can read it back from internal storage. Read and write errors are
     * swallowed and the File is still returned. processLocalFile ignores the return value and
     * re-validates what it reads from the target path.
     */
    @VisibleForTesting(otherwise = 3)
    private File copyFile(final Context mContext, final String fileName) {
        AssetManager assetManager = null;
        if (!Common.isJUnitTest()) {
            assetManager = mContext.getAssets();
        }

        InputStream in = null;
        OutputStream out = null;
        File outFile = null;
        try {
            if (!Common.isJUnitTest()) {
                if (assetManager != null) {
                    in = assetManager.open(fileName);
                    outFile = new File(mContext.getFilesDir(), fileName);
                    out = new FileOutputStream(outFile);
                }
            } else {
                in = this.getClass().getClassLoader().getResourceAsStream(fileName);
                outFile = new File(mContext.getFilesDir(), fileName);
                out = new FileOutputStream(outFile);
            }

            // Copies in 1024-byte chunks and writes only the bytes actually read. A 2500-byte
            // asset is written as 1024, 1024 and then 452 bytes, and the next read returning -1
            // ends the loop.
            byte[] buffer = new byte[1024];
            int read;
            // A null input, such as a classpath resource absent in a unit test, leaves the target
            // file created but empty, because the output stream was already opened.
            if (in != null) {
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (IOException e) {
            //do nothing
        } finally {
            // Both streams are closed independently, so a failure while closing the input still
            // lets the output be closed. Close errors are ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    //do nothing
                }
            }
        }
        // Null only when the device branch had no asset manager. Otherwise this is the File for
        // the target path, whether or not the copy finished.
        return outFile;
    }

    /**
     * @return true if file is in assets is valid otherwise false
     */
    @VisibleForTesting
    private boolean isValidLocalFile(final Context mContext, final String fileName) {
        // Validates the bundled asset rather than the files-directory copy. The asset is read
        // fully into a string and checked by isJsonDeSerialized under the same file name, so the
        // same per-file rules apply. A missing asset or any other exception yields false. No JUnit
        // branch exists here; the asset manager from the context's resources is used in every
        // case.
        AssetManager mAssetManager = mContext.getResources().getAssets();
        try {
            try (InputStream is = mAssetManager.open(fileName)) {
                return isJsonDeSerialized(Common.convertStreamToString(is), fileName);
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /*COMMON FUNCTIONALITIES*/

    /**
     * method to fill DataCenter Data from InventoryDataCenter
     *
     * @param inventoryDataCenter InventoryDataCenter
     * @return DataCenter object
     */
    private DataCenter fillDataCenterData(InventoryDataCenter inventoryDataCenter) {
        // Copies six fields, including reachability and response time, into a new DataCenter.
        // mapDataCentersToCountries and mapDataCentersToCities use it, so their results carry the
        // measured values, while getDataCentersFromLocal's copies leave those two fields at their
        // defaults.
        DataCenter tempDataCenter = new DataCenter();
        tempDataCenter.setId(inventoryDataCenter.getId());
        tempDataCenter.setName(inventoryDataCenter.getName());
        tempDataCenter.setHostName(inventoryDataCenter.getHostName());
        tempDataCenter.setPingIpAddress(inventoryDataCenter.getPingIpAddress());
        tempDataCenter.setReachable(inventoryDataCenter.getReachable());
        tempDataCenter.setResponseTime(inventoryDataCenter.getResponseTime());
        return tempDataCenter;
    }

    /**
     * A null input returns null, and so does any exception while copying. The protocol code is
     * copied only when present. The integer multiport flag becomes true only for the value 1; any
     * other value leaves the Protocol's own default.
     */
    @VisibleForTesting(otherwise = 3)
    private Protocol getProtocolFromInventoryProtocol(InventoryProtocol localProtocol) {
        if (localProtocol == null) {
            return null;
        }
        try {
            Protocol protocol = new Protocol();

            if (localProtocol.getProtocol() != null) {
                protocol.setProtocol(localProtocol.getProtocol());
            }

            protocol.setName(localProtocol.getName());
            protocol.setMultiportRange(localProtocol.getMultiportRange());

            if (localProtocol.isMultiPort() == 1) {
                protocol.setMultiport(true);
            }
            protocol.setDefaultPortNumber(localProtocol.getDefaultPortNumber());
            return protocol;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * For each country in the loaded inventory, takes the first protocol mapping whose code equals
     * the protocol's code and searches its DNS list for a name equal to dns, ignoring case. Only
     * that first matching mapping per country is inspected. A missing local file, a null mapping
     * list or a null name met during the scan throws, and the catch turns that into false.
     */
    private boolean isIKevDNSExistInCountry(String dns, Protocol protocol) {
        try {
            if (getLocalFileData().getBody().getCountries() != null) {
                for (int i = 0; i < getLocalFileData().getBody().getCountries().size(); i++) {
                    InventoryProtocolMap protocolMap = Linq.stream(getLocalFileData().getBody()
                                    .getCountries()
                                    .get(i)
                                    .getProtocolMapping())
                            .where(inventoryProtocolMap -> inventoryProtocolMap
                                    .getProtocol()
                                    .equals(protocol.getProtocol()))
                            .firstOrNull();
                    if (protocolMap != null) {
                        InventoryDns inventoryDns =
                                Linq.stream(protocolMap.getDns())
                                        .where(dnsItem -> (dnsItem.getName().equalsIgnoreCase(dns)))
                                        .firstOrNull();
                        if (inventoryDns != null) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            return false;
        }
        return false;

    }

    /**
     * Same scan as the country check, run over the loaded inventory's cities. A match in any city
     * returns true at once.
     */
    private boolean isIKevDNSExistInCity(String dns, Protocol protocol) {
        try {
            if (getLocalFileData().getBody().getCities() != null) {
                for (int i = 0; i < getLocalFileData().getBody().getCities().size(); i++) {
                    InventoryProtocolMap protocolMap = Linq.stream(getLocalFileData().getBody()
                                    .getCities()
                                    .get(i)
                                    .getProtocolMapping())
                            .where(inventoryProtocolMap -> inventoryProtocolMap
                                    .getProtocol()
                                    .equals(protocol.getProtocol()))
                            .firstOrNull();
                    if (protocolMap != null) {
                        InventoryDns inventoryDns =
                                Linq.stream(protocolMap.getDns())
                                        .where(dnsItem -> (dnsItem.getName().equalsIgnoreCase(dns)))
                                        .firstOrNull();
                        if (inventoryDns != null) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            return false;
        }
        return false;
    }

    /**
     * Same scan as the country check, run over the loaded inventory's channels. A match in any
     * channel returns true at once.
     */
    private boolean isIKevDNSExistInChannel(String dns, Protocol protocol) {
        try {
            if (getLocalFileData().getBody().getChannels() != null) {
                for (int i = 0; i < getLocalFileData().getBody().getChannels().size(); i++) {
                    InventoryProtocolMap protocolMap = Linq.stream(getLocalFileData().getBody()
                                    .getChannels()
                                    .get(i)
                                    .getProtocolMapping())
                            .where(inventoryProtocolMap -> inventoryProtocolMap
                                    .getProtocol()
                                    .equals(protocol.getProtocol()))
                            .firstOrNull();
                    if (protocolMap != null) {
                        InventoryDns inventoryDns =
                                Linq.stream(protocolMap.getDns())
                                        .where(dnsItem -> (dnsItem.getName().equalsIgnoreCase(dns)))
                                        .firstOrNull();
                        if (inventoryDns != null) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            return false;
        }
        return false;
    }


    /**
     * Picks one DNS entry from a list that prepareDNSListAndReturnLFOServer has already narrowed
     * by user type and IP translation, and turns it into a Server. The pick is the first survivor
     * of the filters, so the list order decides which host is dialed. IKEV takes the first entry
     * directly. TCP and UDP go through the tag filters below. Any other protocol code falls
     * through and returns null.
     */
    private Server buildLFOServer(List<InventoryDns> filtered_Nat_NonNat_DNSs,
                                  List<InventoryOvpnConfiguration> ovpnConfigurationList,
                                  Protocol protocol, VPNProperties vpnProperties,
                                  boolean isChannel
    ) {
        try {
            if (filtered_Nat_NonNat_DNSs.isEmpty()) {
                return null;
            }

            Server server = new Server();
            Connection mVPNConnection = new Connection();
            mVPNConnection.mUseUdp = false;
            // IKEV servers get only host, protocol, speed-test method, IP translation and port
            // from buildCommonServerParams. They get no OpenVPN configuration, tag markers,
            // multiport flag or acknowledgement server.
            if ("IKEV".equals(protocol.getProtocol())) {
                buildCommonServerParams(protocol, filtered_Nat_NonNat_DNSs.get(0), server);
                return server;
            } else if ("TCP".equals(protocol.getProtocol()) || "UDP".equals(protocol.getProtocol())) {
                List<InventoryDns> filteredDns;
                // A quantum-resistant request keeps only TAG_QR entries and returns null when
                // there are none, so at this point a QR request does not fall back to an ordinary
                // server. Without the request, QR-tagged entries are removed instead.
                if (vpnProperties.dialWithQuantumResistantServer()) {
                    filteredDns =
                            Linq.stream(filtered_Nat_NonNat_DNSs)
                                    .where(item -> item.getTags().contains("TAG_QR"))
                                    .toList();
                    if (filteredDns.isEmpty()) {
                        return null;
                    }
                } else {
                    filteredDns = Linq.stream(filtered_Nat_NonNat_DNSs)
                            .where(item -> !item.getTags().contains("TAG_QR"))
                            .toList();
                }

                // Only the non-QR path can reach this with an empty list, which happens when every
                // entry is QR-tagged. The whole input is then used instead of giving up.
                if (filteredDns.isEmpty()) {
                    filteredDns = filtered_Nat_NonNat_DNSs;
                }

                List<InventoryDns> filteredOvpnDns;
                if (AtomManager.getInstance() != null
                        && AtomManager.getInstance().isObfuscatedServerRequired()) {
                    filteredOvpnDns =
                            Linq.stream(filteredDns)
                                    .where(item -> item.getTags().contains("TAG_OVPN_OBF"))
                                    .toList();
                    if (filteredOvpnDns.isEmpty()) {
                        filteredOvpnDns =
                                Linq.stream(filtered_Nat_NonNat_DNSs)
                                        .where(item -> item.getTags().contains("TAG_OVPN_OBF"))
                                        .toList();
                    }
                } else {
                    filteredOvpnDns =
                            Linq.stream(filteredDns)
                                    .where(item -> !item.getTags().contains("TAG_OVPN_OBF"))
                                    .toList();

                    if (filteredOvpnDns.isEmpty()) {
                        filteredOvpnDns =
                                Linq.stream(filtered_Nat_NonNat_DNSs)
                                        .where(item -> !item.getTags().contains("TAG_OVPN_OBF"))
                                        .toList();
                    }
                }

                InventoryDns lowestPingDNS =
                        (filteredOvpnDns.isEmpty())
                                ? ((vpnProperties.dialWithQuantumResistantServer()
                                && !filteredDns.isEmpty())
                                ? (filteredDns.get(0))
                                : (filtered_Nat_NonNat_DNSs.get(0)))
                                : (filteredOvpnDns.get(0));

                buildCommonServerParams(protocol, lowestPingDNS, server);

                if (lowestPingDNS.getTags().contains("TAG_QR")) {
                    server.setQrServer(1);
                }

                if (lowestPingDNS.getTags().contains("TAG_OVPN_OBF")) {
                    server.setOvpnObf(1);
                }

                if ("UDP".equals(server.getProtocol())) {
                    mVPNConnection.mUseUdp = true;
                }

                // The OpenVPN text is looked up by the chosen entry's configuration version and
                // the protocol code. A miss yields an empty string and the server is still
                // returned. The smart-connect builder, by contrast, returns null when it finds no
                // configuration.
                String configuration =
                        getOvpnConfigurationFromLocal(
                                ovpnConfigurationList,
                                lowestPingDNS.getConfigurationVersion(),
                                protocol);

                server.setConfiguration(configuration);
                // Multiport and configuration version come from the DNS entry rather than from the
                // protocol, so two entries of the same protocol can produce servers that differ
                // here.
                server.setMultiPort(lowestPingDNS.isMultiPort());
                server.setConfigurationVersion(lowestPingDNS.getConfigurationVersion());
                // Channel servers take the acknowledgement host from the first entry of the global
                // acknowledgement list, and get none when that list is empty or null. Country and
                // city servers use the value stored on the chosen DNS entry.
                if (isChannel) {
                    if (atomManager.mAcknowledgementServerInventoryList != null
                            && !atomManager.mAcknowledgementServerInventoryList.isEmpty()) {
                        server.setAcknowledgementServer(
                                atomManager.mAcknowledgementServerInventoryList.get(0).getDns());
                    }
                } else {
                    server.setAcknowledgementServer(lowestPingDNS.getAcknowledgementServer());
                }
                return server;
            }
        } catch (Exception ex) {
            // Any exception during selection, such as an entry whose tag list is null, is printed
            // and turned into a null result for this location and protocol.
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Narrows a location's DNS list before buildLFOServer picks a host. Free-tier users, read from
     * the AtomManager singleton's configuration, get the TAG_FREEMIUM entries, or the TAG_HYBRID
     * entries when there are none, and null when neither exists. Other users get the untagged
     * classic entries when any exist. The survivors are then matched against the preferred IP
     * translation. Exceptions are not caught here and reach the caller.
     */
    private Server prepareDNSListAndReturnLFOServer(List<InventoryDns> filtered_Nat_NonNat_List,
                                                    List<InventoryOvpnConfiguration> ovpnConfigurationList,
                                                    Protocol protocol,
                                                    VPNProperties vpnProperties,
                                                    boolean isChannel
    ) {

        // Example with [X tagged TAG_FREEMIUM, Y tagged TAG_HYBRID, Z untagged]: a free-tier user
        // gets [X], or [Y] if X is absent. Any other user gets [Z], or [X, Y] when Z is absent.
        List<InventoryDns> freemiumDNSs = new ArrayList<>();
        if (AtomManager.getInstance() != null
                && AtomManager.getInstance().getAtomConfiguration().getSDKUserType()
                == UserType.FREEMIUM) {

            //check for freemium region
            freemiumDNSs =
                    Linq.stream(filtered_Nat_NonNat_List)
                            .where(item -> item.getTags().contains("TAG_FREEMIUM"))
                            .toList();

            // Hybrid entries are offered to free-tier users only when the location has no
            // dedicated free-tier entry.
            if (freemiumDNSs.isEmpty()) {
                freemiumDNSs =
                        Linq.stream(filtered_Nat_NonNat_List)
                                .where(item -> item.getTags().contains("TAG_HYBRID"))
                                .toList();
            }

            if (freemiumDNSs.isEmpty()) {
                return null; // country doesn't support freemium DNS
            }

        } else {
            //check for classic regions
            List<InventoryDns> classicDNSs =
                    Linq.stream(filtered_Nat_NonNat_List)
                            .where(
                                    item ->
                                            !item.getTags().contains("TAG_FREEMIUM")
                                                    && !item.getTags().contains("TAG_HYBRID"))
                            .toList();

            // When every entry is free-tier or hybrid, the list is kept whole, so other users can
            // still reach that location through those entries.
            if (!classicDNSs.isEmpty()) {
                //region supported in classic as well
                filtered_Nat_NonNat_List.clear(); //removing freemium region DNSs
                filtered_Nat_NonNat_List.addAll(classicDNSs);
            }
        }

        // Reassigns only the local parameter. From here on, the free-tier survivors take the place
        // of the input list.
        if (!freemiumDNSs.isEmpty()) {
            filtered_Nat_NonNat_List = freemiumDNSs;
        }

        //filter based on user's LFO preferences
        List<InventoryDns> filteredDNsByLFOType =
                Linq.stream(filtered_Nat_NonNat_List)
                        .where(
                                inventoryDns ->
                                        (inventoryDns
                                                .getIpTranslation()
                                                .equalsIgnoreCase(
                                                        vpnProperties.getPreferredLFO().toString())))
                        .toList();

        // The filter just above compares each entry's IP-translation text, ignoring case, with the
        // preferred LFO value's toString, so entries with another translation are dropped. Nothing
        // falls back to the other translation: an empty result returns null and no server is built
        // for this protocol.
        if (filteredDNsByLFOType.isEmpty()) {
            return null;
        }

        return buildLFOServer(
                filteredDNsByLFOType,
                ovpnConfigurationList,
                protocol,
                vpnProperties,
                isChannel);
    }

    /**
     * Fills the fields shared by IKEV and OpenVPN servers. The host is the DNS entry's name, and
     * the speed-test method is the local marker.
     */
    private void buildCommonServerParams(Protocol protocol, InventoryDns lowestPingDNS,
                                         Server server) {

        server.setHost(lowestPingDNS.getName());
        server.setProtocol(protocol.getProtocol());
        server.setSpeedTestMethod(LOCAL_SPEED_TEST_METHOD);

        // IP translation becomes 0 when the entry's text equals the NON_NAT value ignoring case,
        // and 1 for any other text. A null translation throws here, and buildLFOServer's catch
        // turns that into a null server.
        if (lowestPingDNS.getIpTranslation().equalsIgnoreCase(IPTranslation.NON_NAT.toString())) {
            //  NON NAT DNS
            server.setIpTranslation(0);
        } else {
            //NAT DNS
            server.setIpTranslation(1);
        }

        String strIsNAT = server.getIpTranslation() + "";

        // The port is set only for a positive number, so an entry with port 0 leaves the Server's
        // own default port in place.
        if (lowestPingDNS.getPortNumber() > 0) {
            server.setPortNumber(String.valueOf(lowestPingDNS.getPortNumber()));
        }
    }

    /**
     * Under JUnit the input is returned unchanged. On a device it is passed to
     * CryptoHelper.decrypt together with the value returned by Xyz.getDC(). Failures propagate to
     * the caller, and getDefaultAccount turns them into a null result.
     */
    @VisibleForTesting
    private String getDCP(final String ecp) throws Exception {
        if (!Common.isJUnitTest()) {
            return CryptoHelper.decrypt(ecp, Xyz.getDC());
        } else {
            return ecp;
        }
    }

    /**
     * Loads the secondary and tertiary protocols from the inventory's protocol switch for the
     * given primary. It does nothing while the manager's inventory protocol list or the primary is
     * null.
     */
    private void buildLocalProtocolSwitch(Protocol protocol) {
        //Protocol Switch
        List<InventoryProtocol> mLocalProtocolList = atomManager.mProtocolInventoryList;
        if (mLocalProtocolList != null && protocol != null) {
            setProtocolSwitchFromLocalProtocolsList(protocol, mLocalProtocolList);
        }
    }

    /**
     * Finds the inventory entry whose code matches the primary and reads its protocol-switch list:
     * element 0 supplies the secondary and element 1 the tertiary. Each element is turned into a
     * Protocol from atomManager.getProtocolList(), but only when the manager reports its code as
     * Android-supported. Results are written both to the manager's local protocol fields and to
     * the VPNProperties object.
     */
    private void setProtocolSwitchFromLocalProtocolsList(Protocol protocol, List<InventoryProtocol> mLocalProtocolList) {
        if (mLocalProtocolList != null) {
            InventoryProtocol mInventoryProtocol = Linq.stream(mLocalProtocolList)
                    .where(item -> item.getProtocol().equals(protocol.getProtocol()))
                    .firstOrNull();

            if (mInventoryProtocol != null && mInventoryProtocol.getProtocolSwitch() != null) {

                // Only the first two switch entries are read. Further entries are ignored.
                if (mInventoryProtocol.getProtocolSwitch().size() > 0) {
                    InventoryProtocolSwitch mInventoryProtocolSwitch = mInventoryProtocol.getProtocolSwitch().get(0);
                    Protocol mProtocolSwitch = null;
                    if (protocol != null && atomManager.getProtocolList() != null && mInventoryProtocolSwitch != null
                            && atomManager.isAndroidSupportedProtocol(mInventoryProtocolSwitch.getProtocol())) {
                        if (mInventoryProtocolSwitch.getProtocol() != null) {
                            mProtocolSwitch = Linq.stream(atomManager.getProtocolList())
                                    .where(item -> item.getProtocol().equals(mInventoryProtocolSwitch.getProtocol()))
                                    .firstOrNull();
                        }
                    }

                    // A resolved switch becomes the secondary in both places. An unresolved one
                    // clears only the VPNProperties secondary; buildProtocolSwitch clears the
                    // manager's local secondary before it calls this code.
                    if (mProtocolSwitch != null) {
                        atomManager.setLocalSecondaryProtocol(mProtocolSwitch);

                        if (atomManager.getVPNProperties() != null) {
                            atomManager.getVPNProperties().setSecondaryProtocol(mProtocolSwitch);
                        }
                    } else {
                        atomManager.getVPNProperties().setSecondaryProtocol(null);
                    }
                }

                if (mInventoryProtocol.getProtocolSwitch().size() > 1) {
                    InventoryProtocolSwitch mInventoryProtocolSwitch = mInventoryProtocol.getProtocolSwitch().get(1);

                    Protocol mProtocolSwitch = null;
                    if (protocol != null && atomManager.getProtocolList() != null && mInventoryProtocolSwitch != null
                            && atomManager.isAndroidSupportedProtocol(mInventoryProtocolSwitch.getProtocol())) {
                        if (mInventoryProtocolSwitch.getProtocol() != null) {
                            mProtocolSwitch = Linq.stream(atomManager.getProtocolList())
                                    .where(item -> item.getProtocol().equals(mInventoryProtocolSwitch.getProtocol()))
                                    .firstOrNull();
                        }
                    }

                    // If the first switch could not be resolved, VPNProperties has no secondary,
                    // so the second switch moves up into the secondary slot and the tertiary is
                    // cleared, keeping the order without a gap. Example: switches [unsupported, P]
                    // leave the secondary null at the first step. P then becomes the VPNProperties
                    // secondary, while the manager's local tertiary is P.
                    if (mProtocolSwitch != null) {
                        atomManager.setLocalTertiaryProtocol(mProtocolSwitch);

                        if (atomManager.getVPNProperties() != null) {
                            if (atomManager.getVPNProperties().getSecondaryProtocol() == null) {
                                atomManager.getVPNProperties().setSecondaryProtocol(mProtocolSwitch);
                                atomManager.getVPNProperties().setTertiaryProtocol(null);
                            } else {
                                atomManager.getVPNProperties().setTertiaryProtocol(mProtocolSwitch);
                            }

                        }
                    } else {
                        atomManager.getVPNProperties().setTertiaryProtocol(null);
                    }
                } else {
                    atomManager.setLocalTertiaryProtocol(null);

                    if (atomManager.getVPNProperties() != null) {
                        atomManager.getVPNProperties().setTertiaryProtocol(null);
                    }
                }
            }
        }
    }

    /**
     * Second pass after the host-name servers. Each non-null server from the primary, secondary
     * and tertiary passes is copied by buildServerForIP and handed to buildServerWithIp, which
     * queues a variant dialed by IP. The six-server cap is checked between the steps. Under JUnit
     * the copies are built but not queued.
     */
    @VisibleForTesting(otherwise = 3)
    private void populateServersWithIPFromLocal(final Server serverLocal, final Server serverProtocolSwitch,
                                                final Server serverTertiaryProtocolSwitch) {

        // The primary's IP copy is attempted first, so when the cap is near, the IP variants of
        // the secondary and tertiary are the ones left out.
        if (serverLocal != null) {
            Server server = buildServerForIP(serverLocal);
            if (server != null) {
                if (!Common.isJUnitTest()) {
                    buildServerWithIp(server);
                }
            }
        }

        // When buildServerWithIp resolves in the background, size grows only once its callback has
        // run, so these checks count the additions that have already happened.
        if (isServerQueCompletelyFilled()) {
            return;
        }

        if (serverProtocolSwitch != null) {
            Server server = buildServerForIP(serverProtocolSwitch);
            if (server != null) {
                if (!Common.isJUnitTest()) {
                    buildServerWithIp(server);
                }
            }
        }

        if (isServerQueCompletelyFilled()) {
            return;
        }

        if (serverTertiaryProtocolSwitch != null) {
            Server server = buildServerForIP(serverTertiaryProtocolSwitch);
            if (server != null) {
                if (!Common.isJUnitTest()) {
                    buildServerWithIp(server);
                }
            }

        }
    }

    /**
     * Compares for equality with six rather than at least six, which is why each caller checks
     * straight after every single increment.
     */
    private boolean isServerQueCompletelyFilled() {
        return (size == 6);
    }

    /**
     * Queues a server that dials by IP. Otherwise the host is resolved on a background task, and
     * the remote config's list decides whether the host counts as an IPv4-supported DNS. The
     * callback swaps the host for the returned address and queues the server. An empty result
     * drops it, and queuing happens after this method has returned.
     */
    private void buildServerWithIp(Server server) {

        // With IP dialing disabled the host-name copy is queued synchronously and counted at once,
        // so the cap checks in populateServersWithIPFromLocal see it.
        if (!isAllowedToDialWithIP) {
            atomManager.mServerQueue.add(server);
            size += 1;
            return;
        }

        boolean mIsWorkingOnIPv4SupportedDNS =
                Common.isIPv4SupportedDNS(
                        server.getHost(),
                        getRemoteConfig().getIpv4SupportedDNS());

        GetIPTaskAsyncTask getIPTaskAsyncTask =
                new GetIPTaskAsyncTask(
                        server.getHost(),
                        mIsWorkingOnIPv4SupportedDNS,
                        dnsIP -> {
                            // Runs when the lookup finishes. An empty address leaves the server
                            // unqueued and size unchanged.
                            if (!TextUtils.isEmpty(dnsIP)) {
                                server.setHost(dnsIP);
                                atomManager.mServerQueue.add(server);
                                size += 1;
                            }
                        });
        getIPTaskAsyncTask.execute();
    }

    /**
     * Lazy default, so callers such as buildServerWithIp can read remote settings before any
     * remote config has been loaded.
     */
    public RemoteConfig getRemoteConfig() {
        if (remoteConfig == null) {
            remoteConfig = new RemoteConfig();
        }
        return remoteConfig;
    }

    /*
     * @return LocalFileData
     */
    InventoryResponse getLocalFileData() {
        // Null until a file has been processed or data has been set directly.
        return localFileData;
    }

    /**
     * Full remote-config response. It is null until a remote config has been parsed, and a null
     * response passed to setRemoteConfigData clears it.
     */
    RemoteConfigResponse getRemoteConfigData() {
        return remoteConfigData;
    }

    /**
     * @param localFileData: Local Data JSON
     */
    void setLocalFileData(InventoryResponse localFileData) {
        // Replaces the inventory object only. The AtomManager lists change only through
        // populateInventoryFromLocal.
        this.localFileData = localFileData;
    }

    /**
     * Stores the response and extracts its inner config. If the body is missing, the exception is
     * swallowed and the previously held remoteConfig stays in place. A null response clears
     * remoteConfigData but leaves remoteConfig unchanged.
     */
    void setRemoteConfigData(RemoteConfigResponse remoteConfigData) {
        this.remoteConfigData = remoteConfigData;
        try {
            remoteConfig = remoteConfigData.getBody().getRemoteConfig();
        } catch (Exception ex) {
        }
    }

    /**
     * Kept as a separate method so tests can control whether the files-directory copy counts as
     * present.
     */
    @VisibleForTesting(otherwise = 3)
    boolean isLocalFileExistInApp(File myFile) {
        return myFile.exists();
    }

    /**
     * Loads one of the two known files. A copy in the app's files directory wins. If it passes
     * isJsonDeSerialized, localdata.json refreshes the inventory and the AtomManager lists, and
     * remoteconfig.json refreshes the remote config. An invalid in-app file is ignored, with no
     * fallback to the asset. Only localdata.json has a bundled fallback: when no in-app copy
     * exists, a valid asset is copied in and this method runs again, now finding the file. All
     * exceptions are swallowed.
     */
    @VisibleForTesting(otherwise = 3)
    void processLocalFile(final Context mContext,
                          final String fileName) {
        try {
            final File myFile = new File(mContext.getFilesDir(), fileName);
            // The files-directory copy is preferred over the bundled asset, so content written by
            // saveContentToLocalAppFile replaces the asset's data from the next load on.
            if (isLocalFileExistInApp(myFile)) {
                String contentFromFileInApp =
                        Common.getStringFromFile(mContext.getFilesDir(), fileName);
                if (isJsonDeSerialized(contentFromFileInApp, fileName)) {
                    if (fileName.equalsIgnoreCase("localdata.json")) {
                        // getLocalData already stores the parsed object.
                        // populateInventoryFromLocal then spreads its sections over the
                        // AtomManager fields.
                        setLocalFileData(getLocalData(contentFromFileInApp));
                        populateInventoryFromLocal(getLocalFileData());
                    } else if (fileName.equalsIgnoreCase(
                            "remoteconfig.json")) {
                        setRemoteConfigData(getRemoteConfigData(contentFromFileInApp));
                        populateRemoteConfig(getRemoteConfigData());
                    }
                }
            } else {
                if (fileName.equalsIgnoreCase("localdata.json")) {
                    //checking for file in asset
                    boolean isFileExistInAsset = isLocalFileExist(mContext, fileName);

                    // The asset must both open and pass validation before it is copied. An invalid
                    // asset leaves nothing loaded and no file in the files directory.
                    if (isFileExistInAsset) {
                        //if file is valid
                        boolean isLocalFileExist = isValidLocalFile(mContext, fileName);
                        if (isLocalFileExist) {
                            //copying from asset to internal
                            copyFile(mContext, fileName);
                            //reading from internal and populating data
                            processLocalFile(mContext, fileName);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // do nothing
        }
    }

    /**
     * Publishes the parsed inventory on the AtomManager. Each section replaces the manager's field
     * only when the file has it, so a section absent from a newer file keeps the earlier list.
     * Protocols are handled before countries, cities and channels because those conversions match
     * protocol codes against mProtocolList. Data centers also come first because the data-center
     * mapping reads mInventoryDataCenterList. An exception stops the remaining sections, while the
     * sections already written stay applied.
     */
    @VisibleForTesting(otherwise = 3)
    void populateInventoryFromLocal(final InventoryResponse data) {
        if (data != null) {
            try {
                setLocalFileData(data);

                // The reseller id is read before the body null check below, so a null body throws
                // here and the catch skips every section.
                if (data.getBody().getResellerId() != null) {
                    atomManager.setResellerId(data.getBody().getResellerId());
                }

                if (data.getBody() != null) {
                    ConnectionDetails.getConnectionDetails()
                            .setResellerId(data.getBody().getResellerId());

                    // The raw protocol list is kept next to the converted one because the
                    // protocol-switch code reads switch entries from the raw list.
                    if (data.getBody().getProtocols() != null) {
                        atomManager.mProtocolInventoryList = data.getBody().getProtocols();
                        atomManager.mProtocolList =
                                getProtocolFromInventory(data.getBody().getProtocols());
                    }

                    // The inventory data-center list is deduplicated, while the model list
                    // converts the body's data centers as given.
                    if (data.getBody().getDataCenters() != null) {
                        atomManager.mInventoryDataCenterList =
                                getInventoryDataCentersFromInventory(data.getBody());
                        atomManager.mDataCenterList =
                                getDataCentersFromInventoryDataCenters(data.getBody().getDataCenters());
                    }

                    if (data.getBody().getCountries() != null) {
                        atomManager.mCountryInventoryList =
                                getInventoryCountriesFromInventory(data.getBody());
                        atomManager.mCountryList = getCountriesFromInventory(data.getBody());
                    }

                    if (data.getBody().getOvpnConfiguration() != null) {
                        atomManager.mOvpnConfigurationList = data.getBody().getOvpnConfiguration();
                    }

                    if (data.getBody().getCities() != null) {
                        atomManager.mCityInventoryList =
                                getInventoryCitiesFromInventory(data.getBody());
                        atomManager.mCityList = getCitiesFromInventory(data.getBody());
                    }

                    if (data.getBody().getChannels() != null) {
                        atomManager.mChannelInventoryList =
                                getInventoryChannelsFromInventory(data.getBody());
                        atomManager.mChannelList = getChannelsFromInventory(data.getBody());
                    }

                    //DEPRECATED(SC API)
                    if (data.getBody().getSmartConnect() != null) {
                        atomManager.mSmartConnectInventoryList =
                                getInventorySmartConnectFromInventory(data.getBody());
                    }

                    if (data.getBody().getAcknowledgementServer() != null) {
                        atomManager.mAcknowledgementServerInventoryList =
                                getInventoryAcknowledgmentServersFromInventory(data.getBody());
                    }

                    // The event definitions from the file are saved through MPValidator using the
                    // manager's context, and MPValidator.build then runs with that context.
                    if (data.getBody().getMpEvent() != null) {
                        atomManager.mpEventsList = data.getBody().getMpEvent();
                        MPValidator.saveMPEvents(
                                atomManager.getContext(),
                                atomManager.mpEventsList);
                        MPValidator.build(atomManager.getContext());
                    }
                }

            } catch (Exception ex) {
                //do nothing
            }
        }
    }

    /**
     * Only forwards to setRemoteConfigData; a null response is ignored and nothing is replaced.
     */
    @VisibleForTesting(otherwise = 3)
    void populateRemoteConfig(final RemoteConfigResponse data) {
        if (data != null) {
            try {
                setRemoteConfigData(data);
            } catch (Exception ex) {
                //do nothing
            }
        }
    }

    /**
     * It checks is the json is well constructed or not.
     *
     * @param content is the json string
     * @return is json well constructed
     */
    @VisibleForTesting(otherwise = 3)
    boolean isJsonDeSerialized(final String content, final String fileName) {
        // Validation rules depend on the file name, compared ignoring case. localdata.json needs a
        // body whose reseller id is present and above zero, so a file with reseller id 0 fails.
        // remoteconfig.json needs a body with a non-null remote config. Any other name fails.
        // Empty content and JSON that Gson cannot parse also return false.
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        try {
            if (fileName.equalsIgnoreCase("localdata.json")) {
                InventoryResponse data =
                        new Gson().fromJson(content, InventoryResponse.class);
                if (data == null
                        || data.getBody() == null
                        || data.getBody().getResellerId() == null) {
                    return false;
                }
                if (data.getBody().getResellerId() <= 0) {
                    return false;
                }
                return true;
            } else if (fileName.equalsIgnoreCase("remoteconfig.json")) {
                RemoteConfigResponse data =
                        new Gson().fromJson(content, RemoteConfigResponse.class);
                if (data == null) {
                    return false;
                }
                if (data.getBody() == null) {
                    return false;
                }
                RemoteConfig remoteConfig = data.getBody().getRemoteConfig();
                if (remoteConfig == null) {
                    return false;
                }
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Converts the file's data centers, copying only id, name, host name and ping address, so
     * reachability and response time keep the DataCenter defaults. Returns null when the body or
     * its data-center list is missing, or when anything throws.
     */
    @VisibleForTesting(otherwise = 3)
    List<DataCenter> getDataCentersFromLocal(final InventoryResponse inventoryResponse) {
        try {
            if (inventoryResponse.getBody() != null
                    && inventoryResponse.getBody().getDataCenters() != null) {
                List<DataCenter> dataCenterList = null;
                if (inventoryResponse.getBody().getDataCenters() != null) {
                    dataCenterList = new ArrayList<>();
                    for (InventoryDataCenter inventoryDataCenter :
                            inventoryResponse.getBody().getDataCenters()) {
                        DataCenter datacenter = new DataCenter();
                        datacenter.setId(inventoryDataCenter.getId());
                        datacenter.setName(inventoryDataCenter.getName());
                        datacenter.setHostName(inventoryDataCenter.getHostName());
                        datacenter.setPingIpAddress(inventoryDataCenter.getPingIpAddress());
                        dataCenterList.add(datacenter);
                    }
                }
                return dataCenterList;
            } else {
                return null;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Same conversion, but reachability and response time are copied too;
     * populateInventoryFromLocal stores this version in mDataCenterList. A null input or an
     * exception gives null, and an empty input gives an empty list.
     */
    @VisibleForTesting(otherwise = 3)
    List<DataCenter> getDataCentersFromInventoryDataCenters(
            List<InventoryDataCenter> inventoryDataCenter) {
        try {
            if (inventoryDataCenter != null) {
                List<DataCenter> dataCenterList = new ArrayList<>();
                for (InventoryDataCenter inventoryDataCenterItem : inventoryDataCenter) {
                    DataCenter dataCenter = new DataCenter();
                    dataCenter.setId(inventoryDataCenterItem.getId());
                    dataCenter.setName(inventoryDataCenterItem.getName());
                    dataCenter.setHostName(inventoryDataCenterItem.getHostName());
                    dataCenter.setPingIpAddress(inventoryDataCenterItem.getPingIpAddress());
                    dataCenter.setReachable(inventoryDataCenterItem.getReachable());
                    dataCenter.setResponseTime(inventoryDataCenterItem.getResponseTime());
                    dataCenterList.add(dataCenter);
                }
                return dataCenterList;
            }
        } catch (Exception ex) {
            return null;
        }
        return null;
    }

    /**
     * Joins a country's data-center references to the manager's data-center list by id. For each
     * reference, in order, the first manager entry with an equal non-null id is copied with
     * fillDataCenterData, and references with no match are skipped. Example: references [3, 7, 9]
     * against a manager list holding 3 and 9 give two entries, 3 then 9. Returns null when either
     * list is empty or the manager list is missing.
     */
    @VisibleForTesting(otherwise = 3)
    List<DataCenter> mapDataCentersToCountries(final List<InventoryDataCenter> inventoryDataCenters) {
        try {
            if (atomManager != null
                    && atomManager.mInventoryDataCenterList != null) {

                if (!atomManager.mInventoryDataCenterList.isEmpty()
                        && inventoryDataCenters != null && !inventoryDataCenters.isEmpty()) {
                    List<DataCenter> dataCenterList = new ArrayList<>();
                    for (final InventoryDataCenter inventoryDataCenter :
                            inventoryDataCenters) {
                        // Cross checking with datacenter fetched
                        for (InventoryDataCenter mInventoryDataCenter :
                                atomManager.mInventoryDataCenterList) {
                            if ((mInventoryDataCenter != null)
                                    && (mInventoryDataCenter.getId() != null)
                                    && mInventoryDataCenter.getId().equals(inventoryDataCenter.getId())) {
                                dataCenterList.add(fillDataCenterData(mInventoryDataCenter));
                                break;
                            }
                        }
                    }
                    return dataCenterList;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Same id join as mapDataCentersToCountries, applied to a city's data-center map entries.
     */
    @VisibleForTesting(otherwise = 3)
    List<DataCenter> mapDataCentersToCities(final List<InventoryDataCenterMap> cityDataCenters) {
        try {
            if (atomManager != null
                    && atomManager.mInventoryDataCenterList != null) {

                if (!atomManager.mInventoryDataCenterList.isEmpty()
                        && cityDataCenters != null && !cityDataCenters.isEmpty()) {
                    List<DataCenter> dataCenterList = new ArrayList<>();
                    for (final InventoryDataCenterMap inventoryDataCenter :
                            cityDataCenters) {
                        // Cross checking with datacenter fetched
                        for (InventoryDataCenter mInventoryDataCenter :
                                atomManager.mInventoryDataCenterList) {
                            if ((mInventoryDataCenter != null)
                                    && (mInventoryDataCenter.getId() != null)
                                    && mInventoryDataCenter.getId().equals(inventoryDataCenter.getId())) {
                                dataCenterList.add(fillDataCenterData(mInventoryDataCenter));
                                break;
                            }
                        }
                    }
                    return dataCenterList;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /* COUNTRY MANAGER
     */

    /**
     * @param inventoryCountries: List of InventoryCountry
     * @return: List of Country
     */
    @VisibleForTesting(otherwise = 3)
    List<com.lorrovia.core.models.Country> getSortedCountriesList(List<InventoryCountry> inventoryCountries) {
        // Orders countries by latency. Entries with non-zero latency are sorted ascending and
        // followed by the zero-latency entries in their original order. Example: latencies [40, 0,
        // 15, 0, 90] come out as [15, 40, 90, 0, 0]. The ordered list is then converted to model
        // countries, and any exception gives null.
        List<InventoryCountry> reachableCountries = inventoryCountries;
        try {
            List<InventoryCountry> noPingCountries =
                    Linq.stream(inventoryCountries)
                            .where(inventoryCountry -> inventoryCountry.getLatency() == 0)
                            .toList();

            Stream<InventoryCountry> inventoryCountryStream =
                    Linq.stream(inventoryCountries)
                            .where(inventoryCountry -> inventoryCountry.getLatency() != 0);

            List<InventoryCountry> sortedInventoryCountryList =
                    (inventoryCountryStream)
                            .orderBy(inventoryCountry -> inventoryCountry.getLatency())
                            .toList();

            // Only the non-zero list is sorted. The zero-latency list is appended afterwards, so
            // those countries end up last in their file order.
            if (sortedInventoryCountryList != null) {
                if (noPingCountries != null) {
                    sortedInventoryCountryList.addAll(noPingCountries);
                }
                reachableCountries = sortedInventoryCountryList;
            }
            return getCountriesFromInventoryCountries(reachableCountries);
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * @param inventoryCountries List of InventoryCountry
     * @return List of Country of Inventory Country
     */
    List<com.lorrovia.core.models.Country> getCountriesFromInventoryCountries(List<InventoryCountry> inventoryCountries) {
        // Converts each inventory country into the public model. Recommended and mapped protocols
        // are matched by code against atomManager.mProtocolList, so codes missing there, including
        // protocols dropped as unsupported by getProtocolFromInventory, are left out. Data centers
        // come from mapDataCentersToCountries. Any exception, such as a null entry or a null
        // feature list, makes the whole call return null rather than a partial list.
        try {
            if (inventoryCountries != null) {
                List<com.lorrovia.core.models.Country> countries = new ArrayList<>();
                for (InventoryCountry inventoryCountry : inventoryCountries) {
                    com.lorrovia.core.models.Country country = new com.lorrovia.core.models.Country();
                    country.setName(inventoryCountry.getName());
                    if (inventoryCountry.getCountry() != null) {
                        country.setCountry(inventoryCountry.getCountry());
                    }
                    if (inventoryCountry.getIsoCode() != null) {
                        country.setIsoCode(inventoryCountry.getIsoCode());
                    }
                    country.setLatitude(inventoryCountry.getLatitude());
                    country.setLongitude(inventoryCountry.getLongitude());
                    country.setIsoCode(inventoryCountry.getIsoCode());
                    country.setLatency(inventoryCountry.getLatency());
                    country.setFreemium(inventoryCountry.isFreemium());
                    // Virtual and smart-dialing flags are integers in the inventory. Only the
                    // value 1 sets them; anything else leaves the model default.
                    if (inventoryCountry.isVirtual() == 1) {
                        country.setVirtual(true);
                    }
                    if (inventoryCountry.isSmartDialingSupported() == 1) {
                        country.setSmartDialingSupported(true);
                    }
                    country.setRank(inventoryCountry.getRank());
                    // When the recommended code has no match in mProtocolList, the country keeps
                    // no recommended protocol.
                    if (atomManager.mProtocolList != null) {
                        Protocol mProtocol =
                                Linq.stream(atomManager.mProtocolList)
                                        .where(
                                                protocol ->
                                                        protocol
                                                                .getProtocol()
                                                                .equals(
                                                                        inventoryCountry.getRecommendedProtocol()))
                                        .firstOrNull();

                        if (mProtocol != null) {
                            country.setRecommendedProtocol(mProtocol);
                        }
                    }
                    if (inventoryCountry.getProtocolMapping() != null) {
                        List<Protocol> protocols = new ArrayList<>();
                        for (InventoryProtocolMap inventoryProtocolMap :
                                inventoryCountry.getProtocolMapping()) {
                            if (inventoryProtocolMap != null) {
                                if (atomManager.mProtocolList != null) {
                                    Protocol mProtocol =
                                            Linq.stream(atomManager.mProtocolList)
                                                    .where(
                                                            protocol ->
                                                                    protocol
                                                                            .getProtocol()
                                                                            .equals(
                                                                                    inventoryProtocolMap
                                                                                            .getProtocol()))
                                                    .firstOrNull();

                                    if (mProtocol != null) {
                                        protocols.add(mProtocol);
                                    }
                                }
                            }
                        }
                        country.setProtocols(protocols);
                    }

                    // A null result from the mapping leaves the country's data centers unset
                    // rather than empty.
                    if (inventoryCountry.getDataCentersMapping() != null) {
                        List<DataCenter> dataCenters =
                                mapDataCentersToCountries(inventoryCountry.getDataCentersMapping());

                        if (dataCenters != null) {
                            country.setDataCenters(dataCenters);
                        }
                    }

                    // Each feature name becomes an active Feature of type network, and the raw
                    // names are also stored unchanged just after.
                    if (!inventoryCountry.getSupportedFeatures().isEmpty()) {
                        List<Feature> features = new ArrayList<>();
                        for (int i = 0; i < inventoryCountry.getSupportedFeatures().size(); i++) {
                            Feature feature = new Feature();
                            feature.setName(inventoryCountry.getSupportedFeatures().get(i));
                            feature.setType("network");
                            feature.setActive(true);
                            features.add(feature);
                        }
                        country.setFeatures(features);
                    }
                    country.setSupportedFeatures(inventoryCountry.getSupportedFeatures());

                    countries.add(country);
                }
                return countries;
            } else {
                return null;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @param inventoryBody : InventoryBody object of inventory file
     * @return List<Country> in  Country object
     */
    List<com.lorrovia.core.models.Country> getCountriesFromInventory(InventoryBody inventoryBody) {
        // Null-guarded wrapper that converts the body's countries with
        // getCountriesFromInventoryCountries.
        try {
            if (inventoryBody == null) {
                return null;
            }
            if (inventoryBody.getCountries() == null) {
                return null;
            }
            List<InventoryCountry> inventoryCountries = inventoryBody.getCountries();
            return getCountriesFromInventoryCountries(inventoryCountries);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @param inventoryBody : InventoryBody object of inventory file
     * @return List<InventorySmartConnect> in object
     */
    @Deprecated(since = "6.0.0", forRemoval = true)
    List<InventorySmartConnect> getSmartConnectFromInventory(InventoryBody inventoryBody) {
        // Returns the body's smart-connect list. It returns null when the body or the list is
        // missing, or when reading it throws.
        try {
            if (inventoryBody == null) {
                return null;
            }
            if (inventoryBody.getSmartConnect() == null) {
                return null;
            }
            List<InventorySmartConnect> mSmartConnectList = inventoryBody.getSmartConnect();
            return mSmartConnectList;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @param inventoryBody : InventoryBody object of inventory file
     * @return List<InventoryDataCenter> in DataCenter object
     */
    @VisibleForTesting(otherwise = 3)
    List<InventoryDataCenter> getInventoryDataCentersFromInventory(InventoryBody inventoryBody) {
        // Returns the body's data centers with duplicates removed by Linq distinct, as
        // InventoryDataCenter equality decides. Returns null when the body or its list is missing.
        try {
            if (inventoryBody == null) {
                return null;
            }
            if (inventoryBody.getDataCenters() == null) {
                return null;
            }
            List<InventoryDataCenter> inventoryDataCenters;
            if (inventoryBody.getDataCenters() == null) {
                return null;
            }
            inventoryDataCenters =
                    Linq.stream(inventoryBody.getDataCenters()).distinct().toList();
            return inventoryDataCenters;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @param inventoryBody : InventoryBody object of inventory file
     * @return List<DataCenter> in DataCenter object
     */
    @VisibleForTesting(otherwise = 3)
    List<DataCenter> getDataCentersFromInventory(InventoryBody inventoryBody) {
        // Null-guarded wrapper over getDataCentersFromInventoryDataCenters for the body's data
        // centers.
        try {
            if (inventoryBody == null) {
                return null;
            }
            if (inventoryBody.getDataCenters() == null) {
                return null;
            }
            List<DataCenter> dataCenters =
                    getDataCentersFromInventoryDataCenters(inventoryBody.getDataCenters());
            return dataCenters;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @param inventoryBody : InventoryBody object of inventory file
     * @return List<InventoryCountry> in Country object
     */
    @VisibleForTesting(otherwise = 3)
    List<InventoryCountry> getInventoryCountriesFromInventory(InventoryBody inventoryBody) {
        // Returns the body's country list without conversion, or null when it is absent.
        try {
            if (inventoryBody == null) {
                return null;
            }
            if (inventoryBody.getCountries() == null) {
                return null;
            }
            List<InventoryCountry> inventoryCountries = inventoryBody.getCountries();
            return inventoryCountries;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @param inventoryBody : InventoryBody object of inventory file
     * @return List<InventoryAcknowledgementServer> in object
     */
    @VisibleForTesting(otherwise = 3)
    List<InventoryAcknowledgementServer> getInventoryAcknowledgmentServersFromInventory(
            InventoryBody inventoryBody) {
        // Returns the body's acknowledgement servers. The first entry is the acknowledgement host
        // that channel and smart-connect servers use.
        try {
            if (inventoryBody == null) {
                return null;
            }
            if (inventoryBody.getAcknowledgementServer() == null) {
                return null;
            }
            List<InventoryAcknowledgementServer> mAcknowledgementServerList =
                    inventoryBody.getAcknowledgementServer();
            return mAcknowledgementServerList;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @param inventoryBody : InventoryBody object of inventory file
     * @return List<InventorySmartConnect> in object
     */
    @Deprecated(since = "6.0.0", forRemoval = true)
    @VisibleForTesting(otherwise = 3)
    List<InventorySmartConnect> getInventorySmartConnectFromInventory(InventoryBody inventoryBody) {
        // Returns the body's smart-connect list or null. populateInventoryFromLocal stores the
        // result as mSmartConnectInventoryList.
        try {
            if (inventoryBody == null) {
                return null;
            }
            if (inventoryBody.getSmartConnect() == null) {
                return null;
            }
            List<InventorySmartConnect> mSmartConnectList = inventoryBody.getSmartConnect();
            if (mSmartConnectList != null) {
                return mSmartConnectList;
            }
        } catch (Exception ex) {
            return null;
        }
        return null;
    }

    /**
     * @param inventoryBody : InventoryBody object of inventory file
     * @return List<City> in City object
     */
    List<com.lorrovia.core.models.City> getCitiesFromInventory(InventoryBody inventoryBody) {
        // Null-guarded wrapper that converts the body's cities through getCityFromInventoryCities.
        try {
            if (inventoryBody == null) {
                return null;
            }
            if (inventoryBody.getCities() == null) {
                return null;
            }
            List<InventoryCity> inventoryCities = inventoryBody.getCities();

            return getCityFromInventoryCities(inventoryCities);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Converts inventory cities the way countries are converted: protocols are matched by code
     * against mProtocolList, and data centers go through mapDataCentersToCities. Null city entries
     * are skipped here. A null supported-features list still throws and turns the whole result
     * into null.
     */
    @VisibleForTesting(otherwise = 3)
    List<com.lorrovia.core.models.City> getCityFromInventoryCities(List<InventoryCity> inventoryCities) {
        try {
            if (inventoryCities != null) {
                List<com.lorrovia.core.models.City> cities = new ArrayList<>();
                for (InventoryCity inventoryCity : inventoryCities) {
                    if (inventoryCity != null) {
                        com.lorrovia.core.models.City city = new com.lorrovia.core.models.City();
                        city.setId(inventoryCity.getId());

                        if (inventoryCity.getName() != null) {
                            city.setName(inventoryCity.getName());
                        }
                        if (inventoryCity.getCountry() != null) {
                            city.setCountry(inventoryCity.getCountry());
                        }
                        if (atomManager.mProtocolList != null) {
                            Protocol mProtocol =
                                    Linq.stream(atomManager.mProtocolList)
                                            .where(
                                                    protocol ->
                                                            protocol
                                                                    .getProtocol()
                                                                    .equals(
                                                                            inventoryCity.getRecommendedProtocol()))
                                            .firstOrNull();

                            if (mProtocol != null) {
                                city.setRecommendedProtocol(mProtocol);
                            }
                        }
                        if (inventoryCity.getProtocolMapping() != null) {
                            List<Protocol> protocols = new ArrayList<>();
                            for (InventoryProtocolMap inventoryProtocolMap :
                                    inventoryCity.getProtocolMapping()) {
                                if (inventoryProtocolMap != null) {
                                    if (atomManager.mProtocolList != null) {
                                        Protocol mProtocol =
                                                Linq.stream(atomManager.mProtocolList)
                                                        .where(
                                                                protocol ->
                                                                        protocol
                                                                                .getProtocol()
                                                                                .equals(
                                                                                        inventoryProtocolMap
                                                                                                .getProtocol()))
                                                        .firstOrNull();

                                        if (mProtocol != null) {
                                            protocols.add(mProtocol);
                                        }
                                    }

                                }
                            }
                            city.setProtocols(protocols);
                        }

                        if (inventoryCity.getDataCentersMapping() != null) {
                            List<DataCenter> dataCenters =
                                    mapDataCentersToCities(inventoryCity.getDataCentersMapping());
                            if (dataCenters != null) {
                                city.setDataCenters(dataCenters);
                            }
                        }

                        if (!inventoryCity.getSupportedFeatures().isEmpty()) {
                            List<Feature> features = new ArrayList<>();
                            for (int i = 0; i < inventoryCity.getSupportedFeatures().size(); i++) {
                                Feature feature = new Feature();
                                feature.setName(inventoryCity.getSupportedFeatures().get(i));
                                feature.setType("network");
                                feature.setActive(true);
                                features.add(feature);
                            }
                            city.setFeatures(features);
                        }
                        city.setSupportedFeatures(inventoryCity.getSupportedFeatures());

                        city.setLatitude(inventoryCity.getLatitude());
                        city.setLongitude(inventoryCity.getLongitude());

                        city.setFreemium(inventoryCity.isFreemium());
                        cities.add(city);
                    }
                }
                return cities;
            } else {
                return null;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @param inventoryBody : InventoryBody object of inventory file
     * @return List<InventoryCity> in City object
     */
    @VisibleForTesting(otherwise = 3)
    List<InventoryCity> getInventoryCitiesFromInventory(InventoryBody inventoryBody) {
        // Returns the body's city list without conversion, or null when it is absent.
        try {
            if (inventoryBody == null) {
                return null;
            }
            if (inventoryBody.getCities() == null) {
                return null;
            }
            List<InventoryCity> cities = inventoryBody.getCities();
            return cities;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @param inventoryCountries: List of InventoryCountry
     * @param countrySlug:        country slug eg."us" as unique
     * @return matched inventory country
     */
    @VisibleForTesting(otherwise = 3)
    InventoryCountry getInventoryCountryFromInventoryByCountrySlug(
            List<InventoryCountry> inventoryCountries, String countrySlug) {
        // Exact, case-sensitive match on the country code, and the first match wins. An entry with
        // a null code throws, and the whole lookup then returns null.
        try {
            if (inventoryCountries != null) {
                InventoryCountry inventoryCountryItem =
                        Linq.stream(inventoryCountries)
                                .where(
                                        inventoryCountry ->
                                                inventoryCountry.getCountry().equals(countrySlug))
                                .firstOrNull();
                return inventoryCountryItem;
            } else {
                return null;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @param inventoryCities: List of InventoryCity
     * @param cityId:          city id as unique
     * @return matched inventory city
     */
    @VisibleForTesting(otherwise = 3)
    InventoryCity getInventoryCityFromInventoryByCityId(
            List<InventoryCity> inventoryCities, int cityId) {
        // First city whose id equals cityId. Returns null when none matches or when the list is
        // null.
        try {
            if (inventoryCities != null) {
                InventoryCity inventoryCityItem =
                        Linq.stream(inventoryCities)
                                .where(inventoryCity -> inventoryCity.getId() == cityId)
                                .firstOrNull();
                return inventoryCityItem;
            } else {
                return null;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @param localData: Inventory JSON response
     * @return: Inventory POJO
     */
    @VisibleForTesting(otherwise = 3)
    InventoryResponse getLocalData(final String localData) {
        // Parses the inventory JSON and, as a side effect, stores it as localFileData before
        // returning it. A parse error returns null and leaves the stored data as it was.
        try {
            InventoryResponse data =
                    new Gson().fromJson(localData, InventoryResponse.class);
            if (data == null) {
                return null;
            }
            /*
             * Setting data to local variable
             */
            setLocalFileData(data);

            InventoryResponse mLocalFileData = getLocalFileData();
            return mLocalFileData;
        } catch (Exception err) {
            return null;
        }
    }

    /**
     * @param remoteConfigJson: Remote Config JSON response
     * @return: Remote Config POJO
     */
    @VisibleForTesting(otherwise = 3)
    RemoteConfigResponse getRemoteConfigData(final String remoteConfigJson) {
        // Parses remote-config JSON and stores it through setRemoteConfigData, which also
        // refreshes remoteConfig. Errors return null without touching the stored data.
        try {
            RemoteConfigResponse data =
                    new Gson().fromJson(remoteConfigJson, RemoteConfigResponse.class);

            if (data == null) {
                return null;
            }

            setRemoteConfigData(data);
            return remoteConfigData;
        } catch (Exception err) {
            return null;
        }
    }

    /**
     * @param data: LocalFileData
     * @return: List<InventoryProtocol>
     */
    @VisibleForTesting(otherwise = 3)
    List<InventoryProtocol> getLocalProtocolList(final InventoryResponse data) {
        // Refreshes the manager's inventory protocol list when the data has one, then returns the
        // manager's current list, which may be an older one or null. There is no try block, so a
        // null argument throws.
        if (data.getBody() != null && data.getBody().getProtocols() != null) {
            atomManager.mProtocolInventoryList = data.getBody().getProtocols();
        }
        return atomManager.mProtocolInventoryList;
    }

    /*CHANNEL MANAGER*/

    /**
     * @param inventoryBody : InventoryBody object of inventory file
     * @return List<InventoryChannel> in Channel object
     */
    @VisibleForTesting(otherwise = 3)
    List<InventoryChannel> getInventoryChannelsFromInventory(InventoryBody inventoryBody) {
        // Returns the body's channel list without conversion, or null when it is absent.
        try {
            if (inventoryBody == null) {
                return null;
            }
            if (inventoryBody.getChannels() == null) {
                return null;
            }
            List<InventoryChannel> mInventoryChannelList = inventoryBody.getChannels();
            return mInventoryChannelList;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @param inventoryBody : InventoryBody object of inventory file
     * @return List<Channel> in Channel object
     */
    @VisibleForTesting(otherwise = 3)
    List<Channel> getChannelsFromInventory(InventoryBody inventoryBody) {
        // Null-guarded wrapper that converts the body's channels with
        // getChannelFromInventoryChannels.
        try {
            if (inventoryBody == null) {
                return null;
            }
            if (inventoryBody.getChannels() == null) {
                return null;
            }
            List<InventoryChannel> inventoryChannels = inventoryBody.getChannels();
            return getChannelFromInventoryChannels(inventoryChannels);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Converts inventory channels, copying each field only when it is non-null, so the model keeps
     * its defaults otherwise. Recommended and mapped protocols are matched by code against
     * mProtocolList. Null entries are skipped, and any exception returns null for the whole list.
     */
    List<Channel> getChannelFromInventoryChannels(List<InventoryChannel> inventoryChannels) {
        try {
            if (inventoryChannels != null) {
                List<Channel> channelList = new ArrayList<>();
                for (InventoryChannel inventoryChannel : inventoryChannels) {
                    if (inventoryChannel != null) {
                        Channel channel = new Channel();

                        if (inventoryChannel.getId() != null) {
                            channel.setId(inventoryChannel.getId());
                        }

                        if (inventoryChannel.getName() != null) {
                            channel.setName(inventoryChannel.getName());
                        }

                        if (inventoryChannel.getSlug() != null) {
                            channel.setSlug(inventoryChannel.getSlug());
                        }

                        if (inventoryChannel.getCountry() != null) {
                            channel.setCountry(inventoryChannel.getCountry());
                        }

                        if (inventoryChannel.getIconUrl() != null) {
                            channel.setIconUrl(inventoryChannel.getIconUrl());
                        }

                        if (inventoryChannel.getOrder() != null) {
                            channel.setOrder(inventoryChannel.getOrder());
                        }

                        if (inventoryChannel.getUrl() != null) {
                            channel.setUrl(inventoryChannel.getUrl());
                        }

                        if (inventoryChannel.getPackageNameAndroid() != null) {
                            channel.setPackageNameAndroid(inventoryChannel.getPackageNameAndroid());
                        }

                        if (inventoryChannel.getPackageNameAndroidTv() != null) {
                            channel.setPackageNameAndroidTv(inventoryChannel.getPackageNameAndroidTv());
                        }

                        if (inventoryChannel.getPackageNameAmazonFireStick() != null) {
                            channel.setPackageNameAmazonFireStick(inventoryChannel.getPackageNameAmazonFireStick());
                        }

                        if (atomManager.mProtocolList != null) {
                            Protocol mProtocol =
                                    Linq.stream(atomManager.mProtocolList)
                                            .where(
                                                    protocol ->
                                                            protocol
                                                                    .getProtocol()
                                                                    .equals(
                                                                            inventoryChannel.getRecommendedProtocol()))
                                            .firstOrNull();

                            if (mProtocol != null) {
                                channel.setRecommendedProtocol(mProtocol);
                            }
                        }

                        channel.setFreemium(inventoryChannel.isFreemium());

                        if (inventoryChannel.getProtocolMapping() != null) {
                            List<Protocol> protocols = new ArrayList<>();
                            for (InventoryProtocolMap inventoryProtocolMap :
                                    inventoryChannel.getProtocolMapping()) {
                                if (inventoryProtocolMap != null) {
                                    if (atomManager.mProtocolList != null) {
                                        Protocol mProtocol =
                                                Linq.stream(atomManager.mProtocolList)
                                                        .where(
                                                                protocolHere ->
                                                                        protocolHere
                                                                                .getProtocol()
                                                                                .equals(
                                                                                        inventoryProtocolMap
                                                                                                .getProtocol()))
                                                        .firstOrNull();

                                        if (mProtocol != null) {
                                            protocols.add(mProtocol);
                                        }
                                    }

                                }
                            }
                            channel.setProtocols(protocols);
                        }
                        channelList.add(channel);
                    }
                }
                return channelList;
            } else {
                return null;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /*PROTOCOL MANAGER*/

    /**
     * @param mLocalProtocolList: IN List
     * @return: Protocol List
     */
    List<Protocol> getProtocolFromInventory(List<InventoryProtocol> mLocalProtocolList) {
        // Builds the model protocol list from inventory protocols. It skips null entries, entries
        // without a code, and codes the manager does not report as Android-supported. A null or
        // empty input returns null rather than an empty list. Example: three entries, one without
        // a code and one unsupported, yield a one-element list.
        try {
            if (mLocalProtocolList != null) {
                if (mLocalProtocolList.size() > 0) {
                    List<Protocol> mProtocolList = new ArrayList<>();
                    for (InventoryProtocol inventoryProtocol : mLocalProtocolList) {
                        if (inventoryProtocol == null
                                || inventoryProtocol.getProtocol() == null) {
                            continue;
                        }
                        if (!atomManager.isAndroidSupportedProtocol(inventoryProtocol.getProtocol())) {
                            continue;
                        }
                        Protocol mLocalProtocol =
                                getProtocolFromInventoryProtocol(inventoryProtocol);
                        mProtocolList.add(mLocalProtocol);
                    }
                    return mProtocolList;
                } else {
                    return null;
                }
            }
            return null;
        } catch (Exception ex) {
            return null;
        }
    }

    /*
     * get OVPN Configuration from local file
     * @param ovpnConfigurationList: ovpnConfigurationList
     * @param ovpnConfigVersion: ovpnConfigVersion
     * @param protocol: protocol
     * @return Configuration
     */
    @VisibleForTesting(otherwise = 3)
    String getOvpnConfigurationFromLocal(
            List<InventoryOvpnConfiguration> ovpnConfigurationList,
            String ovpnConfigVersion,
            Protocol protocol) {
        // Two-step lookup. First it finds the first configuration set whose version equals
        // ovpnConfigVersion ignoring case, then, inside that set, the first entry whose protocol
        // code equals the protocol's code exactly. A missing set, a missing entry, empty
        // configuration text, a null list or any exception all yield an empty string.
        try {
            if (ovpnConfigurationList != null) {
                InventoryOvpnConfiguration mOvpnConfiguration =
                        Linq.stream(ovpnConfigurationList)
                                .where(
                                        item ->
                                                item.getConfigurationVersion()
                                                        .equalsIgnoreCase(ovpnConfigVersion))
                                .firstOrNull();
                if (mOvpnConfiguration == null) {
                    return "";
                }
                InventoryProtocolConfiguration mInventoryProtocolConfiguration =
                        Linq.stream(mOvpnConfiguration.getProtocol())
                                .where(
                                        item -> item.getProtocol().equals(protocol.getProtocol()))
                                .firstOrNull();
                if (mInventoryProtocolConfiguration == null) {
                    return "";
                }

                if (TextUtils.isEmpty(mInventoryProtocolConfiguration.getConfiguration())) {
                    return "";
                }

                return mInventoryProtocolConfiguration.getConfiguration();
            }
            return "";
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * @param smartConnectList: InventorySmartConnect list
     * @param dns:              String
     * @param protocol:         Protocol object
     * @return String Configuration Version exist in dataCenter and protocol for SmartConnect
     */
    @Deprecated(since = "6.0.0", forRemoval = true)
    @VisibleForTesting(otherwise = 3)
    String getConfigurationVersionFromSmartConnect(
            List<InventorySmartConnect> smartConnectList, final String dns, Protocol protocol) {
        // Finds the first smart-connect entry whose DNS matches dns ignoring case and whose
        // protocol code matches; entries with a null DNS or protocol are skipped. Returns that
        // entry's configuration version, or an empty string on no match, a null list or an error.
        try {
            if (smartConnectList != null) {
                InventorySmartConnect mInventorySmartConnect =
                        Linq.stream(smartConnectList)
                                .where(new Predicate<InventorySmartConnect>() {
                                    @Override
                                    public boolean apply(InventorySmartConnect smartConnect) {
                                        if (smartConnect != null
                                                && smartConnect.getDns() != null
                                                && smartConnect.getProtocol() != null) {
                                            return (smartConnect
                                                    .getDns()
                                                    .equalsIgnoreCase(dns)
                                                    && smartConnect
                                                    .getProtocol()
                                                    .equals(protocol.getProtocol()));
                                        } else {
                                            return false;
                                        }
                                    }
                                })
                                .firstOrNull();
                if (mInventorySmartConnect == null) {
                    return "";
                }
                return mInventorySmartConnect.getConfigurationVersion();
            }
            return "";
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * @param dns:      String
     * @param protocol: Protocol object
     * @return boolean if dns exists in the smartConnect
     */
    @Deprecated(since = "6.0.0", forRemoval = true)
    boolean isIKevDNSExistInSmartConnect(final String dns, final Protocol protocol) {
        // Same match as getConfigurationVersionFromSmartConnect, run against the loaded file's
        // smart-connect list. There is no try block, so a missing local file throws, and
        // isIkevDNSExistInLocalData catches that.
        if (getLocalFileData().getBody().getSmartConnect() != null) {
            InventorySmartConnect inventorySmartConnect =
                    Linq.stream(getLocalFileData().getBody().getSmartConnect())
                            .where(
                                    smartConnect -> {
                                        if (smartConnect != null
                                                && smartConnect.getDns() != null
                                                && smartConnect.getProtocol() != null) {
                                            return (smartConnect
                                                    .getDns()
                                                    .equalsIgnoreCase(dns)
                                                    && smartConnect
                                                    .getProtocol()
                                                    .equals(protocol.getProtocol()));
                                        } else {
                                            return false;
                                        }
                                    })
                            .firstOrNull();
            return inventorySmartConnect != null;
        }
        return false;
    }

    /**
     * @param dns:      String
     * @param protocol: Protocol object
     * @return boolean if dns exists in the local data
     */
    @VisibleForTesting(otherwise = 3)
    boolean isIkevDNSExistInLocalData(final String dns, final Protocol protocol) {
        // Checks the smart-connect list, then countries, cities and channels, and stops at the
        // first source that knows the DNS for this protocol. An exception from the smart-connect
        // check lands in the catch and returns false without trying the other sources.
        try {
            if (isIKevDNSExistInSmartConnect(dns, protocol)) {
                return true;
            }

            if (isIKevDNSExistInCountry(dns, protocol)) {
                return true;
            }

            if (isIKevDNSExistInCity(dns, protocol)) {
                return true;
            }

            if (isIKevDNSExistInChannel(dns, protocol)) {
                return true;
            }

            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * @param inventoryCountryList: InventoryCountry list
     * @param dns:                  String (dns String)
     * @param protocol:             Protocol object
     * @return String Configuration Version exist in dataCenter and protocol for Country
     */
    @VisibleForTesting(otherwise = 3)
    String getConfigurationVersionFromCountryDNS(
            List<InventoryCountry> inventoryCountryList, final String dns, final Protocol protocol) {
        // Walks countries in list order and, in each, the first protocol mapping with the
        // protocol's code. The first DNS entry whose name matches ignoring case ends the scan, and
        // its configuration version is returned. No match, a null list or any exception gives an
        // empty string.
        try {
            if (inventoryCountryList != null) {
                InventoryDns inventoryDnsItemFinal = null;

                for (int i = 0; i < inventoryCountryList.size(); i++) {
                    InventoryProtocolMap protocolMap =
                            Linq.stream(inventoryCountryList.get(i).getProtocolMapping())
                                    .where(
                                            inventoryProtocolMap ->
                                                    inventoryProtocolMap
                                                            .getProtocol()
                                                            .equals(protocol.getProtocol()))
                                    .firstOrNull();
                    if (protocolMap != null) {
                        InventoryDns inventoryDnsItem =
                                Linq.stream(protocolMap.getDns())
                                        .where(item -> item.getName().equalsIgnoreCase(dns))
                                        .firstOrNull();

                        if (inventoryDnsItem != null) {
                            inventoryDnsItemFinal = inventoryDnsItem;
                            break;
                        }
                    }
                }

                if (inventoryDnsItemFinal == null) {
                    return "";
                }

                return inventoryDnsItemFinal.getConfigurationVersion();
            }
            return "";
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * @param inventoryCityList: InventoryCity list
     * @param dns:               String (dns String)
     * @param protocol:          Protocol object
     * @return String Configuration Version exist in dataCenter and protocol for City
     */
    @VisibleForTesting(otherwise = 3)
    String getConfigurationVersionFromCityDNS(
            List<InventoryCity> inventoryCityList, final String dns, final Protocol protocol) {
        // Same scan as the country version, over cities in list order.
        try {
            if (inventoryCityList != null) {
                InventoryDns inventoryDnsItemFinal = null;

                for (int i = 0; i < inventoryCityList.size(); i++) {
                    InventoryProtocolMap protocolMap =
                            Linq.stream(inventoryCityList.get(i).getProtocolMapping())
                                    .where(
                                            inventoryProtocolMap ->
                                                    inventoryProtocolMap
                                                            .getProtocol()
                                                            .equals(protocol.getProtocol()))
                                    .firstOrNull();
                    if (protocolMap != null) {
                        InventoryDns inventoryDnsItem =
                                Linq.stream(protocolMap.getDns())
                                        .where(item -> item.getName().equalsIgnoreCase(dns))
                                        .firstOrNull();

                        if (inventoryDnsItem != null) {
                            inventoryDnsItemFinal = inventoryDnsItem;
                            break;
                        }
                    }
                }

                if (inventoryDnsItemFinal == null) {
                    return "";
                }

                return inventoryDnsItemFinal.getConfigurationVersion();
            }
            return "";
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * @param inventoryChannelsList: InventoryChannel list
     * @param dns:                   String (dns String)
     * @param protocol:              Protocol object
     * @return String Configuration Version exist in dataCenter and protocol for Channel
     */
    @VisibleForTesting(otherwise = 3)
    String getConfigurationVersionFromChannelDNS(
            List<InventoryChannel> inventoryChannelsList, final String dns, final Protocol protocol) {
        // Same scan as the country version, over channels in list order.
        try {
            if (inventoryChannelsList != null) {
                InventoryDns inventoryDnsItemFinal = null;

                for (int i = 0; i < inventoryChannelsList.size(); i++) {
                    InventoryProtocolMap protocolMap =
                            Linq.stream(inventoryChannelsList.get(i).getProtocolMapping())
                                    .where(
                                            inventoryProtocolMap ->
                                                    inventoryProtocolMap
                                                            .getProtocol()
                                                            .equals(protocol.getProtocol()))
                                    .firstOrNull();
                    if (protocolMap != null) {
                        InventoryDns inventoryDnsItem =
                                Linq.stream(protocolMap.getDns())
                                        .where(item -> item.getName().equalsIgnoreCase(dns))
                                        .firstOrNull();

                        if (inventoryDnsItem != null) {
                            inventoryDnsItemFinal = inventoryDnsItem;
                            break;
                        }
                    }
                }

                if (inventoryDnsItemFinal == null) {
                    return "";
                }

                return inventoryDnsItemFinal.getConfigurationVersion();
            }
            return "";
        } catch (Exception ex) {
            return "";
        }
    }

    //Server DNS

    /**
     * For dialing with DNS/Host Name
     *
     * @param mLocalFileData:     LocalInventory Data
     * @param vpnProperties:      VPNPRoperties
     * @return Server : Server Object
     */
    @VisibleForTesting(otherwise = 3)
    Server getServerForDNSDialingForCountry(
            InventoryResponse mLocalFileData, VPNProperties vpnProperties) {
        // Dials the VPNProperties country with its primary protocol, using the given inventory's
        // countries and OpenVPN configurations. This layer catches exceptions, including those
        // raised inside the DNS filtering, and returns null for them.
        try {
            if (mLocalFileData != null) {
                Server server =
                        getServerForDNSDialingFromInventoryCountry(
                                mLocalFileData.getBody().getCountries(),
                                mLocalFileData.getBody().getOvpnConfiguration(),
                                vpnProperties.getCountry(),
                                vpnProperties.getProtocol(),
                                vpnProperties);
                return server;
            } else {
                return null;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * For dialing with DNS/Host Name
     *
     * @param mLocalFileData:     LocalInventory Data
     * @param vpnProperties:      VPNPRoperties
     * @return Server : Server Object
     */
    @VisibleForTesting(otherwise = 3)
    Server getServerForDNSDialingForCity(
            InventoryResponse mLocalFileData, VPNProperties vpnProperties) {
        // City counterpart of the country entry point: uses the VPNProperties city and primary
        // protocol, and catches exceptions the same way.
        try {
            if (mLocalFileData != null) {
                Server server =
                        getServerForDNSDialingFromInventoryCity(
                                mLocalFileData.getBody().getCities(),
                                mLocalFileData.getBody().getOvpnConfiguration(),
                                vpnProperties.getCity(),
                                vpnProperties.getProtocol(),
                                vpnProperties);
                return server;
            } else {
                return null;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * For dialing with DNS/Host Name
     *
     * @param mLocalFileData: LocalInventory Data
     * @param vpnProperties:  VPNPRoperties
     * @return Server : Server Object
     */
    @VisibleForTesting(otherwise = 3)
    Server getServerForDNSDialingForChannel(
            InventoryResponse mLocalFileData, VPNProperties vpnProperties) {
        // Channel counterpart of the country entry point: uses the VPNProperties channel and
        // primary protocol, and catches exceptions the same way.
        try {
            if (mLocalFileData != null) {
                Server server =
                        getServerForDNSDialingFromInventoryChannel(
                                mLocalFileData.getBody().getChannels(),
                                mLocalFileData.getBody().getOvpnConfiguration(),
                                vpnProperties.getChannel(),
                                vpnProperties.getProtocol(),
                                vpnProperties);
                return server;
            } else {
                return null;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * For dialing with DNS/Host Name
     *
     * @param mLocalFileData:     LocalInventory Data
     * @param smartConnectTags:   SmartConnect POJO
     * @param protocol:           Protocol
     * @return Server : Server Object
     */
    @Deprecated(since = "6.0.0", forRemoval = true)
    @VisibleForTesting(otherwise = 3)
    Server getSmartConnectForDNSDialing(
            InventoryResponse mLocalFileData, List<String> smartConnectTags, Protocol protocol) {
        // Null-guarded wrapper that looks up a smart-connect server in the given inventory for the
        // tags and protocol.
        try {
            if (mLocalFileData != null) {
                Server server =
                        getServerForDNSDialingFromInventorySmartConnect(
                                mLocalFileData.getBody().getSmartConnect(),
                                mLocalFileData.getBody().getOvpnConfiguration(),
                                smartConnectTags,
                                protocol);
                return server;
            } else {
                return null;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * For dialing with DNS/Host Name
     *
     * @param inventorySmartConnect:   List<InventorySmartConnect></InventorySmartConnect>
     * @param ovpnConfigurationList: List<InventoryOvpnConfiguration></InventoryOvpnConfiguration>
     * @param smartConnectTags: List<String></String>
     * @param protocol              Protocol
     * @return Server object
     */
    @Deprecated(since = "6.0.0", forRemoval = true)
    @VisibleForTesting
    Server getServerForDNSDialingFromInventorySmartConnect(
            List<InventorySmartConnect> inventorySmartConnect,
            List<InventoryOvpnConfiguration> ovpnConfigurationList,
            List<String> smartConnectTags,
            Protocol protocol) {
        // Picks the first smart-connect entry with the requested protocol code whose tag list
        // contains every requested tag. An entry without tags never matches, and an empty tag list
        // matches any tagged entry. Example: requested [a, b] matches an entry tagged [a, b, c]
        // but not one tagged [a]. An entry with a null protocol code throws, and the catch turns
        // that into null.
        try {
            if (inventorySmartConnect == null || protocol == null) {
                return null;
            } else {
                InventorySmartConnect server =
                        Linq.stream(inventorySmartConnect)
                                .where(
                                        item -> {
                                            if (item != null
                                                    && item.getProtocol().equals(protocol.getProtocol())) {
                                                if (item.getTags() != null) {
                                                    return item.getTags().containsAll(smartConnectTags);
                                                } else {
                                                    return false;
                                                }
                                            } else {
                                                return false;
                                            }
                                        })
                                .firstOrNull();
                if (server != null) {
                    Connection mConnection = new Connection();
                    mConnection.mUseUdp = false;
                    String configuration =
                            getOvpnConfigurationFromLocal(
                                    ovpnConfigurationList, server.getConfigurationVersion(), protocol);
                    // IKEV needs no OpenVPN configuration, so the configuration looked up above is
                    // ignored on this branch.
                    if (protocol.getProtocol().equals("IKEV")) {
                        Server serverIkev = new Server();
                        serverIkev.setHost(server.getDns());
                        serverIkev.setProtocol(protocol.getProtocol());
                        serverIkev.setSpeedTestMethod(LOCAL_SPEED_TEST_METHOD);
                        if (protocol.getDefaultPortNumber() != null) {
                            if (protocol.getDefaultPortNumber() > 0) {
                                serverIkev.setPortNumber(String.valueOf(protocol.getDefaultPortNumber()));
                                return serverIkev;
                            } else {
                                return serverIkev;
                            }
                        } else {
                            return serverIkev;
                        }
                    } else {
                        // Without a configuration for this version and protocol there is nothing
                        // to dial, so null is returned instead of an incomplete server.
                        if (TextUtils.isEmpty(configuration)) {
                            return null;
                        } else {
                            Server serverOpenVPN = new Server();
                            serverOpenVPN.setHost(server.getDns());
                            serverOpenVPN.setConfigurationVersion(server.getConfigurationVersion());
                            serverOpenVPN.setProtocol(protocol.getProtocol());
                            if (serverOpenVPN.getProtocol().equals("UDP")) {
                                mConnection.mUseUdp = true;
                            }
                            serverOpenVPN.setConfiguration(configuration);
                            serverOpenVPN.setMultiPort(server.isMultiPort());
                            serverOpenVPN.setSpeedTestMethod(LOCAL_SPEED_TEST_METHOD);

                            // The acknowledgement host is the first global acknowledgement server
                            // when that list has entries.
                            if (atomManager.mAcknowledgementServerInventoryList != null
                                    && !atomManager.mAcknowledgementServerInventoryList.isEmpty()) {
                                serverOpenVPN.setAcknowledgementServer(
                                        atomManager.mAcknowledgementServerInventoryList.get(0).getDns());
                            }

                            // The port comes from the protocol's default port when it is positive,
                            // not from the smart-connect entry. Otherwise the Server keeps its own
                            // default.
                            if (protocol.getDefaultPortNumber() != null) {
                                if (protocol.getDefaultPortNumber() > 0) {
                                    serverOpenVPN.setPortNumber(String.valueOf(protocol.getDefaultPortNumber()));
                                    return serverOpenVPN;
                                } else {
                                    return serverOpenVPN;
                                }
                            } else {
                                return serverOpenVPN;
                            }
                        }
                    }
                } else {
                    return null;
                }
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * For dialing with DNS/Host Name
     *
     * @param inventoryCountryList: List<InventoryCountry></InventoryCountry>
     * @param country:              Country
     * @param ovpnConfigurationList: List<InventoryOvpnConfiguration></InventoryOvpnConfiguration>
     * @param protocol:             Protocol
     * @param vpnProperties:        VPNProperties
     * @return Server object
     */
    @VisibleForTesting
    Server getServerForDNSDialingFromInventoryCountry(
            List<InventoryCountry> inventoryCountryList,
            List<InventoryOvpnConfiguration> ovpnConfigurationList,
            com.lorrovia.core.models.Country country,
            Protocol protocol,
            VPNProperties vpnProperties) {

        // Finds the inventory country with the requested country code, gathers the DNS entries of
        // every protocol mapping with the requested code into a new list, and passes that list on
        // for filtering. Returns null when inputs are missing, the country is unknown, no mapping
        // matches, or the mappings hold no DNS entries. Exceptions are not caught at this level.
        if (inventoryCountryList == null || country == null || protocol == null) {
            return null;
        }
        InventoryCountry inventoryCountry =
                Linq.stream(inventoryCountryList)
                        .where(
                                item ->
                                        (item != null
                                                && item.getCountry() != null
                                                && item.getCountry().equals(country.getCountry())))
                        .firstOrNull();
        if (inventoryCountry == null) {
            return null;
        }
        Stream<InventoryProtocolMap> mInventoryProtocolMapList =
                Linq.stream(inventoryCountry.getProtocolMapping())
                        .where(
                                item ->
                                        ((item != null
                                                && item.getProtocol() != null
                                                && (item.getProtocol()
                                                .equals(protocol.getProtocol())))));
        if (mInventoryProtocolMapList != null) {
            List<InventoryProtocolMap> mInventoryProtocolMapFinalList =
                    mInventoryProtocolMapList.toList();
            if (mInventoryProtocolMapFinalList.isEmpty()) {
                return null;
            }

            List<InventoryDns> mInventoryDnsList = new ArrayList<>();

            for (InventoryProtocolMap protocolMapItem :
                    mInventoryProtocolMapFinalList) {
                // Several mappings may carry the same protocol code. Their DNS lists are joined in
                // mapping order, and that order later decides which entry buildLFOServer reaches
                // first.
                mInventoryDnsList.addAll(protocolMapItem.getDns());
            }

            if (mInventoryDnsList.isEmpty()) {
                return null;
            }

            return prepareDNSListAndReturnLFOServer(
                    mInventoryDnsList,
                    ovpnConfigurationList,
                    protocol,
                    vpnProperties,
                    false);
        }
        return null;
    }

    /**
     * For dialing with DNS/Host Name
     *
     * @param inventoryCitiesList: List<InventoryCity></InventoryCity>
     * @param city:                City
     * @param ovpnConfigurationList: List<InventoryOvpnConfiguration></InventoryOvpnConfiguration>
     * @param protocol:             Protocol
     * @param vpnProperties:        VPNProperties
     * @return Server object
     */
    @VisibleForTesting
    Server getServerForDNSDialingFromInventoryCity(
            List<InventoryCity> inventoryCitiesList,
            List<InventoryOvpnConfiguration> ovpnConfigurationList,
            com.lorrovia.core.models.City city,
            Protocol protocol,
            VPNProperties vpnProperties) {

        // Same flow as the country version, but the city is matched by numeric id and its
        // mappings' DNS lists are joined in the same way.
        if (inventoryCitiesList == null || city == null || protocol == null) {
            return null;
        }
        InventoryCity inventoryCity =
                Linq.stream(inventoryCitiesList)
                        .where(
                                item ->
                                        (item != null && city != null && item.getId() == city.getId()))
                        .firstOrNull();
        if (inventoryCity == null) {
            return null;
        }
        Stream<InventoryProtocolMap> mInventoryProtocolMapList =
                Linq.stream(inventoryCity.getProtocolMapping())
                        .where(
                                item ->
                                        ((item != null
                                                && item.getProtocol() != null
                                                && (item.getProtocol()
                                                .equals(protocol.getProtocol())))));
        if (mInventoryProtocolMapList != null) {
            List<InventoryProtocolMap> mInventoryProtocolMapFinalList =
                    mInventoryProtocolMapList.toList();
            if (mInventoryProtocolMapFinalList.isEmpty()) {
                return null;
            }

            List<InventoryDns> mInventoryDnsList = new ArrayList<>();

            for (InventoryProtocolMap protocolMapItem :
                    mInventoryProtocolMapFinalList) {
                mInventoryDnsList.addAll(protocolMapItem.getDns());
            }

            if (mInventoryDnsList.isEmpty()) {
                return null;
            }

            return prepareDNSListAndReturnLFOServer(
                    mInventoryDnsList,
                    ovpnConfigurationList,
                    protocol,
                    vpnProperties,
                    false);
        }
        return null;
    }

    /**
     * For dialing with DNS/Host Name
     *
     * @param inventoryChannelsList: List<InventoryChannel></InventoryChannel>
     * @param channel:               Channel
     * @param ovpnConfigurationList: List<InventoryOvpnConfiguration></InventoryOvpnConfiguration>
     * @param protocol:              Protocol
     * @param vpnProperties:         VPNProperties
     * @return Server object
     */
    @VisibleForTesting
    Server getServerForDNSDialingFromInventoryChannel(
            List<InventoryChannel> inventoryChannelsList,
            List<InventoryOvpnConfiguration> ovpnConfigurationList,
            Channel channel,
            Protocol protocol,
            VPNProperties vpnProperties) {

        // Same flow as the country version, but the channel is matched by id with equals.
        if (inventoryChannelsList == null || channel == null || protocol == null) {
            return null;
        }
        InventoryChannel inventoryChannel =
                Linq.stream(inventoryChannelsList)
                        .where(
                                item -> (item != null && item.getId() != null && item.getId().equals(channel.getId())))
                        .firstOrNull();
        if (inventoryChannel == null) {
            return null;
        }
        Stream<InventoryProtocolMap> mInventoryProtocolMapList =
                Linq.stream(inventoryChannel.getProtocolMapping())
                        .where(
                                item ->
                                        ((item != null
                                                && item.getProtocol() != null
                                                && (item.getProtocol()
                                                .equals(protocol.getProtocol())))));
        if (mInventoryProtocolMapList != null) {
            List<InventoryProtocolMap> mInventoryProtocolMapFinalList =
                    mInventoryProtocolMapList.toList();
            if (mInventoryProtocolMapFinalList.isEmpty()) {
                return null;
            }

            List<InventoryDns> mInventoryDnsList = new ArrayList<>();

            for (InventoryProtocolMap protocolMapItem :
                    mInventoryProtocolMapFinalList) {
                mInventoryDnsList.addAll(protocolMapItem.getDns());
            }

            if (mInventoryDnsList.isEmpty()) {
                return null;
            }

            // true marks the channel path, so the acknowledgement host comes from the global list
            // rather than from the chosen DNS entry.
            return prepareDNSListAndReturnLFOServer(
                    mInventoryDnsList,
                    ovpnConfigurationList,
                    protocol,
                    vpnProperties,
                    true);
        }
        return null;
    }

    /**
     * @param localData: InventoryResponse object
     * @return: InventoryDefaultAccount
     */
    @VisibleForTesting(otherwise = 3)
    InventoryDefaultAccount getDefaultAccountFromLocal(final InventoryResponse localData) {
        // Returns the first default account listed in the body. It returns null when the data, the
        // body or the list is missing, or when the list is empty.
        try {
            if (localData == null) {
                return null;
            } else if (localData.getBody() == null) {
                return null;
            } else if (localData.getBody().getDefaultAccount() == null) {
                return null;
            } else if (localData.getBody().getDefaultAccount().size() <= 0) {
                return null;
            } else {
                InventoryDefaultAccount mDefaultAccount = localData.getBody().getDefaultAccount().get(0);
                return mDefaultAccount;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @param localData: InventoryResponse object
     * @return: InventoryDefaultCountry
     */
    @VisibleForTesting(otherwise = 3)
    InventoryDefaultCountry getDefaultCountryFromLocal(final InventoryResponse localData) {
        // Returns the first default country listed in the body, with the same null rules as the
        // default account.
        try {
            if (localData == null) {
                return null;
            } else if (localData.getBody() == null) {
                return null;
            } else if (localData.getBody().getDefaultCountries() == null) {
                return null;
            } else if (localData.getBody().getDefaultCountries().isEmpty()) {
                return null;
            } else {
                InventoryDefaultCountry mDefaultCountry = localData.getBody().getDefaultCountries().get(0);
                return mDefaultCountry;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @param localData: InventoryResponse object
     * @return: PolicyJsonResponse
     */
    @VisibleForTesting(otherwise = 3)
    PolicyJsonResponse getDefaultPolicy(final InventoryResponse localData) {
        // Returns the body's default policy, or null when the data, the body or the policy is
        // missing.
        try {
            if (localData == null) {
                return null;
            } else if (localData.getBody() == null) {
                return null;
            } else if (localData.getBody().getDefaultPolicy() == null) {
                return null;
            } else {
                PolicyJsonResponse mDefaultPolicy = localData.getBody().getDefaultPolicy();
                if (mDefaultPolicy == null) {
                    return null;
                }
                return mDefaultPolicy;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return VPNCredentials
     */
    @VisibleForTesting(otherwise = 3)
    VPNCredentials getDefaultAccount() {
        // Builds credentials from the file's first default account. Both the username and the
        // stored password must be non-empty. The password goes through getDCP before use, so a
        // decryption failure returns null instead of credentials.
        try {
            if (getLocalFileData() == null) {
                return null;
            }

            InventoryDefaultAccount mDefaultAccountTemp =
                    getDefaultAccountFromLocal(getLocalFileData());
            if (mDefaultAccountTemp == null) {
                return null;
            } else if (TextUtils.isEmpty(mDefaultAccountTemp.getVpnUsername())) {
                return null;
            } else if (TextUtils.isEmpty(mDefaultAccountTemp.getVpnPassword())) {
                return null;
            } else {
                VPNCredentials mVpnCredentials =
                        new VPNCredentials(
                                mDefaultAccountTemp.getVpnUsername(),
                                getDCP(mDefaultAccountTemp.getVpnPassword()));
                return mVpnCredentials;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return Country
     */
    @VisibleForTesting(otherwise = 3)
    com.lorrovia.core.models.Country getDefaultCountry() {
        // Looks up the file's default country code in atomManager.mCountryList, so it finds
        // something only after populateInventoryFromLocal has built that list. Any exception in
        // the lookup returns null.
        try {
            if (getLocalFileData() == null) {
                return null;
            }

            InventoryDefaultCountry mDefaultCountryTemp =
                    getDefaultCountryFromLocal(getLocalFileData());
            if (mDefaultCountryTemp == null) {
                return null;
            } else if (TextUtils.isEmpty(mDefaultCountryTemp.getCountry())) {
                return null;
            } else {
                com.lorrovia.core.models.Country mDefaultCountry =
                        Linq.stream(atomManager.mCountryList)
                                .where(
                                        country ->
                                                country.getCountry().equals(mDefaultCountryTemp.getCountry()))
                                .firstOrNull();
                return mDefaultCountry;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return Country
     */
    @VisibleForTesting(otherwise = 3)
    com.lorrovia.core.models.Country getDefaultCountryFromPolicy() {
        // Uses the first country of the file's default policy and matches its ISO code against the
        // country-code field of each model country in atomManager.mCountryList. Returns null when
        // the policy has no countries, nothing matches or the lookup throws.
        try {
            if (getLocalFileData() == null) {
                return null;
            }

            PolicyJsonResponse mDefaultPolicy =
                    getDefaultPolicy(getLocalFileData());
            if (mDefaultPolicy == null) {
                return null;
            } else if (mDefaultPolicy.getCountry() == null) {
                return null;
            } else if (mDefaultPolicy.getCountry().size() <= 0) {
                return null;
            } else {
                com.lorrovia.core.models.Country mDefaultCountry =
                        Linq.stream(atomManager.mCountryList)
                                .where(
                                        country ->
                                                country.getCountry().equals(mDefaultPolicy.getCountry().get(0).getIsoCode()))
                                .firstOrNull();
                return mDefaultCountry;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /*OFFLINE ACTIONS FUNCTIONALITIES*/

    /**
     * @param mContext:         Context
     * @param newFileContent:   content
     * @param inventoryFileTag: file name
     */
    @VisibleForTesting(otherwise = 3)
    void saveContentToLocalAppFile(
            final Context mContext, final String newFileContent, final String inventoryFileTag) {
        // Writes the content to the files directory under the given name, replacing any old file,
        // then re-parses it for the two known names so the in-memory copy matches the disk. The
        // AtomManager lists are not rebuilt here. Empty content writes nothing. If parsing fails,
        // the stored object becomes null even though the text was written.
        FileWriter writer = null;
        if (!TextUtils.isEmpty(newFileContent)) {
            try {
                writer = new FileWriter(new File(mContext.getFilesDir(), inventoryFileTag));
                writer.write(newFileContent);
                writer.close();

                if (inventoryFileTag.equalsIgnoreCase("localdata.json")) {
                    setLocalFileData(getLocalData(newFileContent));
                } else if (inventoryFileTag.equalsIgnoreCase("remoteconfig.json")) {
                    setRemoteConfigData(getRemoteConfigData(newFileContent));
                }

            } catch (Exception ex) {
            } finally {
                // Closing an already closed writer has no effect, so this second close matters
                // only when write threw before the first close.
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        // do nothing
                    }
                }
            }
        }
    }

    /**
     * @param mServerQueue:                  Queue LinkedList Server object
     * @param mVpnProperties:                VPNProperties
     * @param secondaryProtocolLocalCity:    Protocol
     * @param tertiaryProtocolLocalCity:     Protocol
     */
    @VisibleForTesting(otherwise = 3)
    void populateServersFromLocalCity(
            VPNProperties mVpnProperties,
            Protocol secondaryProtocolLocalCity,
            Protocol tertiaryProtocolLocalCity,
            Queue<Server> mServerQueue) {
        // Fills the dial queue for the selected city. It builds the primary protocol's server,
        // then the secondary and tertiary when they are given, queues each one that was built, and
        // then adds the IP-based copies. Example: a queue holding four plus primary and secondary
        // servers reaches six and stops before the tertiary and the IP pass.
        com.lorrovia.core.models.City city = mVpnProperties.getCity();
        Protocol protocol = mVpnProperties.getProtocol();
        // Counting from the queue's current length means servers queued by an earlier fill count
        // toward the six-server cap.
        size = mServerQueue.size();

        if (atomManager.mCityInventoryList != null) {
            Server serverForDNSDialingPrimaryRetry =
                    getServerForDNSDialingFromInventoryCity(
                            atomManager.mCityInventoryList,
                            atomManager.mOvpnConfigurationList,
                            city,
                            protocol,
                            mVpnProperties);

            // Each server is added only when it was built, size grows with it, and the cap check
            // follows each addition.
            if (serverForDNSDialingPrimaryRetry != null) {
                mServerQueue.add(serverForDNSDialingPrimaryRetry);
                size += 1;
            }

            if (isServerQueCompletelyFilled()) {
                return;
            }

            Server serverForDNSDialingSecondaryRetry = null;

            if (secondaryProtocolLocalCity != null) {
                serverForDNSDialingSecondaryRetry =
                        getServerForDNSDialingFromInventoryCity(
                                atomManager.mCityInventoryList,
                                atomManager.mOvpnConfigurationList,
                                city,
                                secondaryProtocolLocalCity,
                                mVpnProperties);

                if (serverForDNSDialingSecondaryRetry != null) {
                    mServerQueue.add(serverForDNSDialingSecondaryRetry);
                    size += 1;
                }

                if (isServerQueCompletelyFilled()) {
                    return;
                }
            }

            Server serverForDNSDialingTertiaryRetry = null;
            if (tertiaryProtocolLocalCity != null) {

                serverForDNSDialingTertiaryRetry =
                        getServerForDNSDialingFromInventoryCity(
                                atomManager.mCityInventoryList,
                                atomManager.mOvpnConfigurationList,
                                city,
                                tertiaryProtocolLocalCity,
                                mVpnProperties);

                if (serverForDNSDialingTertiaryRetry != null) {
                    mServerQueue.add(serverForDNSDialingTertiaryRetry);
                    size += 1;
                }

                if (isServerQueCompletelyFilled()) {
                    return;
                }
            }

            // The IP pass gets the same three references, including null for any protocol that
            // produced no server.
            populateServersWithIPFromLocal(
                    serverForDNSDialingPrimaryRetry,
                    serverForDNSDialingSecondaryRetry,
                    serverForDNSDialingTertiaryRetry);
        }
    }

    /**
     * @param mServerQueue:                Queue LinkedList Server object
     * @param mVpnProperties:              VPNProperties
     * @param secondaryProtocolLocal:      Protocol
     * @param tertiaryProtocolLocal:       Protocol
     */
    @VisibleForTesting(otherwise = 3)
    void populateServersFromLocalCountry(
            VPNProperties mVpnProperties,
            Protocol secondaryProtocolLocal,
            Protocol tertiaryProtocolLocal,
            Queue<Server> mServerQueue) {
        // Country counterpart of the city fill: same order, the same six-server cap and the same
        // IP pass, with servers built from the country inventory.
        com.lorrovia.core.models.Country country = mVpnProperties.getCountry();
        Protocol protocol = mVpnProperties.getProtocol();
        size = mServerQueue.size();

        if (atomManager.mCountryInventoryList != null) {
            Server serverForDNSDialingPrimaryRetry =
                    getServerForDNSDialingFromInventoryCountry(
                            atomManager.mCountryInventoryList,
                            atomManager.mOvpnConfigurationList,
                            country,
                            protocol,
                            mVpnProperties);

            if (serverForDNSDialingPrimaryRetry != null) {
                mServerQueue.add(serverForDNSDialingPrimaryRetry);
                size += 1;
            }

            if (isServerQueCompletelyFilled()) {
                return;
            }

            Server serverForDNSDialingSecondaryRetry = null;

            if (secondaryProtocolLocal != null) {

                serverForDNSDialingSecondaryRetry =
                        getServerForDNSDialingFromInventoryCountry(
                                atomManager.mCountryInventoryList,
                                atomManager.mOvpnConfigurationList,
                                country,
                                secondaryProtocolLocal,
                                mVpnProperties);

                if (serverForDNSDialingSecondaryRetry != null) {
                    mServerQueue.add(serverForDNSDialingSecondaryRetry);
                    size += 1;
                }

                if (isServerQueCompletelyFilled()) {
                    return;
                }
            }

            Server serverForDNSDialingTertiaryRetry = null;
            if (tertiaryProtocolLocal != null) {

                serverForDNSDialingTertiaryRetry =
                        getServerForDNSDialingFromInventoryCountry(
                                atomManager.mCountryInventoryList,
                                atomManager.mOvpnConfigurationList,
                                country,
                                tertiaryProtocolLocal,
                                mVpnProperties);

                if (serverForDNSDialingTertiaryRetry != null) {
                    mServerQueue.add(serverForDNSDialingTertiaryRetry);
                    size += 1;
                }

                if (isServerQueCompletelyFilled()) {
                    return;
                }
            }

            populateServersWithIPFromLocal(
                    serverForDNSDialingPrimaryRetry,
                    serverForDNSDialingSecondaryRetry,
                    serverForDNSDialingTertiaryRetry);
        }
    }

    /**
     * @param mServerQueue:         Queue LinkedList Server object
     * @param mVpnProperties:       VPNProperties
     * @param secondaryProtocol:    Protocol
     * @param tertiaryProtocol:     Protocol
     */
    @VisibleForTesting(otherwise = 3)
    void populateServersFromLocalChannel(
            VPNProperties mVpnProperties,
            Protocol secondaryProtocol,
            Protocol tertiaryProtocol,
            Queue<Server> mServerQueue) {
        // Channel counterpart of the city fill. Channel servers built here use the first global
        // acknowledgement host.
        Channel channel = mVpnProperties.getChannel();
        Protocol protocol = mVpnProperties.getProtocol();
        size = mServerQueue.size();

        if (atomManager.mChannelInventoryList != null) {
            Server serverForDNSDialingPrimaryRetry =
                    getServerForDNSDialingFromInventoryChannel(
                            atomManager.mChannelInventoryList,
                            atomManager.mOvpnConfigurationList,
                            channel,
                            protocol,
                            mVpnProperties);

            if (serverForDNSDialingPrimaryRetry != null) {
                mServerQueue.add(serverForDNSDialingPrimaryRetry);
                size += 1;
            }

            if (isServerQueCompletelyFilled()) {
                return;
            }

            Server serverForDNSDialingSecondaryRetry = null;
            if (secondaryProtocol != null) {

                serverForDNSDialingSecondaryRetry =
                        getServerForDNSDialingFromInventoryChannel(
                                atomManager.mChannelInventoryList,
                                atomManager.mOvpnConfigurationList,
                                channel,
                                secondaryProtocol,
                                mVpnProperties);

                if (serverForDNSDialingSecondaryRetry != null) {
                    mServerQueue.add(serverForDNSDialingSecondaryRetry);
                    size += 1;
                }

                if (isServerQueCompletelyFilled()) {
                    return;
                }
            }

            Server serverForDNSDialingTertiaryRetry = null;
            if (tertiaryProtocol != null) {

                serverForDNSDialingTertiaryRetry =
                        getServerForDNSDialingFromInventoryChannel(
                                atomManager.mChannelInventoryList,
                                atomManager.mOvpnConfigurationList,
                                channel,
                                tertiaryProtocol,
                                mVpnProperties);

                if (serverForDNSDialingTertiaryRetry != null) {
                    mServerQueue.add(serverForDNSDialingTertiaryRetry);
                    size += 1;
                }

                if (isServerQueCompletelyFilled()) {
                    return;
                }
            }

            populateServersWithIPFromLocal(
                    serverForDNSDialingPrimaryRetry,
                    serverForDNSDialingSecondaryRetry,
                    serverForDNSDialingTertiaryRetry);
        }
    }


    /**
     * @param mServerQueue:    Queue LinkedList Server object
     * @param smartTagsList:   SmartConnectTag list
     * @param protocol:        Protocol
     */
    @Deprecated(since = "6.0.0", forRemoval = true)
    @VisibleForTesting(otherwise = 3)
    void populateServersFromLocalSmartConnect(
            List<SmartConnectTag> smartTagsList,
            Protocol protocol,
            Protocol secondaryProtocolLocal,
            Protocol tertiaryProtocolLocal,
            Queue<Server> mServerQueue) {
        // Smart-connect fill. The tag enums are turned into strings with toString for the
        // containment test, and servers come from the smart-connect inventory list. The fill runs
        // only when the country inventory list is loaded.
        size = mServerQueue.size();

        List<String> smartConnectTags = new ArrayList<>();
        if (smartTagsList != null) {
            for (int i = 0; i < smartTagsList.size(); i++) {
                smartConnectTags.add(smartTagsList.get(i).toString());
            }
        }

        if (atomManager.mCountryInventoryList != null) {
            Server serverForDNSDialingPrimaryRetry =
                    getServerForDNSDialingFromInventorySmartConnect(
                            atomManager.mSmartConnectInventoryList,
                            atomManager.mOvpnConfigurationList,
                            smartConnectTags,
                            protocol);

            if (serverForDNSDialingPrimaryRetry != null) {
                mServerQueue.add(serverForDNSDialingPrimaryRetry);
                size += 1;
            }

            if (isServerQueCompletelyFilled()) {
                return;
            }

            Server serverForDNSDialingSecondaryRetry = null;

            if (secondaryProtocolLocal != null) {
                serverForDNSDialingSecondaryRetry =
                        getServerForDNSDialingFromInventorySmartConnect(
                                atomManager.mSmartConnectInventoryList,
                                atomManager.mOvpnConfigurationList,
                                smartConnectTags,
                                secondaryProtocolLocal);
                // Without a primary, the candidate is queued with no comparison.
                if (serverForDNSDialingSecondaryRetry != null) {
                    // skip a server with the same host or the same protocol as the primary one
                    if (serverForDNSDialingPrimaryRetry != null && serverForDNSDialingSecondaryRetry
                            .getHost()
                            .equals(serverForDNSDialingPrimaryRetry.getHost())) {
                        /*do nothing*/
                    } else if (serverForDNSDialingPrimaryRetry != null && serverForDNSDialingSecondaryRetry
                            .getProtocol()
                            .equals(serverForDNSDialingPrimaryRetry.getProtocol())) {
                        /*do nothing*/
                    } else {
                        mServerQueue.add(serverForDNSDialingSecondaryRetry);
                        size += 1;
                    }
                }

                if (isServerQueCompletelyFilled()) {
                    return;
                }
            }

            Server serverForDNSDialingTertiaryRetry = null;
            if (tertiaryProtocolLocal != null) {
                serverForDNSDialingTertiaryRetry =
                        getServerForDNSDialingFromInventorySmartConnect(
                                atomManager.mSmartConnectInventoryList,
                                atomManager.mOvpnConfigurationList,
                                smartConnectTags,
                                tertiaryProtocolLocal);
                if (serverForDNSDialingTertiaryRetry != null) {
                    // skip a server with the same host or the same protocol as the primary one
                    if (serverForDNSDialingPrimaryRetry != null && serverForDNSDialingTertiaryRetry
                            .getHost()
                            .equals(serverForDNSDialingPrimaryRetry.getHost())) {
                        /*do nothing*/
                    } else if (serverForDNSDialingPrimaryRetry != null && serverForDNSDialingTertiaryRetry
                            .getProtocol()
                            .equals(serverForDNSDialingPrimaryRetry.getProtocol())) {
                        /*do nothing*/
                    } else {
                        mServerQueue.add(serverForDNSDialingTertiaryRetry);
                        size += 1;
                    }
                }

                if (isServerQueCompletelyFilled()) {
                    return;
                }
            }

            // The IP pass receives the secondary and tertiary servers even when they were skipped
            // above as duplicates of the primary.
            populateServersWithIPFromLocal(
                    serverForDNSDialingPrimaryRetry,
                    serverForDNSDialingSecondaryRetry,
                    serverForDNSDialingTertiaryRetry);
        }
    }

    /**
     * @param primaryProtocol:              Primary Protocol
     * @param smartTagsList:                SmartConnectTag List
     * @return: if SmartConnect Server exists in List
     */
    @Deprecated(since = "6.0.0", forRemoval = true)
    boolean isSmartConnectServerExist(final Protocol primaryProtocol,
                                      final List<SmartConnectTag> smartTagsList) throws Exception {

        // Reports whether the primary protocol alone yields a smart-connect server for these tags,
        // without queuing anything. An empty or missing smart-connect list returns false at once.
        List<String> smartConnectTags = new ArrayList<>();
        if (smartTagsList != null) {
            for (int i = 0; i < smartTagsList.size(); i++) {
                smartConnectTags.add(smartTagsList.get(i).toString());
            }
        }

        if (atomManager.mSmartConnectInventoryList == null || atomManager.mSmartConnectInventoryList.isEmpty()) {
            return false;
        }

        return getServerForDNSDialingFromInventorySmartConnect(
                        atomManager.mSmartConnectInventoryList,
                        atomManager.mOvpnConfigurationList,
                        smartConnectTags,
                        primaryProtocol) != null;
    }

    /**
     * builds Protocol Switch
     *
     * @param vpnProperties VPNProperties
     */
    @VisibleForTesting(otherwise = 3)
    void buildProtocolSwitch(VPNProperties vpnProperties) {
        // Decides which secondary and tertiary protocols the manager dials with. With switching on
        // and recommended mode set, caller-given protocols are used only when both are present;
        // otherwise the inventory switch is loaded. Without recommended mode, caller-given
        // protocols are kept when they differ from the primary, and the inventory switch is used
        // otherwise. With switching off, only non-null caller protocols are copied, and earlier
        // manager values stay otherwise.
        if (vpnProperties.isProtocolSwitchEnabled()) {
            // protocolList always holds three slots, with null for a missing protocol. Nulls are
            // dropped, so after distinct() a size above 1 means a secondary or tertiary protocol
            // was given. Otherwise the inventory's protocol switch fills them
            // in.
            List<Protocol> protocolList = new ArrayList<>();
            protocolList.add(vpnProperties.getProtocol());
            if (vpnProperties.getSecondaryProtocol() != null) {
                protocolList.add(1, vpnProperties.getSecondaryProtocol());
            } else {
                protocolList.add(1, null);
            }

            if (vpnProperties.getTertiaryProtocol() != null) {
                protocolList.add(2, vpnProperties.getTertiaryProtocol());
            } else {
                protocolList.add(2, null);
            }

            // Example: primary P with only a secondary Q set. Recommended mode clears both and
            // loads the inventory switch, while the other mode keeps Q as secondary and sets no
            // tertiary.
            if (vpnProperties.isRecommendedProtocolEnabled) {
                if (vpnProperties.getSecondaryProtocol() != null
                        && vpnProperties.getTertiaryProtocol() != null) {
                    atomManager.setLocalSecondaryProtocol(vpnProperties.getSecondaryProtocol());
                    atomManager.setLocalTertiaryProtocol(vpnProperties.getTertiaryProtocol());
                } else {
                    atomManager.setLocalSecondaryProtocol(null);
                    atomManager.setLocalTertiaryProtocol(null);
                    buildLocalProtocolSwitch(vpnProperties.getProtocol());
                }
            } else {
                // Example: primary P with a secondary that is also P and no tertiary collapses to
                // [P], so the inventory switch is loaded even though a secondary was set.
                List<Protocol> protocolSwitchList = Linq.stream(protocolList).where(item -> item != null).distinct().toList();

                atomManager.setLocalSecondaryProtocol(null);
                atomManager.setLocalTertiaryProtocol(null);

                if (protocolSwitchList != null && protocolSwitchList.size() > 1) {
                    if (vpnProperties.getSecondaryProtocol() != null) {
                        atomManager.setLocalSecondaryProtocol(vpnProperties.getSecondaryProtocol());
                    }
                    if (vpnProperties.getTertiaryProtocol() != null) {
                        atomManager.setLocalTertiaryProtocol(vpnProperties.getTertiaryProtocol());
                    }
                } else {
                    buildLocalProtocolSwitch(vpnProperties.getProtocol());
                }
            }
        } else {
            if (vpnProperties.getSecondaryProtocol() != null) {
                atomManager.setLocalSecondaryProtocol(vpnProperties.getSecondaryProtocol());
            }
            if (vpnProperties.getTertiaryProtocol() != null) {
                atomManager.setLocalTertiaryProtocol(vpnProperties.getTertiaryProtocol());
            }
        }
    }

    /**
     * finds out protocol switch or protocol order from local file for fail over
     *
     * @param vpnProperties VPNProperties
     * @return List of Protocol
     */
    @VisibleForTesting(otherwise = 3)
    List<Protocol> getProtocolSwitch(VPNProperties vpnProperties) {
        // Matches the inventory protocols against the requested protocol by name.
        List<Protocol> protocols =
                Linq.stream(atomManager.mProtocolList)
                        .where(item -> item.getProtocol().equals(vpnProperties.getProtocol().getProtocol()))
                        .toList();
        // Holds every entry of atomManager.mProtocolList whose code equals the requested
        // protocol's code, or is empty when none does. The inventory's protocol-switch data is not
        // read here.
        return protocols;
    }

    @VisibleForTesting(otherwise = 3)
    Server buildServerForIP(Server serverRef) {
        if (serverRef == null) {
            return null;
        } else {
            try {
                Server server = new Server();
                server.setHost(serverRef.getHost());
                server.setConfigurationVersion(serverRef.getConfigurationVersion());
                server.setConfiguration(serverRef.getConfiguration());
                server.setProtocol(serverRef.getProtocol());
                server.setMultiPort(serverRef.getMultiPort());
                server.setSpeedTestMethod(LOCAL_SPEED_TEST_METHOD);
                server.setAcknowledgementServer(serverRef.getAcknowledgementServer());
                server.setPortNumber(serverRef.getPortNumber());
                return server;
            } catch (Exception ex) {
                return null;
            }
        }
    }

    /**
     * @param slug : country slug
     * @return: data centers mapped to the country
     */
    List<InventoryDataCenter> getDataCentersByCountrySlug(final String slug) {
        // Resolves a country's data-center references against the manager's data-center list by id
        // and returns new InventoryDataCenter copies in the country's reference order; references
        // with no match are skipped. Returns null when the country is unknown, either list is
        // missing, the manager list is empty or anything throws.
        try {
            List<InventoryDataCenter> mInventoryDataCenterList;
            InventoryCountry mInventoryCountry =
                    getInventoryCountryFromInventoryByCountrySlug(
                            atomManager.mCountryInventoryList, slug);
            if (mInventoryCountry != null && atomManager.mInventoryDataCenterList != null) {
                if (mInventoryCountry.getDataCentersMapping() != null) {
                    // api datacenter
                    if (atomManager.mInventoryDataCenterList != null
                            && !atomManager.mInventoryDataCenterList.isEmpty()) {
                        mInventoryDataCenterList = new ArrayList<>();
                        for (InventoryDataCenter inventoryDataCenter :
                                mInventoryCountry.getDataCentersMapping()) {
                            InventoryDataCenter inventoryDataCenterItem =
                                    Linq.stream(atomManager.mInventoryDataCenterList)
                                            .where(
                                                    new Predicate<InventoryDataCenter>() {
                                                        @Override
                                                        public boolean apply(
                                                                InventoryDataCenter input) {
                                                            if (input != null
                                                                    && input.getId() != null
                                                                    && input.getId()
                                                                    .equals(inventoryDataCenter.getId())) {
                                                                return true;
                                                            } else {
                                                                return false;
                                                            }
                                                        }
                                                    })
                                            .firstOrNull();

                            // A matched data center is copied into a new object, so callers
                            // changing the result do not alter the manager's list. Reachability is
                            // not among the copied fields.
                            if (inventoryDataCenterItem != null) {
                                //cloning
                                InventoryDataCenter item = new InventoryDataCenter();
                                item.setId(inventoryDataCenterItem.getId());
                                item.setName(inventoryDataCenterItem.getName());
                                item.setPingIpAddress(inventoryDataCenterItem.getPingIpAddress());
                                item.setHostName(inventoryDataCenterItem.getHostName());
                                item.setResponseTime(inventoryDataCenterItem.getResponseTime());
                                mInventoryDataCenterList.add(item);
                            }
                        }
                    } else {
                        return null;
                    }

                } else {
                    return null;
                }
            } else {
                return null;
            }
            return mInventoryDataCenterList;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @param cityId : city id
     * @return: data centers mapped to the city
     */
    List<InventoryDataCenter> getDataCentersByCityId(final int cityId) {
        // City counterpart of the country-slug lookup. It resolves the city's data-center map
        // entries by id with the same copying and null rules.
        try {
            List<InventoryDataCenter> mInventoryDataCenterList;
            InventoryCity mInventoryCity =
                    getInventoryCityFromInventoryByCityId(
                            atomManager.mCityInventoryList, cityId);
            if (mInventoryCity != null && atomManager.mInventoryDataCenterList != null) {
                if (mInventoryCity.getDataCentersMapping() != null) {
                    // api datacenter
                    if (atomManager.mInventoryDataCenterList != null
                            && !atomManager.mInventoryDataCenterList.isEmpty()) {
                        mInventoryDataCenterList = new ArrayList<>();
                        for (InventoryDataCenterMap inventoryDataCenterMap :
                                mInventoryCity.getDataCentersMapping()) {
                            InventoryDataCenter inventoryDataCenter =
                                    Linq.stream(atomManager.mInventoryDataCenterList)
                                            .where(
                                                    new Predicate<InventoryDataCenter>() {
                                                        @Override
                                                        public boolean apply(
                                                                InventoryDataCenter input) {
                                                            if (input != null
                                                                    && input.getId() != null
                                                                    && input.getId()
                                                                    .equals(inventoryDataCenterMap.getId())) {
                                                                return true;
                                                            } else {
                                                                return false;
                                                            }
                                                        }
                                                    })
                                            .firstOrNull();

                            if (inventoryDataCenter != null) {
                                //cloning
                                InventoryDataCenter item = new InventoryDataCenter();
                                item.setId(inventoryDataCenter.getId());
                                item.setName(inventoryDataCenter.getName());
                                item.setPingIpAddress(inventoryDataCenter.getPingIpAddress());
                                item.setHostName(inventoryDataCenter.getHostName());
                                item.setResponseTime(inventoryDataCenter.getResponseTime());
                                mInventoryDataCenterList.add(item);
                            }
                        }
                    } else {
                        return null;
                    }

                } else {
                    return null;
                }
            } else {
                return null;
            }
            return mInventoryDataCenterList;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @param list : dataCenters list
     * @return: true if data center are valid
     */
    boolean isValidDataCenters(List<DataCenter> list) {
        // Returns true as soon as one entry has a non-null id and a response time above zero; for
        // example, entries with response times 0 and 35 give true. A null list, an empty list, or
        // a list where every response time is zero gives false.
        if (list == null) {
            return false;
        }
        try {
            for (DataCenter mDataCenter : list) {
                if (mDataCenter != null
                        && mDataCenter.getId() != null
                        && mDataCenter.getResponseTime() > 0) {
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Serializes the policy with Common.getJSON and hands the text to
     * OfflineDataProvider.updateFile under the given name.
     */
    public void savePolicyJsonToLocal(
            Context context, String fileName, PolicyJsonResponse policyJsonResponse) {
        String json = Common.getJSON(policyJsonResponse);
        new OfflineDataProvider(context).updateFile(fileName, json);
    }

    /**
     * Reads the named file through OfflineDataProvider and parses it into a PolicyJsonResponse. A
     * null context, a read failure or a parse failure returns null.
     */
    public PolicyJsonResponse getPolicyJsonFromLocal(Context context, String fileName) {
        if (context == null) {
            return null;
        } else {
            try {
                String json = new OfflineDataProvider(context).read(fileName);
                return Common.getObjectFromGSON(json, PolicyJsonResponse.class);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
    }
}
