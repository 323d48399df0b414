/*
 * Holds the settings for one VPN connection attempt and builds them through the nested Builder.
 * Each Builder constructor fixes one dial target (country, city, channel, dedicated host,
 * dedicated VPS, dedicated DNS list, smart connect tags or PSK) and checks it through
 * Preconditions. For several targets, when no protocol is given, it fills the primary, secondary
 * and tertiary protocols from the AtomManager policy or from the local default policy. Chained
 * methods then set options, and build() tries the targets in a fixed order, catching each failed
 * check to fall through to the next private constructor. Each of those constructors sets
 * connectionType, clears the fields of the other targets and normalises the split-tunnel flags,
 * and most of them also normalise the port flags. The country, city and channel constructors may
 * then swap the primary protocol for a policy override or for the last successfully dialed one.
 */
package com.lorrovia.sdk.android;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;

import br.com.zbra.androidlinq.Linq;

import com.lorrovia.core.exceptions.AtomValidationException;
import com.lorrovia.core.models.Channel;
import com.lorrovia.core.models.DedicatedDNS;
import com.lorrovia.core.models.DedicatedVPS;
import com.lorrovia.core.models.ExperimentProperties;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.core.models.SmartConnectTag;
import com.lorrovia.core.models.UserType;
import com.lorrovia.sdk.android.common.AtomPreferences;
import com.lorrovia.sdk.android.common.AtomValidations;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.common.Preconditions;
import com.lorrovia.sdk.android.connection.speedTest.SpeedTestPSK;
import com.lorrovia.sdk.android.connection.speedTest.SpeedTestParams;
import com.lorrovia.sdk.android.connection.speedTest.SpeedTestStrategy;
import com.lorrovia.sdk.android.shield.states.AtomShieldFeature;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Specifies properties required by {@link VPNManager} to establish VPN Connection.
 */
@SuppressWarnings("unused")
public class VPNProperties {
    /**
     * Pre-shared key. Only the PSK constructor stores it, and strategy() returns SpeedTestPSK
     * whenever it is non-empty and SpeedTestParams otherwise.
     */
    String mPSK;
    /**
     * Data center ids, copied from the builder only by the country/city constructor. The channel
     * and PSK constructors set it to null, and the others leave it null.
     */
    int[] sDataCenters;
    boolean useOptimization;
    boolean isFreeUser;
    /**
     * Set true only by the smart-connect constructor. Every other constructor either sets it false
     * or leaves this false initializer.
     */
    boolean isSmartConnectEnabled = false;
    /**
     * Split and reverse split tunneling are kept exclusive. Each constructor clears the reverse
     * flag when the plain flag was passed true, and clears the plain flag when the reverse flag
     * was passed true.
     */
    boolean isSplitTunnelingEnabled = false;
    public boolean isReverseSplitTunnelingEnabled = false;
    /**
     * Most constructors apply one port rule. With multi port off, automatic port is forced off and
     * manualPortNumber is forced to 0. With automatic port on, manualPortNumber is forced to 0. A
     * value such as 8080 survives only when multi port is on and automatic port is off.
     */
    boolean isMultiPortEnabled = false;
    boolean isAutomaticPortEnabled = false;
    int manualPortNumber = 0;
    /**
     * Read inside the manual, first configuration-based, dedicated DNS and dedicated VPS
     * constructors after port normalisation. When it is true there, isAutomaticPortEnabled is
     * turned on whatever the multi-port flag says.
     */
    boolean isMultiPortSupported;
    /**
     * Server type. The builders set "linux" for IKEV dedicated hosts, take it from the VPS, or
     * require it in the four-argument host constructor. Only the smart-connect, manual-host and
     * VPS constructors store it.
     */
    private String serverType;
    /**
     * Host name for manual connections. The country, city, channel, smart-connect and PSK
     * constructors set it to "", while the DNS, VPS and no-argument ones leave it null.
     */
    String dedicatedHostName;
    /**
     * Package names for split or reverse split tunneling. A constructor stores them only when one
     * of those flags was passed true, so with both flags off this stays null.
     */
    String[] applicationPackages;
    /**
     * OpenVPN configuration text; only the two MANUAL_WITH_CONFIG constructors store it.
     */
    private String configuration;
    /**
     * When this is true in the country/city or channel constructor, isUseFailoverEnabled is forced
     * true whatever the builder asked for.
     */
    boolean useSmartDialing;
    boolean enableIKS;
    /**
     * Tags for the smart-connect target. Every other constructor sets this to null or leaves it
     * null.
     */
    private List<SmartConnectTag> smartConnectTags;
    private List<AtomShieldFeature> atomShieldFeatureList = null;

    /**
     * Defaults to true. Every constructor except the no-argument one copies the builder value,
     * which also defaults to true.
     */
    boolean doCheckInternetConnectivity = true;
    /**
     * Provider filters. Only the country/city and channel constructors keep the builder's list;
     * all other constructors set null.
     */
    List<ServerFilter> serverFilters;
    /**
     * Records which target was built. Every constructor except the no-argument one sets it, and
     * checkIfDialWithLastSuccessfulDialedProtocol reads it to choose which target's protocol list
     * to match against.
     */
    ConnectionType connectionType;
    /**
     * Forced true by the smart-connect, manual, dedicated DNS and VPS constructors, and also
     * whenever smart dialing is on. Otherwise the builder value is kept: for country/city and
     * channel targets without smart dialing, and for PSK.
     */
    boolean isUseFailoverEnabled = true;
    /**
     * Copied by the country/city and channel constructors, then possibly cleared by
     * checkIfDialWithLastSuccessfulDialedProtocol when a newer policy override wins. Every other
     * constructor forces it false.
     */
    boolean useLastSuccessfulDialedProtocol = false;
    /**
     * True when the builder filled the protocols from policy.
     * checkIfDialWithLastSuccessfulDialedProtocol clears it after swapping in the last successful
     * protocol.
     */
    boolean isRecommendedProtocolEnabled = false;
    boolean isProtocolSwitchEnabled = true;
    private boolean dialWithQuantumResistantServer = false;
    boolean autoRedialOnConnectionDrop = true;
    public int autoRedialCount = 0;
    boolean isConnectionOverConnection = false;
    /**
     * Defaults to VPN. Only the country/city and channel constructors overwrite it with the
     * builder value, which may be null, so getDialingType maps null back to VPN.
     */
    private DialingType mDialingType = DialingType.VPN;
    /**
     * The WireGuard key pair starts as empty strings and is filled only through the
     * package-private setters.
     */
    String wireGuardPublicKey = "";
    String wireGuardPrivateKey = "";
    /**
     * Public field, also reachable through getLastWireGuardConfiguration and
     * setLastWireGuardConfiguration.
     */
    public String lastWireGuardConfiguration = "";

    /**
     * Fields tagged with PrivateVpnProperties carry the runtime-retained marker declared at the
     * end of the class, so reflection can find them.
     */
    @PrivateVpnProperties
    private Protocol mPrimaryProtocol, mSecondaryProtocol, mTertiaryProtocol;
    @PrivateVpnProperties
    private com.lorrovia.core.models.Country mCountry;
    @PrivateVpnProperties
    private Channel mChannel;
    @PrivateVpnProperties
    private com.lorrovia.core.models.City mCity;
    @PrivateVpnProperties
    private Protocol recommendedProtocol;
    @PrivateVpnProperties
    private ExperimentProperties experimentProperties;
    /**
     * Only the country/city constructor copies this builder flag; for every other target it keeps
     * its false default.
     */
    boolean isTriggeredFromBackground;
    boolean enableUTBTelemetry = false;
    boolean enableUTBDetection = false;
    private boolean mAllowLocalNetworkTraffic = false;
    /**
     * The field defaults are AUTO and NAT. Every constructor except the no-argument one overwrites
     * them with the builder values, which stay null unless set, and getIPTranslation and
     * getPreferredLFO fall back to the same defaults.
     */
    IPTranslation ipTranslation = IPTranslation.AUTO;
    IPTranslation prefferedLFO = IPTranslation.NAT;
    /**
     * Dedicated DNS hosts. The two DNS constructors set it, the VPS constructor replaces it with
     * an empty list, and it stays null otherwise.
     */
    List<DedicatedDNS> dedicatedHosts;
    /**
     * Set by the VPS constructor, which also takes the primary protocol and the server type from
     * it.
     */
    DedicatedVPS dedicatedVPS;
    /**
     * Remote identifier copied from the builder by every non-test constructor. The builder's
     * default is a fixed non-empty string.
     */
    String vpnRemoteIdentifier;

    /**
     * Collects one dial target through its constructor and options through chained calls. build()
     * then checks which target fields are set to choose the matching VPNProperties constructor.
     * Each constructor nulls out the other targets (country, city, channel) so that build() does
     * not fall into another target's branch.
     */
    public static class Builder {
        boolean useSmartDialing;
        boolean enableIKS;
        String mPSK;
        com.lorrovia.core.models.Country country;
        Protocol protocol, secondaryProtocol, tertiaryProtocol;
        int[] mDataCenters;
        List<DedicatedDNS> dedicatedHosts;

        int cityId;
        Channel channel;
        com.lorrovia.core.models.City city;
        boolean useOptimization, isFreeUser, isSplitTunnelingEnabled, isReverseSplitTunnelingEnabled, isMultiPortEnabled, isAutomaticMultiPortEnabled;
        String serverType;
        int manualPortNumber;
        String[] sApplicationPackages;
        String dedicatedHostName;
        String configuration;
        List<SmartConnectTag> smartConnectTags;
        boolean doCheckInternetConnectivity = true;
        boolean isRecommendedProtocolEnabled = false;
        boolean isProtocolSwitchEnabled = true;
        List<ServerFilter> serverFilters;
        boolean isUseFailoverEnabled = true;
        boolean useLastSuccessfulDialedProtocol = false;
        boolean autoRedialOnConnectionDrop = true;
        boolean dialWithQuantumResistantServer = false;
        List<AtomShieldFeature> atomShieldFeatureList = null;
        /**
         * Set only by the smart-connect builder constructor. build() reaches the smart-connect
         * branch only when this is true and no dedicated host name or DNS list matched earlier.
         */
        boolean isDialingThroughSmartConnect = false;
        /**
         * Null until withIPTranslation or withPreferredLFO is called. The null is passed through
         * to VPNProperties, whose getters translate it.
         */
        IPTranslation ipTranslation, prefferedLFO;
        DialingType dialingType = DialingType.VPN;
        ExperimentProperties experimentProperties;
        boolean isTriggeredFromBackground = false;
        boolean enableUTBTelemetry = false;
        boolean enableUTBDetection = false;
        DedicatedVPS dedicatedVPS;
        /**
         * Default remote identifier, used unless withVpnRemoteIdentifier replaces it; that method
         * also stores null as given.
         */
        String vpnRemoteIdentifier = "vpn.example";
        private boolean allowLocalNetworkTraffic = false;

        /**
         * Initializes builder to build instance of {@link VPNProperties} required for creation of {@link VPNManager} <br>
         * VPNProperties are created for a country. <br>
         * Protocol is optional; if no protocol is provided, SDK takes the recommended protocols from the policy. <br>
         *
         * @param country  country to dial with.
         * @param protocol service protocol.
         * @throws AtomValidationException if the provided country is invalid or null or the provided protocol is invalid or null.
         * @see Country
         * @see Protocol
         */
        public Builder(@NonNull com.lorrovia.core.models.Country country, @Nullable Protocol protocol) throws AtomValidationException {
            // Null and validity are checked in turn, both reporting code 5035 on failure, and each
            // call reassigns the field with the checked value.
            this.country = Preconditions.Conditions.checkNotNull(country, "country", 5035);
            this.country = Preconditions.Conditions.checkValidCountry(country, "country", 5035);
            // Cleared first so that only the fallback path below marks the protocols as
            // recommended.
            this.isRecommendedProtocolEnabled = false;
            try {
                // A non-null protocol is kept as given. If this check throws, the catch fills the
                // protocols from policy instead.
                this.protocol = Preconditions.Conditions.checkNotNull(protocol, "protocol", 5036);
            } catch (Exception e) {
                // Primary, secondary and tertiary come from the policy map under fixed keys. The
                // assignment to protocol changes the parameter, while secondaryProtocol and
                // tertiaryProtocol are the builder fields.
                if (AtomManager.getInstance() != null) {
                    Map<String, Protocol> recommendedProtocols = AtomManager.getInstance().getRecommendedProtocolsFromPolicy();
                    protocol = recommendedProtocols.get("key_recommended_protocol_primary");
                    secondaryProtocol = recommendedProtocols.get("key_recommended_protocol_secondary");
                    tertiaryProtocol = recommendedProtocols.get("key_recommended_protocol_tertiary");
                }
                // With no primary from policy, or with no AtomManager, the policy secondary and
                // tertiary are dropped and all three are refilled from the local default policy.
                // protocol can still end up null here.
                if (protocol == null) {
                    secondaryProtocol = null;
                    tertiaryProtocol = null;
                    protocol = getRecommendedProtocolForDefaultPolicy();
                }
                // Marks the protocols as recommended. After this, enableProtocolSwitch cannot turn
                // protocol switching off, and useLastSuccessfulDialedProtocol can take effect in
                // the built properties.
                this.isRecommendedProtocolEnabled = true;
                this.isProtocolSwitchEnabled = true;
            }
            if (dedicatedHosts != null) dedicatedHosts.clear();
            // The final protocol, given or recommended, is checked again: a still-null fallback
            // makes this constructor throw code 5036. Then checkValidRecommendedProtocol (code
            // 5118) and checkValidProtocol (code 5036) run on it.
            this.protocol = Preconditions.Conditions.checkNotNull(protocol, "protocol", 5036);
            this.protocol = Preconditions.Conditions.checkValidRecommendedProtocol(protocol, "protocol", 5118);
            this.protocol = Preconditions.Conditions.checkValidProtocol(protocol, "protocol", 5036);
            // The other targets are cleared and the host name is set to "". build() therefore
            // skips the manual branches, which need a non-empty host name, and falls through the
            // channel and city checks to the country branch.
            this.city = null;
            this.channel = null;
            this.dedicatedHostName = "";
        }

        /**
         * Initializes builder to build instance of {@link VPNProperties} required for creation of {@link VPNManager} <br>
         * VPNProperties are created for a city. <br>
         * Protocol is optional; if no protocol is provided, SDK takes the recommended protocols from the policy. <br>
         *
         * @param city     City object to dial with.
         * @param protocol service protocol.
         * @throws AtomValidationException if the provided city is invalid or null or the provided protocol is invalid or null.
         * @see City
         * @see Protocol
         */
        public Builder(@NonNull com.lorrovia.core.models.City city, @Nullable Protocol protocol) throws AtomValidationException {
            // Same null-then-valid pattern as the country builder, using code 5089.
            this.city = Preconditions.Conditions.checkNotNull(city, "city", 5089);
            this.city = Preconditions.Conditions.checkValidCity(city, "city", 5089);
            this.isRecommendedProtocolEnabled = false;
            try {
                this.protocol = Preconditions.Conditions.checkNotNull(protocol, "protocol", 5036);
            } catch (Exception e) {
                if (AtomManager.getInstance() != null) {
                    Map<String, Protocol> recommendedProtocols = AtomManager.getInstance().getRecommendedProtocolsFromPolicy();
                    protocol = recommendedProtocols.get("key_recommended_protocol_primary");
                    secondaryProtocol = recommendedProtocols.get("key_recommended_protocol_secondary");
                    tertiaryProtocol = recommendedProtocols.get("key_recommended_protocol_tertiary");
                }
                if (protocol == null) {
                    secondaryProtocol = null;
                    tertiaryProtocol = null;
                    protocol = getRecommendedProtocolForDefaultPolicy();
                }
                this.isRecommendedProtocolEnabled = true;
                this.isProtocolSwitchEnabled = true;
            }
            if (dedicatedHosts != null) dedicatedHosts.clear();
            this.protocol = Preconditions.Conditions.checkNotNull(protocol, "protocol", 5036);
            this.protocol = Preconditions.Conditions.checkValidRecommendedProtocol(protocol, "protocol", 5118);
            this.protocol = Preconditions.Conditions.checkValidProtocol(protocol, "protocol", 5036);
            // The country is cleared so the built properties are CITY type; the country/city
            // constructor would prefer the city in any case.
            this.country = null;
            this.channel = null;
            this.dedicatedHostName = "";
        }

        /**
         * Initializes builder to build instance of {@link VPNProperties} required for creation of {@link VPNManager} <br>
         * Freemium user can create VPNProperties by providing protocol only. <br>
         *
         * @param protocol service protocol.
         * @throws AtomValidationException if the user is not a freemium user or the provided protocol is invalid or null.
         * @see Protocol
         */
        public Builder(Protocol protocol) throws AtomValidationException {
            // Protocol-only properties are allowed just for FREEMIUM SDK users. With no
            // AtomManager instance, or with any other user type, this throws code 5171 wrapping an
            // IllegalArgumentException that carries the same message.
            if (AtomManager.getInstance() == null || AtomManager.getInstance().getAtomConfiguration().getSDKUserType() != UserType.FREEMIUM) {
                throw new AtomValidationException(5171, Errors.getErrorMessage(5171), new IllegalArgumentException(Errors.getErrorMessage(5171)));
            }
            this.isRecommendedProtocolEnabled = false;
            try {
                // A null protocol here takes the same policy fallback as the location builders.
                this.protocol = Preconditions.Conditions.checkNotNull(protocol, "protocol", 5036);
            } catch (Exception e) {
                if (AtomManager.getInstance() != null) {
                    Map<String, Protocol> recommendedProtocols = AtomManager.getInstance().getRecommendedProtocolsFromPolicy();
                    protocol = recommendedProtocols.get("key_recommended_protocol_primary");
                    secondaryProtocol = recommendedProtocols.get("key_recommended_protocol_secondary");
                    tertiaryProtocol = recommendedProtocols.get("key_recommended_protocol_tertiary");
                }
                if (protocol == null) {
                    secondaryProtocol = null;
                    tertiaryProtocol = null;
                    protocol = getRecommendedProtocolForDefaultPolicy();
                }
                this.isRecommendedProtocolEnabled = true;
                this.isProtocolSwitchEnabled = true;
            }
            if (dedicatedHosts != null) dedicatedHosts.clear();
            this.protocol = Preconditions.Conditions.checkNotNull(protocol, "protocol", 5036);
            this.protocol = Preconditions.Conditions.checkValidRecommendedProtocol(protocol, "protocol", 5118);
            this.protocol = Preconditions.Conditions.checkValidProtocol(protocol, "protocol", 5036);
            // With no country, city or channel set, build() reaches its last country check. For a
            // FREEMIUM user that check is skipped, so the result is COUNTRY type with a null
            // country.
            this.city = null;
            this.channel = null;
            this.dedicatedHostName = "";
        }

        /**
         * Initializes builder to build instance of {@link VPNProperties} required for creation of {@link VPNManager} <br>
         * VPNProperties are created for a dedicated host. <br>
         *
         * @param dedicatedHostName dedicated server host name.
         * @param protocol          service protocol.
         * @throws AtomValidationException if the provided host name is empty or null or the provided protocol is invalid or null.
         * @see Protocol
         */
        public Builder(@NonNull String dedicatedHostName, @NonNull Protocol protocol) throws AtomValidationException {
            // There is no recommended-protocol fallback here. The protocol must be given and
            // valid, and the host name must be non-null and non-empty (code 5070).
            this.protocol = Preconditions.Conditions.checkNotNull(protocol, "protocol", 5036);
            this.protocol = Preconditions.Conditions.checkValidProtocol(protocol, "protocol", 5036);
            this.dedicatedHostName = Preconditions.Conditions.checkNotNull(dedicatedHostName, "dedicatedHostName", 5070);
            this.dedicatedHostName = Preconditions.Conditions.checkNotEmpty(dedicatedHostName, "dedicatedHostName", 5070);
            if (dedicatedHosts != null) dedicatedHosts.clear();
            // An empty configuration makes build() skip both MANUAL_WITH_CONFIG branches and
            // produce MANUAL properties, with or without a manual port.
            this.configuration = "";
            // Exact, case-sensitive match on the protocol name. Only IKEV gets the "linux" server
            // type; other protocols leave serverType null.
            if (protocol.getProtocol().equals("IKEV")) {
                this.serverType = "linux";
            }
            this.isRecommendedProtocolEnabled = false;
            this.country = null;
            this.channel = null;
            this.city = null;
        }

        /**
         * Initializes builder to build instance of {@link VPNProperties} required for creation of {@link VPNManager} <br>
         * VPNProperties are created for a channel. <br>
         * Protocol is optional; if no protocol is provided, SDK takes the recommended protocols from the policy. <br>
         *
         * @param channel  channel to dial with.
         * @param protocol service protocol.
         * @throws AtomValidationException if the provided channel is null or the provided protocol is invalid.
         * @see Protocol
         */
        public Builder(@NonNull Channel channel, @Nullable Protocol protocol) throws AtomValidationException {
            // The channel is only null-checked; no validity check runs on it.
            this.channel = Preconditions.Conditions.checkNotNull(channel, "channel", 5088);
            this.isRecommendedProtocolEnabled = false;
            try {
                this.protocol = Preconditions.Conditions.checkNotNull(protocol, "protocol", 5036);
            } catch (Exception e) {
                if (AtomManager.getInstance() != null) {
                    Map<String, Protocol> recommendedProtocols = AtomManager.getInstance().getRecommendedProtocolsFromPolicy();
                    protocol = recommendedProtocols.get("key_recommended_protocol_primary");
                    secondaryProtocol = recommendedProtocols.get("key_recommended_protocol_secondary");
                    tertiaryProtocol = recommendedProtocols.get("key_recommended_protocol_tertiary");
                }
                if (protocol == null) {
                    secondaryProtocol = null;
                    tertiaryProtocol = null;
                    protocol = getRecommendedProtocolForDefaultPolicy();
                }
                this.isRecommendedProtocolEnabled = true;
                this.isProtocolSwitchEnabled = true;
            }
            if (dedicatedHosts != null) dedicatedHosts.clear();
            // Guarded because the default-policy fallback can leave protocol null. In that case no
            // protocol checks run and the builder keeps a null protocol, so build() cannot use the
            // channel branch and ends at its PSK fallback.
            if (protocol != null) {
                if (protocol.getProtocol().equals("IKEV")) {
                    this.serverType = "linux";
                }
                this.protocol = Preconditions.Conditions.checkNotNull(protocol, "protocol", 5036);
                this.protocol = Preconditions.Conditions.checkValidRecommendedProtocol(protocol, "protocol", 5118);
                this.protocol = Preconditions.Conditions.checkValidProtocol(protocol, "protocol", 5036);
            }
            this.country = null;
            this.city = null;
            this.dedicatedHostName = "";
        }

        /**
         * Initializes builder to build instance of {@link VPNProperties} required for creation of {@link VPNManager} <br>
         * VPNProperties are created for a dedicated host name, protocol and server type. <br>
         *
         * @param protocol             service protocol.
         * @param dedicatedHostName    dedicated server hostname.
         * @param isMultiPortSupported not used.
         * @param serverType           server type.
         * @throws AtomValidationException if the provided host name is empty or null or the provided
         *                                 protocol is invalid or null or the provided server type is null.
         * @see Protocol
         */
        @Deprecated
        public Builder(@NonNull Protocol protocol, @NonNull String dedicatedHostName,
                       boolean isMultiPortSupported, @NonNull String serverType) throws AtomValidationException {
            this.protocol = Preconditions.Conditions.checkNotNull(protocol, "protocol", 5036);
            this.protocol = Preconditions.Conditions.checkValidProtocol(protocol, "protocol", 5036);
            this.dedicatedHostName = Preconditions.Conditions.checkNotNull(dedicatedHostName, "dedicatedHostName", 5070);
            this.dedicatedHostName = Preconditions.Conditions.checkNotEmpty(dedicatedHostName, "dedicatedHostName", 5070);
            // The server type must be non-null (code 5072); an empty string passes.
            this.serverType = Preconditions.Conditions.checkNotNull(serverType, "serverType", 5072);
            if (dedicatedHosts != null) dedicatedHosts.clear();
            this.isRecommendedProtocolEnabled = false;
            // configuration stays null, so build() produces MANUAL properties for this host.
            this.country = null;
            this.city = null;
            this.channel = null;
        }

        /**
         * Initializes builder to build instance of {@link VPNProperties} required for creation of {@link VPNManager} <br>
         * VPNProperties are created for a dedicated VPS. <br>
         *
         * @param dedicatedVPS takes the dedicatedVPS object.
         * @throws AtomValidationException if the protocol, host name or configuration of the dedicatedVPS is invalid or null.
         * @see Protocol
         */
        public Builder(@NonNull DedicatedVPS dedicatedVPS) throws AtomValidationException {
            // The protocol comes from the VPS object and must be non-null and valid. A null
            // dedicatedVPS throws NullPointerException on this first call.
            this.protocol = Preconditions.Conditions.checkNotNull(dedicatedVPS.getProtocol(), "protocol", 5036);
            this.protocol = Preconditions.Conditions.checkValidProtocol(dedicatedVPS.getProtocol(), "protocol", 5036);
            // The host name is only null-checked here, not checked for emptiness.
            this.dedicatedHostName = Preconditions.Conditions.checkNotNull(dedicatedVPS.getDedicatedHostName(), "dedicatedHostName", 5070);
            // IKEV needs no configuration. For any other protocol, the configuration must be
            // non-null and non-empty (code 5084) and must pass checkValidOVPNConfiguration against
            // the host name (code 5086).
            if (protocol.getProtocol().equals("IKEV")) {
                this.configuration = "";
            } else {
                this.configuration = Preconditions.Conditions.checkNotNull(dedicatedVPS.getConfiguration(), "configuration", 5084);
                this.configuration = Preconditions.Conditions.checkNotEmpty(dedicatedVPS.getConfiguration(), "configuration", 5084);
                this.configuration = Preconditions.Conditions.checkValidOVPNConfiguration(dedicatedVPS.getDedicatedHostName(), dedicatedVPS.getConfiguration(), 5086);
            }
            if (dedicatedHosts != null) dedicatedHosts.clear();
            // Storing the VPS makes build() take its first branch. There, the VPS constructor
            // reads the protocol and server type from the VPS itself.
            this.dedicatedVPS = dedicatedVPS;
            this.isRecommendedProtocolEnabled = false;
            this.country = null;
            this.channel = null;
            this.city = null;
        }

        /**
         * Initializes builder to build instance of {@link VPNProperties} required for creation of {@link VPNManager} <br>
         * User can dial using the dedicated DNS
         *
         * @param list      Dedicated DNS details
         * @param protocol  service protocol
         * @throws AtomValidationException if the provided DNS details is invalid
         * @see Protocol
         */
        public Builder(@NonNull List<DedicatedDNS> list, @Nullable Protocol protocol) throws AtomValidationException {
            // The list is only null-checked (code 5138); this constructor does not inspect its
            // entries.
            this.dedicatedHosts = Preconditions.Conditions.checkNotNull(list, "dedicatedHosts", 5138);
            this.isRecommendedProtocolEnabled = false;
            try {
                this.protocol = Preconditions.Conditions.checkNotNull(protocol, "protocol", 5036);
            } catch (Exception e) {
                if (AtomManager.getInstance() != null) {
                    Map<String, Protocol> recommendedProtocols = AtomManager.getInstance().getRecommendedProtocolsFromPolicy();
                    protocol = recommendedProtocols.get("key_recommended_protocol_primary");
                    secondaryProtocol = recommendedProtocols.get("key_recommended_protocol_secondary");
                    tertiaryProtocol = recommendedProtocols.get("key_recommended_protocol_tertiary");
                }
                if (protocol == null) {
                    secondaryProtocol = null;
                    tertiaryProtocol = null;
                    protocol = getRecommendedProtocolForDefaultPolicy();
                }
                this.isRecommendedProtocolEnabled = true;
                this.isProtocolSwitchEnabled = true;
            }
            // Unlike the location builders, only checkValidRecommendedProtocol runs here, not
            // checkValidProtocol.
            this.protocol = Preconditions.Conditions.checkNotNull(protocol, "protocol", 5036);
            this.protocol = Preconditions.Conditions.checkValidRecommendedProtocol(protocol, "protocol", 5118);
            this.dedicatedHosts = list;
            // A null host name keeps build() out of the manual branches. With a protocol, build()
            // reaches the DNS branch that also carries the secondary and tertiary protocols.
            this.dedicatedHostName = null;
            this.country = null;
            this.channel = null;
            this.city = null;
        }

        /**
         * Initializes builder to build instance of {@link VPNProperties} required for creation of {@link VPNManager} <br>
         * User can dial using the dedicated DNS
         *
         * @param list      Dedicated DNS details
         * @throws AtomValidationException if the provided DNS details is invalid
         */
        public Builder(@NonNull List<DedicatedDNS> list) throws AtomValidationException {
            this.dedicatedHosts = Preconditions.Conditions.checkNotNull(list, "dedicatedHosts", 5138);
            // Each entry must have a non-null, non-empty host name (code 5138). An empty list
            // passes the loop.
            for (DedicatedDNS dedicatedDNS : list) {
                Preconditions.Conditions.checkNotNull(dedicatedDNS.getDedicatedHostName(), "dedicatedHostName", 5138);
                Preconditions.Conditions.checkNotEmpty(dedicatedDNS.getDedicatedHostName(), "dedicatedHostName", 5138);
            }
            this.dedicatedHosts = list;
            // With no protocol, build() reaches the DNS branch that passes only the list and a
            // null primary protocol.
            this.protocol = null;
            this.dedicatedHostName = null;
            this.country = null;
            this.channel = null;
            this.city = null;
        }


        /**
         * @param dedicatedHostName dedicated server hostname.
         * @param protocol          service protocol.
         * @param configuration     OpenVPN configuration, ignored for IKEV.
         * @throws AtomValidationException if the provided host name is null or the provided
         *                                 protocol is invalid or null or the provided openVPN configuration is invalid or null.
         * @see Protocol
         */
        public Builder(@NonNull String dedicatedHostName, @NonNull Protocol protocol, String configuration) throws AtomValidationException {
            this.protocol = Preconditions.Conditions.checkNotNull(protocol, "protocol", 5036);
            this.protocol = Preconditions.Conditions.checkValidProtocol(protocol, "protocol", 5036);
            // The host name is only null-checked, so an empty one is accepted here.
            this.dedicatedHostName = Preconditions.Conditions.checkNotNull(dedicatedHostName, "dedicatedHostName", 5070);
            // IKEV forces an empty configuration, which sends build() to the MANUAL branches.
            // Other protocols must supply a valid OpenVPN configuration, which leads to
            // MANUAL_WITH_CONFIG.
            if (protocol.getProtocol().equals("IKEV")) {
                this.configuration = "";
            } else {
                this.configuration = Preconditions.Conditions.checkNotNull(configuration, "configuration", 5084);
                this.configuration = Preconditions.Conditions.checkNotEmpty(configuration, "configuration", 5084);
                this.configuration = Preconditions.Conditions.checkValidOVPNConfiguration(dedicatedHostName, configuration, 5086);
            }
            if (dedicatedHosts != null) dedicatedHosts.clear();
            this.isRecommendedProtocolEnabled = false;
            this.country = null;
            this.channel = null;
            this.city = null;
        }

        /**
         * Fills this.protocol, secondaryProtocol and tertiaryProtocol from the first country entry
         * of the local default policy, then returns this.protocol. It acts only while
         * this.protocol is null, which holds on the builders' fallback path because the failed
         * null check left the field unassigned. Any exception is swallowed, for example a missing
         * default policy or an empty country list. The fields are then left as they were, and the
         * method can return null.
         */
        private Protocol getRecommendedProtocolForDefaultPolicy() {
            if (this.protocol == null) {
                try {
                    if (AtomManager.getInstance() != null && AtomManager.getInstance().offlineInventoryProvider != null) {
                        InventoryResponse inventoryResponse = AtomManager.getInstance().offlineInventoryProvider.getLocalFileData();
                        List<String> protocols = AtomManager.getInstance().offlineInventoryProvider.getDefaultPolicy(inventoryResponse).getCountry().get(0).getProtocol();
                        if (protocols != null && !protocols.isEmpty()) {
                            if (AtomManager.getInstance().mProtocolList != null) {
                                // The position in the list selects the slot. Names [A, B, C, D]
                                // fill primary A, secondary B and tertiary C; D is ignored because
                                // the switch has no case for index 3. A name with no match in
                                // mProtocolList writes null into its slot.
                                for (int index = 0; index < protocols.size(); index++) {
                                    final String protocolName = protocols.get(index);
                                    // Names are matched case-insensitively against the protocols
                                    // known to AtomManager, and the first match wins.
                                    Protocol protocol = Linq.stream(AtomManager.getInstance().mProtocolList).where(item -> item.getProtocol().equalsIgnoreCase(protocolName)).firstOrNull();
                                    switch (index) {
                                        case 0: this.protocol = protocol; break;
                                        case 1: this.secondaryProtocol = protocol; break;
                                        case 2: this.tertiaryProtocol = protocol; break;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ignored) { }
            }
            return this.protocol;
        }

        /**
         * Initializes builder to build instance of {@link VPNProperties} required for creation of {@link VPNManager} <br>
         * VPNProperties are created for smart connect with the given protocol. <br>
         * Preconditions description:
         * <ul>
         * <li>Protocol is required<li>
         *
         * @param protocol     protocol
         * @param smartConnect smart connect tags.
         * @throws AtomValidationException if the provided primary protocol is invalid or null.
         */
        @Deprecated(since = "6.0.0", forRemoval = true)
        public Builder(@NonNull Protocol protocol, @Nullable List<SmartConnectTag> smartConnect) throws AtomValidationException {
            this.protocol = Preconditions.Conditions.checkNotNull(protocol, "protocol", 5036);
            this.protocol = Preconditions.Conditions.checkValidProtocol(protocol, "protocol", 5036);
            // The tags may be null and are stored as given.
            this.smartConnectTags = smartConnect;
            // This flag sends build() to the smart-connect branch once the manual-host and DNS
            // branches have been passed over.
            this.isDialingThroughSmartConnect = true;
            this.country = null;
            this.channel = null;
            this.city = null;
            this.dedicatedHostName = "";
        }


        @Deprecated(since = "6.0.0", forRemoval = true)
        public Builder(@NonNull String mPSK) throws AtomValidationException {
            // Only emptiness is checked (code 5071). protocol stays null, so build() passes over
            // every protocol-based branch and ends at the PSK constructor.
            this.mPSK = Preconditions.Conditions.checkNotEmpty(mPSK, "PSK", 5071);
            this.country = null;
            this.channel = null;
            this.city = null;
            this.dedicatedHostName = "";
            this.isRecommendedProtocolEnabled = false;
            if (dedicatedHosts != null) dedicatedHosts.clear();
        }

        private Builder withDataCenters(int[] dataCenterIds) {
            this.mDataCenters = dataCenterIds;
            return this;
        }

        private Builder withFreeUser() {
            this.isFreeUser = true;
            return this;
        }

        private Builder withCityId(int cityId) {
            this.cityId = cityId;
            return this;
        }

        /**
         * Enables optimization and disables smart dialing.
         *
         * @return Builder object of {@link VPNProperties}.
         */
        public Builder withOptimization() {
            // Optimization and smart dialing are exclusive: whichever of withOptimization and
            // withSmartDialing is called last wins. Only the country/city constructor keeps
            // useOptimization; all other targets force it off.
            this.useOptimization = true;
            this.useSmartDialing = false;
            return this;
        }

        /**
         * Enables smart dialing and disables optimization.
         *
         * @return Builder object of {@link VPNProperties}.
         */
        public Builder withSmartDialing() {
            // Only the country/city and channel constructors read useSmartDialing, and there it
            // also forces failover on.
            this.useSmartDialing = true;
            this.useOptimization = false;
            return this;
        }

        /**
         * Enables IKS.
         *
         * @return Builder object of {@link VPNProperties}.
         */
        @RequiresApi(22)
        public Builder withIKSEnabled() {
            // Only the flag is stored here. Every constructor except the no-argument one copies it
            // into enableIKS.
            this.enableIKS = true;
            return this;
        }

        /**
         * Toggles automatic redialing when the VPN connection drops.
         *
         * @param isEnabled whether to redial on connection drop, "default: true"
         * @return Builder object of {@link VPNProperties}.
         */
        public Builder withAutoRedialOnConnectionDropEnabled(boolean isEnabled) {
            autoRedialOnConnectionDrop = isEnabled;
            return this;
        }

        /**
         * Every constructor chosen by build() copies this flag, and
         * dialWithQuantumResistantServer() exposes it.
         */
        public Builder withQuantumResistantServer() {
            this.dialWithQuantumResistantServer = true;
            return this;
        }

        /**
         * Toggles AtomShield Feature.
         *
         * @param atomShieldFeatures List of Atom Shield Features.
         * @return Builder object of {@link VPNProperties}.
         */
        public Builder withAtomShield(@NonNull List<AtomShieldFeature> atomShieldFeatures) {
           // The list is stored by reference and handed to whichever constructor build() picks.
           this.atomShieldFeatureList = atomShieldFeatures;
           return this;
        }

        /**
         * Toggles the internet connectivity check before dialing.
         *
         * @param doCheckInternetConnectivity "default: true"
         * @return Builder object of {@link VPNProperties}.
         */
        public Builder doCheckInternetConnectivity(boolean doCheckInternetConnectivity) {
            this.doCheckInternetConnectivity = doCheckInternetConnectivity;
            return this;
        }

        /**
         * Toggles protocol switching. Always enabled when the recommended protocol is used.
         *
         * @param enableProtocolSwitch enables protocol switch "default: true"
         * @return Builder object of {@link VPNProperties}.
         */
        public Builder enableProtocolSwitch(boolean enableProtocolSwitch) {
            // Recommended protocols force switching on: after a builder filled the protocols from
            // policy, enableProtocolSwitch(false) still leaves isProtocolSwitchEnabled true. The
            // flag is read at call time, so the constructor's setting decides. PSK properties turn
            // switching off regardless.
            if (isRecommendedProtocolEnabled)
                this.isProtocolSwitchEnabled = true;
            else
                this.isProtocolSwitchEnabled = enableProtocolSwitch;
            return this;
        }

        /**
         * sets application packages that shall be allowed to access tunnel
         *
         * @param sApplicationPackages application packages that shall be allowed to access tunnel.
         * <br>
         * <b>Input:</b><br>
         * Android application package name(s) <br>
         * <b>Default:</b><br>
         * Disabled. VPN tunnels traffic for all the applications.<br>
         *
         * @return Builder object of {@link VPNProperties}.
         * @see <a href="https://developer.android.com/reference/android/net/VpnService.Builder#addAllowedApplication(java.lang.String)">VpnService.Builder.addAllowedApplication</a>
         */
        public Builder withSplitTunneling(String[] sApplicationPackages) {
            // The raw array is stored first and then replaced by its cleaned copy. Either way the
            // reverse flag is cleared, so calling withReverseSplitTunneling afterwards replaces
            // this choice.
            this.sApplicationPackages = sApplicationPackages;
            if (this.sApplicationPackages != null && this.sApplicationPackages.length > 0) {
                // Cleaning trims each name and drops null and blank entries. For example, {" com.a
                // ", "", null} becomes {"com.a"} and enables split tunneling, while {"  "} cleans
                // to nothing and leaves it disabled.
                this.sApplicationPackages = Common.arrayListToArray(cleanApplicationPackageName(this.sApplicationPackages));
                if (this.sApplicationPackages != null && this.sApplicationPackages.length > 0) {
                    this.isSplitTunnelingEnabled = true;
                    this.isReverseSplitTunnelingEnabled = false;
                    return this;
                }
            }
            // Reached for null, empty or all-blank input. The stored array is not cleared, but
            // every constructor ignores it while both tunneling flags are off.
            this.isSplitTunnelingEnabled = false;
            this.isReverseSplitTunnelingEnabled = false;
            return this;
        }

        /**
         * Sets application packages that shall be disallowed to access tunnel
         *
         * @param sApplicationPackages application packages that shall be disallowed to access tunnel.
         * <br>
         * <b>Input:</b><br>
         * Android application package name(s) <br>
         * <b>Default:</b><br>
         * Disabled. VPN tunnels traffic for all the applications.<br>
         *
         * @return Builder object of {@link VPNProperties}.
         * @see <a href="https://developer.android.com/reference/android/net/VpnService.Builder#addDisallowedApplication(java.lang.String)">VpnService.Builder.addDisallowedApplication</a>
         */
        public Builder withReverseSplitTunneling(String[] sApplicationPackages) {
            // Mirror of withSplitTunneling with the flags swapped. Whichever of the two methods
            // runs last decides both the mode and the package list.
            this.sApplicationPackages = sApplicationPackages;
            if (this.sApplicationPackages != null && this.sApplicationPackages.length > 0) {
                this.sApplicationPackages = Common.arrayListToArray(cleanApplicationPackageName(this.sApplicationPackages));
                if (this.sApplicationPackages != null && this.sApplicationPackages.length > 0) {
                    this.isSplitTunnelingEnabled = false;
                    this.isReverseSplitTunnelingEnabled = true;
                    return this;
                }
            }
            this.isSplitTunnelingEnabled = false;
            this.isReverseSplitTunnelingEnabled = false;
            return this;
        }

        /**
         * Builder method for vpnremoteidentifier
         * @param vpnRemoteIdentifier remote identifier of the VPN server
         * @return Builder object of {@link VPNProperties}.
         */
        public Builder withVpnRemoteIdentifier(String vpnRemoteIdentifier) {
            this.vpnRemoteIdentifier = vpnRemoteIdentifier;
            return this;
        }

        /**
         * Enables multi port along with setting the desired port. A port of 0 or less disables multi port.
         *
         * @param manualPortNumber port number
         * <br>
         * <b>Input:</b><br>
         * Port number supported by VPN Server <br>
         * <b>Default:</b><br>
         * Server specific default port <br>
         *
         * @return Builder object of {@link VPNProperties}
         */
        public Builder withManualPort(int manualPortNumber) {
            // For example, withManualPort(443) stores 443 with multi port on and automatic port
            // off, while withManualPort(0) or a negative value stores 0 and turns both off. Either
            // way, any earlier withAutomaticPort call is undone.
            if (manualPortNumber > 0) {
                this.manualPortNumber = manualPortNumber;
                this.isMultiPortEnabled = true;
                this.isAutomaticMultiPortEnabled = false;
            } else {
                this.manualPortNumber = 0;
                this.isMultiPortEnabled = false;
                this.isAutomaticMultiPortEnabled = false;
            }
            return this;
        }

        /**
         * Enables automatic port
         * <br>
         * <b>Default:</b><br>
         * Disabled. Uses server specific default port <br>
         *
         * @return Builder object of {@link VPNProperties}
         */
        public Builder withAutomaticPort() {
            // Automatic port wins over a manual number, so the port is reset to 0. A later
            // withManualPort call switches automatic port off again.
            this.isAutomaticMultiPortEnabled = true;
            this.manualPortNumber = 0;
            this.isMultiPortEnabled = true;
            return this;
        }

        /**
         * Feature for Provider selection
         *
         * @param serverFilters server filters for provider selection
         * <br>
         * <b>Input:</b><br>
         * List<ServerFilter> = createServerFilter(); <br>
         * createServerFilter(){<br>
         *
         * serverFilters = new ArrayList<>();<br>
         * ServerFilter serverFilter = new ServerFilter();<br>
         * serverFilter.setName("provider");<br>
         * serverFilter.setType("allow");<br>
         * serverFilter.setAction("include");<br>
         * serverFilters.add(serverFilter);<br>
         *
         * return serverFilters;<br>
         * }<br>
         * <br>
         *
         * <b>Default:</b><br>
         * Disabled.<br>
         *
         * @return Builder object of {@link VPNProperties}
         */
        public Builder withServerFilter(List<ServerFilter> serverFilters) {
            // Only the country/city and channel constructors keep these filters; the other targets
            // set serverFilters to null.
            this.serverFilters = serverFilters;
            return this;
        }

        /**
         * Feature for IP Translation
         *
         * @param ipTranslation IP translation
         * @return Builder object of {@link VPNProperties}
         */
        public Builder withIPTranslation(IPTranslation ipTranslation) {
            // A null value is stored, and getIPTranslation then reports AUTO.
            this.ipTranslation = ipTranslation;
            return this;
        }

        /**
         * Sets the preferred LFO.
         *
         * @param prefferedLFO preferred LFO
         * @return Builder object of {@link VPNProperties}
         */
        public Builder withPreferredLFO(IPTranslation prefferedLFO) {
            // A null value is stored. getPreferredLFO then reports NAT and writes it back into the
            // field.
            this.prefferedLFO = prefferedLFO;
            return this;
        }

        /**
         * Feature to Auto failover across multiple DIPs
         *
         * @param isUseFailoverEnabled param toggles value
         * @return Builder object of {@link VPNProperties}.
         * <p>
         * <b>Default:</b><br>
         * Enabled.<br>
         */
        public Builder withUseFailoverEnabled(boolean isUseFailoverEnabled) {
            // The value survives only for country/city and channel targets without smart dialing,
            // and for PSK. The smart-connect, manual, DNS and VPS constructors force failover on.
            this.isUseFailoverEnabled = isUseFailoverEnabled;
            return this;
        }

        /**
         * Feature to dial with the last successfully dialed primary protocol
         *
         * @param useLastSuccessfulDialedProtocol param enable dialing by last successful dialed protocol
         * @return Builder object of {@link VPNProperties}
         * <p>
         * <b>Default:</b><br>
         * Disabled.<br>
         */
        public Builder useLastSuccessfulDialedProtocol(boolean useLastSuccessfulDialedProtocol) {
            // Takes effect only together with recommended protocols, and only for country, city or
            // channel targets; every other constructor forces it off.
            this.useLastSuccessfulDialedProtocol = useLastSuccessfulDialedProtocol;
            return this;
        }

        /**
         * Feature for setting recommended Protocol secondary
         *
         * @param secondaryProtocol secondary protocol
         * @return Builder object of {@link VPNProperties}
         */
        public Builder withSecondaryProtocol(Protocol secondaryProtocol) {
            // Reaches the result only through the country/city, channel, smart-connect and
            // protocol-carrying DNS constructors. A later swap to the last successful protocol
            // clears it.
            this.secondaryProtocol = secondaryProtocol;
            return this;
        }

        /**
         * Feature for setting experiment properties
         *
         * @param experimentProperties user experiment properties
         * @return Builder object of {@link VPNProperties}.
         */
        public Builder withExperimentProperties(@NonNull ExperimentProperties experimentProperties) {
            // Kept only by the country/city and channel constructors.
            this.experimentProperties = experimentProperties;
            return this;
        }

        /**
         * Marks whether the connection is triggered from background (without user initiated transaction)
         *
         * @param isTriggeredFromBackground event of connect triggered from background by true or else by false
         * @return Builder object of {@link VPNProperties}.
         * <p>
         * <b>Default:</b><br>
         * Disabled.<br>
         */
        public Builder isTriggeredFromBackground(@NonNull boolean isTriggeredFromBackground) {
            // Only the country/city constructor reads this flag.
            this.isTriggeredFromBackground = isTriggeredFromBackground;
            return this;
        }

        /**
         * Feature for setting recommended Protocol tertiary
         *
         * @param tertiaryProtocol tertiary protocol
         * @return Builder object of {@link VPNProperties}
         */
        public Builder withTertiaryProtocol(Protocol tertiaryProtocol) {
            // Reaches the result through the same constructors as withSecondaryProtocol.
            this.tertiaryProtocol = tertiaryProtocol;
            return this;
        }

        public Builder enableUTBDetection() {
            this.enableUTBDetection = true;
            return this;
        }

        public Builder enableUTBTelemetry() {
            this.enableUTBTelemetry = true;
            return this;
        }

        public Builder allowLocalNetworkTraffic() {
            this.allowLocalNetworkTraffic = true;
            return this;
        }

        /**
         * Only the country/city and channel constructors copy this value. A null value is stored
         * and later read back as VPN by getDialingType.
         */
        public Builder withDialingType(DialingType dialingType) {
            this.dialingType = dialingType;
            return this;
        }

        /**
         * Chooses one constructor by trying the targets in a fixed order, moving on either through
         * a thrown Preconditions check or through an else-if chain. The order is: dedicated VPS;
         * manual host with configuration and port; with configuration; with port; without either;
         * DNS list with and without protocol; smart connect; channel; city; country; and finally
         * PSK. The last branch runs no check, so a builder whose targets are all missing still
         * yields PSK-type properties rather than an exception.
         */
        public VPNProperties build() {
            // Both checks throw unless a VPS and a protocol are set, which only the VPS builder
            // arranges. Any throw moves control into the catch chain.
            try {
                //DedicatedVPS
                Preconditions.Conditions.checkNotNull(dedicatedVPS, "dedicatedVPS", 5089);
                Preconditions.Conditions.checkNotNull(protocol, "protocol", 5036);
                return new VPNProperties(dedicatedVPS, isSplitTunnelingEnabled,
                        isReverseSplitTunnelingEnabled, sApplicationPackages, isMultiPortEnabled,
                        isAutomaticMultiPortEnabled, manualPortNumber, doCheckInternetConnectivity,
                        isProtocolSwitchEnabled, enableIKS, autoRedialOnConnectionDrop, enableUTBDetection,
                        enableUTBTelemetry, vpnRemoteIdentifier, ipTranslation, prefferedLFO,
                        allowLocalNetworkTraffic, dialWithQuantumResistantServer, atomShieldFeatureList);
            } catch (Exception e) {
                // Manual host with configuration and a positive port. This constructor takes no
                // multi-port flags and stores the port as given, so withManualPort(443) yields
                // port 443 with isMultiPortEnabled false.
                if (protocol != null && !TextUtils.isEmpty(dedicatedHostName) && !TextUtils.isEmpty(configuration) && manualPortNumber > 0) { //Country=null,City=null
                    return new VPNProperties(this.protocol, dedicatedHostName, serverType,
                            isFreeUser, isSplitTunnelingEnabled, isReverseSplitTunnelingEnabled,
                            sApplicationPackages, manualPortNumber, configuration,
                      doCheckInternetConnectivity, isProtocolSwitchEnabled, enableIKS,
                      autoRedialOnConnectionDrop, enableUTBDetection, enableUTBTelemetry,
                      vpnRemoteIdentifier, ipTranslation, prefferedLFO, allowLocalNetworkTraffic,
                      dialWithQuantumResistantServer, atomShieldFeatureList);
                } else if (protocol != null && !TextUtils.isEmpty(dedicatedHostName) && !TextUtils.isEmpty(configuration)) { //Country=null,City=null
                    // Same target with a port of 0. Here the multi-port flags are passed and
                    // normalised, which matters after withAutomaticPort.
                    return new VPNProperties(this.protocol, dedicatedHostName, serverType,
                            isFreeUser, isSplitTunnelingEnabled, isReverseSplitTunnelingEnabled,
                            sApplicationPackages, isMultiPortEnabled, isAutomaticMultiPortEnabled, manualPortNumber, configuration,
                      doCheckInternetConnectivity, isProtocolSwitchEnabled, enableIKS,
                      autoRedialOnConnectionDrop, enableUTBDetection, enableUTBTelemetry,
                      vpnRemoteIdentifier, ipTranslation, prefferedLFO, allowLocalNetworkTraffic,
                      dialWithQuantumResistantServer, atomShieldFeatureList);
                } else if (protocol != null && !TextUtils.isEmpty(dedicatedHostName) && manualPortNumber > 0) { // Country=null, City=null
                    // Host name without configuration, as the two-argument host builder and the
                    // IKEV path of the configuration builder produce. This branch builds MANUAL
                    // properties.
                    return new VPNProperties(this.protocol, dedicatedHostName, serverType,
                            isFreeUser, isSplitTunnelingEnabled, isReverseSplitTunnelingEnabled,
                            sApplicationPackages, isMultiPortEnabled, isAutomaticMultiPortEnabled, manualPortNumber,
                            doCheckInternetConnectivity, isProtocolSwitchEnabled, enableIKS,
                            autoRedialOnConnectionDrop, enableUTBDetection, enableUTBTelemetry,
                            vpnRemoteIdentifier, ipTranslation, prefferedLFO, allowLocalNetworkTraffic,
                            dialWithQuantumResistantServer, atomShieldFeatureList);
                } else if (protocol != null && !TextUtils.isEmpty(dedicatedHostName)) { //Country=null, City=null
                    // Port-0 case of the branch above, building the same MANUAL type.
                    return new VPNProperties(this.protocol, dedicatedHostName, serverType,
                            isFreeUser, isSplitTunnelingEnabled, isReverseSplitTunnelingEnabled,
                            sApplicationPackages, isMultiPortEnabled, isAutomaticMultiPortEnabled, manualPortNumber,
                            doCheckInternetConnectivity, isProtocolSwitchEnabled, enableIKS,
                            autoRedialOnConnectionDrop, enableUTBDetection, enableUTBTelemetry,
                            vpnRemoteIdentifier, ipTranslation, prefferedLFO, allowLocalNetworkTraffic,
                            dialWithQuantumResistantServer, atomShieldFeatureList);
                } else if (protocol != null && dedicatedHosts != null) {
                    // A protocol plus a DNS list. This carries the secondary and tertiary
                    // protocols and the recommended flag set by the policy fallback.
                    return new VPNProperties(dedicatedHosts, protocol, secondaryProtocol, tertiaryProtocol,
                      isSplitTunnelingEnabled, isReverseSplitTunnelingEnabled,
                      sApplicationPackages, isMultiPortEnabled, isAutomaticMultiPortEnabled, manualPortNumber,
                      doCheckInternetConnectivity, isRecommendedProtocolEnabled, isProtocolSwitchEnabled,
                      enableIKS, autoRedialOnConnectionDrop, enableUTBDetection, enableUTBTelemetry,
                      vpnRemoteIdentifier, ipTranslation, prefferedLFO, allowLocalNetworkTraffic,
                      dialWithQuantumResistantServer, atomShieldFeatureList);
                } else if (dedicatedHosts != null) { //List<DedicatedDNS>,Protocol = null,Country=null,City=null
                    // DNS list without a protocol, as produced by the one-argument list builder.
                    return new VPNProperties(dedicatedHosts, protocol,
                            isSplitTunnelingEnabled, isReverseSplitTunnelingEnabled,
                            sApplicationPackages, isMultiPortEnabled, isAutomaticMultiPortEnabled, manualPortNumber,
                            doCheckInternetConnectivity, isRecommendedProtocolEnabled, isProtocolSwitchEnabled,
                            enableIKS, autoRedialOnConnectionDrop, enableUTBDetection, enableUTBTelemetry,
                            vpnRemoteIdentifier, ipTranslation, prefferedLFO, allowLocalNetworkTraffic,
                            dialWithQuantumResistantServer, atomShieldFeatureList);
                } else if (protocol != null && isDialingThroughSmartConnect) { //Country=null,City=null
                    // Smart connect. Reached only when the builder set
                    // isDialingThroughSmartConnect and no host name or DNS list was present.
                    return new VPNProperties(protocol, secondaryProtocol, tertiaryProtocol, smartConnectTags, serverType,
                            isFreeUser, isSplitTunnelingEnabled, isReverseSplitTunnelingEnabled,
                            sApplicationPackages, manualPortNumber, doCheckInternetConnectivity, isProtocolSwitchEnabled,
                            enableIKS, autoRedialOnConnectionDrop, enableUTBDetection, enableUTBTelemetry,
                            vpnRemoteIdentifier, ipTranslation, prefferedLFO, allowLocalNetworkTraffic,
                            dialWithQuantumResistantServer, atomShieldFeatureList);
                } else {
                    try {
                        // From here on, each try succeeds only for its own target: a missing
                        // channel or protocol throws into the city attempt.
                        Preconditions.Conditions.checkNotNull(channel, "channel", 5088);
                        Preconditions.Conditions.checkNotNull(protocol, "protocol", 5036);
                        return new VPNProperties(channel, protocol, secondaryProtocol, tertiaryProtocol,
                                isFreeUser, isSplitTunnelingEnabled, isReverseSplitTunnelingEnabled,
                                sApplicationPackages, isMultiPortEnabled,
                                isAutomaticMultiPortEnabled, manualPortNumber, useSmartDialing,
                                doCheckInternetConnectivity, isRecommendedProtocolEnabled, isProtocolSwitchEnabled,
                                serverFilters, isUseFailoverEnabled, useLastSuccessfulDialedProtocol, enableIKS,
                                autoRedialOnConnectionDrop, dialingType, experimentProperties,
                                enableUTBDetection, enableUTBTelemetry, vpnRemoteIdentifier, ipTranslation,
                                prefferedLFO, allowLocalNetworkTraffic, dialWithQuantumResistantServer, atomShieldFeatureList);
                    } catch (Exception ce) {
                        try {
                            // City attempt. The country is passed as well, but a non-null city
                            // makes the constructor build CITY properties and drop the country.
                            Preconditions.Conditions.checkNotNull(city, "city", 5089);
                            Preconditions.Conditions.checkNotNull(this.protocol, "protocol", 5036);
                            return new VPNProperties(country, city, this.protocol, secondaryProtocol, tertiaryProtocol,
                                    mDataCenters, useOptimization, isFreeUser, isSplitTunnelingEnabled,
                                    isReverseSplitTunnelingEnabled, sApplicationPackages,
                                    isMultiPortEnabled, isAutomaticMultiPortEnabled, manualPortNumber, useSmartDialing,
                                    doCheckInternetConnectivity, isRecommendedProtocolEnabled, isProtocolSwitchEnabled,
                                    serverFilters, isUseFailoverEnabled, useLastSuccessfulDialedProtocol, enableIKS,
                                    autoRedialOnConnectionDrop, dialingType, experimentProperties, isTriggeredFromBackground,
                                    enableUTBDetection, enableUTBTelemetry, vpnRemoteIdentifier, ipTranslation,
                                    prefferedLFO, allowLocalNetworkTraffic, dialWithQuantumResistantServer, atomShieldFeatureList);
                        } catch (Exception e2) {
                            try {
                                // Country attempt. A country is required unless AtomManager
                                // reports a FREEMIUM SDK user or there is no AtomManager at all;
                                // in those cases a null country is accepted.
                                if (AtomManager.getInstance() != null && AtomManager.getInstance().getAtomConfiguration().getSDKUserType() != UserType.FREEMIUM) {
                                    Preconditions.Conditions.checkNotNull(country, "country", 5035);
                                }
                                // A protocol is still required here; without one, the PSK fallback
                                // below is used.
                                Preconditions.Conditions.checkNotNull(protocol, "protocol", 5036);
                                return new VPNProperties(country, city, this.protocol, secondaryProtocol, tertiaryProtocol,
                                        mDataCenters, useOptimization, isFreeUser, isSplitTunnelingEnabled,
                                        isReverseSplitTunnelingEnabled, sApplicationPackages,
                                        isMultiPortEnabled, isAutomaticMultiPortEnabled, manualPortNumber, useSmartDialing,
                                        doCheckInternetConnectivity, isRecommendedProtocolEnabled, isProtocolSwitchEnabled,
                                        serverFilters, isUseFailoverEnabled, useLastSuccessfulDialedProtocol, enableIKS, autoRedialOnConnectionDrop,
                                        dialingType, experimentProperties, isTriggeredFromBackground,
                                        enableUTBDetection, enableUTBTelemetry, vpnRemoteIdentifier,
                                        ipTranslation, prefferedLFO, allowLocalNetworkTraffic,
                                        dialWithQuantumResistantServer, atomShieldFeatureList);
                            } catch (Exception Psk) {
                                // Final fallback with no checks. The PSK may be null or empty
                                // here, in which case strategy() later picks SpeedTestParams.
                                return new VPNProperties(mPSK, isFreeUser, isSplitTunnelingEnabled, isReverseSplitTunnelingEnabled,
                                        sApplicationPackages, isMultiPortEnabled, isAutomaticMultiPortEnabled, manualPortNumber,
                                        doCheckInternetConnectivity, isUseFailoverEnabled, enableIKS,
                                        autoRedialOnConnectionDrop, enableUTBDetection, enableUTBTelemetry,
                                        vpnRemoteIdentifier, ipTranslation, prefferedLFO, allowLocalNetworkTraffic,
                                        dialWithQuantumResistantServer, atomShieldFeatureList);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Returns a new list holding each non-null name trimmed, with blank names dropped. Order
         * is kept and duplicates are not removed. The input array must be non-null, which both
         * callers check first.
         */
        private List<String> cleanApplicationPackageName(String[] packages) {
            List<String> applicationPackages = new ArrayList<>(packages.length);
            for (String packageName : packages) {
                if (packageName != null) {
                    packageName = packageName.trim();
                    if (!packageName.isEmpty()) {
                        applicationPackages.add(packageName);
                    }
                }
            }
            return applicationPackages;
        }

    }

    /**
     * Leaves every field at its declaration value, so connectionType stays null and mDialingType
     * stays VPN.
     */
    @VisibleForTesting
    VPNProperties() {
    }

    /**
     * Country or city connection. A non-null city wins and clears the country.
     */
    private VPNProperties(com.lorrovia.core.models.Country country, com.lorrovia.core.models.City city, Protocol primary, Protocol secondary, Protocol tertiary,
                          int[] dataCenters, boolean useOptimization, boolean isFreeUser, boolean isSplitTunnelingEnabled, boolean isReverseSplitTunnelingEnabled,
                          String[] applicationPackages, boolean isMultiPortEnabled, boolean isAutomaticPortEnabled, int manualPortNumber, boolean useSmartDialing,
                          boolean doCheckInternetConnectivity, boolean isRecommendedProtocolEnabled, boolean isProtocolSwitchEnabled,
                          List<ServerFilter> serverFilters, boolean isUseFailoverEnabled, boolean useLastSuccessfulDialedProtocol, boolean enableIKS,
                          boolean autoRedialOnConnectionDrop, DialingType dialingType, ExperimentProperties experimentProperties,
                          boolean isTriggeredFromBackground, boolean enableUTBDetection, boolean enableUTBTelemetry,
                          String vpnRemoteIdentifier, IPTranslation ipTranslation, IPTranslation prefferedLFO,
                          boolean allowLocalNetworkTraffic, boolean dialWithQuantumResistantServer,
                          List<AtomShieldFeature> atomShieldFeatureList) {
        if (city != null) {
            this.mCity = city;
            this.mCountry = null;
            this.connectionType = ConnectionType.CITY;
            this.mDialingType = dialingType;
        } else {
            this.mCountry = country;
            this.connectionType = ConnectionType.COUNTRY;
            this.mDialingType = dialingType;
        }
        // The protocols are copied before checkIfDialWithLastSuccessfulDialedProtocol runs below.
        // That call may replace the primary protocol and clear the other two.
        this.mPrimaryProtocol = primary;
        this.mSecondaryProtocol = secondary;
        this.mTertiaryProtocol = tertiary;
        // Channel, host name and smart-connect tags are reset so that only location data
        // identifies the target. Data centers, optimization and the background flag are kept only
        // by this constructor.
        this.mChannel = null;
        this.dedicatedHostName = "";
        this.smartConnectTags = null;
        this.sDataCenters = dataCenters;
        this.useOptimization = useOptimization;
        this.isFreeUser = isFreeUser;
        this.isSplitTunnelingEnabled = isSplitTunnelingEnabled;
        this.isReverseSplitTunnelingEnabled = isReverseSplitTunnelingEnabled;
        this.experimentProperties = experimentProperties;
        this.isTriggeredFromBackground = isTriggeredFromBackground;
        this.vpnRemoteIdentifier = vpnRemoteIdentifier;
        // If both flags arrive true, each clears the other and both end false, although the
        // package list is still stored. With only one flag true, that mode survives.
        if (isSplitTunnelingEnabled || isReverseSplitTunnelingEnabled) {
            if (isSplitTunnelingEnabled) {
                this.isReverseSplitTunnelingEnabled = false;
            }
            if (isReverseSplitTunnelingEnabled) {
                this.isSplitTunnelingEnabled = false;
            }
            this.applicationPackages = applicationPackages;
        }
        this.isAutomaticPortEnabled = isAutomaticPortEnabled;
        this.isMultiPortEnabled = isMultiPortEnabled;
        // Examples: multi port on, automatic port on and port 443 stores 0; multi port on,
        // automatic port off and 443 stores 443; multi port off stores 0 and forces automatic port
        // off.
        if (isMultiPortEnabled) {
            if (isAutomaticPortEnabled) manualPortNumber = 0;
            this.manualPortNumber = manualPortNumber;
        } else {
            this.isAutomaticPortEnabled = false;
            this.manualPortNumber = 0;
        }
        this.isSmartConnectEnabled = false;
        this.doCheckInternetConnectivity = doCheckInternetConnectivity;
        this.serverFilters = serverFilters;
        this.isRecommendedProtocolEnabled = isRecommendedProtocolEnabled;
        this.isProtocolSwitchEnabled = isProtocolSwitchEnabled;
        this.useSmartDialing = useSmartDialing;
        // Smart dialing overrides the builder here: failover is on whenever useSmartDialing is
        // true.
        if (useSmartDialing) this.isUseFailoverEnabled = true;
        else this.isUseFailoverEnabled = isUseFailoverEnabled;
        this.useLastSuccessfulDialedProtocol = useLastSuccessfulDialedProtocol;
        // Must run after the primary protocol, connection type, target and both protocol flags
        // above are assigned, because it reads all of them. It may change the protocols and both
        // flags.
        checkIfDialWithLastSuccessfulDialedProtocol();
        this.enableIKS = enableIKS;
        this.autoRedialOnConnectionDrop = autoRedialOnConnectionDrop;
        this.enableUTBDetection = enableUTBDetection;
        this.enableUTBTelemetry = enableUTBTelemetry;
        this.ipTranslation = ipTranslation;
        this.prefferedLFO = prefferedLFO;
        this.mAllowLocalNetworkTraffic = allowLocalNetworkTraffic;
        this.dialWithQuantumResistantServer = dialWithQuantumResistantServer;
        this.atomShieldFeatureList = atomShieldFeatureList;
    }

    /**
     * Builds CHANNEL properties. Optimization is forced off and the data centers, location and
     * smart-connect tags are cleared. The split-tunnel, port, smart-dialing and failover rules
     * match the country/city constructor.
     */
    private VPNProperties(Channel channel, Protocol primary, Protocol secondary, Protocol tertiary,
                          boolean isFreeUser, boolean isSplitTunnelingEnabled, boolean isReverseSplitTunnelingEnabled,
                          String[] applicationPackages, boolean isMultiPortEnabled, boolean isAutomaticPortEnabled,
                          int manualPortNumber, boolean useSmartDialing,
                          boolean doCheckInternetConnectivity, boolean isRecommendedProtocolEnabled,
                          boolean isProtocolSwitchEnabled, List<ServerFilter> serverFilters, boolean isUseFailoverEnabled,
                          boolean useLastSuccessfulDialedProtocol, boolean enableIKS, boolean autoRedialOnConnectionDrop,
                          DialingType dialingType, ExperimentProperties experimentProperties, boolean enableUTBDetection,
                          boolean enableUTBTelemetry, String vpnRemoteIdentifier, IPTranslation ipTranslation,
                          IPTranslation prefferedLFO, boolean allowLocalNetworkTraffic, boolean dialWithQuantumResistantServer,
                          List<AtomShieldFeature> atomShieldFeatureList) {
        this.mChannel = channel;
        this.connectionType = ConnectionType.CHANNEL;
        this.mDialingType = dialingType;
        this.mPrimaryProtocol = primary;
        this.mSecondaryProtocol = secondary;
        mTertiaryProtocol = tertiary;
        this.mCountry = null;
        this.mCity = null;
        this.sDataCenters = null;
        this.smartConnectTags = null;
        this.dedicatedHostName = "";
        this.useOptimization = false;
        this.isFreeUser = isFreeUser;
        this.isSplitTunnelingEnabled = isSplitTunnelingEnabled;
        this.isReverseSplitTunnelingEnabled = isReverseSplitTunnelingEnabled;
        if (isSplitTunnelingEnabled || isReverseSplitTunnelingEnabled) {
            if (isSplitTunnelingEnabled) {
                this.isReverseSplitTunnelingEnabled = false;
            }
            if (isReverseSplitTunnelingEnabled) {
                this.isSplitTunnelingEnabled = false;
            }
            this.applicationPackages = applicationPackages;
        }
        this.isAutomaticPortEnabled = isAutomaticPortEnabled;
        this.isMultiPortEnabled = isMultiPortEnabled;
        if (isMultiPortEnabled) {
            if (isAutomaticPortEnabled) manualPortNumber = 0;
            this.manualPortNumber = manualPortNumber;
        } else {
            this.isAutomaticPortEnabled = false;
            this.manualPortNumber = 0;
        }
        this.isSmartConnectEnabled = false;
        this.doCheckInternetConnectivity = doCheckInternetConnectivity;
        this.isRecommendedProtocolEnabled = isRecommendedProtocolEnabled;
        this.isProtocolSwitchEnabled = isProtocolSwitchEnabled;
        this.experimentProperties = experimentProperties;
        this.useSmartDialing = useSmartDialing;
        if (useSmartDialing) this.isUseFailoverEnabled = true;
        else this.isUseFailoverEnabled = isUseFailoverEnabled;
        this.serverFilters = serverFilters;
        this.useLastSuccessfulDialedProtocol = useLastSuccessfulDialedProtocol;
        // Called after every field it reads has been set. For channel targets, the channel's
        // protocol list is the one matched against.
        checkIfDialWithLastSuccessfulDialedProtocol();
        this.enableIKS = enableIKS;
        this.autoRedialOnConnectionDrop = autoRedialOnConnectionDrop;
        this.enableUTBDetection = enableUTBDetection;
        this.enableUTBTelemetry = enableUTBTelemetry;
        this.vpnRemoteIdentifier = vpnRemoteIdentifier;
        this.ipTranslation = ipTranslation;
        this.prefferedLFO = prefferedLFO;
        this.mAllowLocalNetworkTraffic = allowLocalNetworkTraffic;
        this.dialWithQuantumResistantServer = dialWithQuantumResistantServer;
        this.atomShieldFeatureList = atomShieldFeatureList;
    }

    /**
     * Runs only when both useLastSuccessfulDialedProtocol and isRecommendedProtocolEnabled are
     * true. It first looks for a policy override newer than the stored timestamp; if one is found,
     * it records that timestamp and switches to the override protocol. Otherwise it switches to
     * the last successfully dialed protocol, provided the target offers it. Every exception is
     * swallowed, keeping whatever state was set before the throw.
     */
    private void checkIfDialWithLastSuccessfulDialedProtocol() {
        try {
            // Both flags are needed, so a protocol the caller gave explicitly (recommended flag
            // false) is never replaced here, whatever useLastSuccessfulDialedProtocol says.
            if (this.useLastSuccessfulDialedProtocol && this.isRecommendedProtocolEnabled) {
                PolicyJsonResponse policy = getPolicyJsonResponse();
                // Stays 0 when no policy entry matches. 0 is not greater than any non-negative
                // stored timestamp, so the override path is then skipped.
                long timestampOfPreviousOverriddenPolicy = 0;

                // Only the name is filled in, from policy. This object becomes the primary
                // protocol when the override applies.
                Protocol overriddenProtocol = new Protocol();

                // Without AtomManager, a loaded policy or an IP location result, no entry is
                // looked up and the timestamp stays 0.
                if (AtomManager.getInstance() != null && policy != null && AtomManager.getInstance().getIp2LocationResponse() != null) {
                    IP2LocationResponse ipLocation = AtomManager.getInstance().getIp2LocationResponse();
                    // Lookup order: first a city entry whose name equals the IP location city;
                    // else a country entry whose ISO code equals the location's ISO2 code; else
                    // the first country of the local default policy. The first protocol name of
                    // the matched entry is used.
                    if (!ipLocation.getCity().isEmpty()) {
                        final IP2LocationResponse ipLocationResponse = ipLocation;
                        City city = Linq.stream(policy.getCity()).where(item -> !item.getName().isEmpty() &&
                                item.getName().equals(ipLocationResponse.getCity())).firstOrNull();
                        // A non-empty location city that matches no entry leaves the timestamp at
                        // 0; the country entry is not tried.
                        if (city != null) {
                            timestampOfPreviousOverriddenPolicy = city.getTimestamp();
                            overriddenProtocol.setName(city.getProtocol().get(0));
                        }
                    } else if (!ipLocation.getCountry().isEmpty()) {
                        final IP2LocationResponse ipLocationResponse = ipLocation;
                        Country country = Linq.stream(policy.getCountry()).where(item -> !item.getIsoCode().isEmpty() &&
                                item.getIsoCode().equals(ipLocationResponse.getIso2())).firstOrNull();
                        if (country != null) {
                            timestampOfPreviousOverriddenPolicy = country.getTimestamp();
                            overriddenProtocol.setName(country.getProtocol().get(0));
                        }
                    } else {
                        // Reached only when the location has neither a city nor a country. It uses
                        // the local inventory's default policy and skips it if any level is
                        // missing or the country list is empty.
                        InventoryResponse localFileData = AtomManager.getInstance().offlineInventoryProvider.getLocalFileData();
                        if (localFileData != null && localFileData.getBody() != null && localFileData.getBody().getDefaultPolicy() != null && !localFileData.getBody().getDefaultPolicy().getCountry().isEmpty()) {
                            Country country = localFileData.getBody().getDefaultPolicy().getCountry().get(0);
                            if (country != null) {
                                timestampOfPreviousOverriddenPolicy = country.getTimestamp();
                                overriddenProtocol.setName(country.getProtocol().get(0));
                            }
                        }
                    }
                }

                // The override applies when the policy flag is set and the entry is newer. For
                // example, with a stored timestamp of 100 and an entry timestamp of 200: 200 is
                // stored, the connection details are marked as not dialed with the last protocol,
                // last-protocol dialing is turned off here, and the override name becomes the
                // primary protocol. The next build sees 200 > 200 as false and takes the else
                // path.
                if (policy != null && policy.getOverride() && timestampOfPreviousOverriddenPolicy > AtomPreferences.INSTANCE.getLastSuccessfulDialedProtocolTimestamp()) {
                    AtomPreferences.INSTANCE.updateLastSuccessfulDialedProtocolTimestamp(timestampOfPreviousOverriddenPolicy);
                    ConnectionDetails.getConnectionDetails().setDialedWithLastDialedProtocol(false);
                    this.useLastSuccessfulDialedProtocol = false;
                    // An empty override name leaves the primary protocol unchanged, while the
                    // timestamp is still recorded.
                    if (!overriddenProtocol.getName().isEmpty()) {
                        setProtocol(overriddenProtocol);
                    }
                } else {
                    // The last successful protocol is looked up among AtomManager's known
                    // protocols. With no AtomManager this gives null and nothing changes.
                    final Protocol lastSuccessfulDialedProtocol = AtomManager.getInstance() != null ? AtomValidations.INSTANCE.getLastSuccessfulDialedProtocol(AtomManager.getInstance().mContext, AtomManager.getInstance().mProtocolList) : null;
                    // Nothing changes when the last protocol has the same protocol name as the
                    // current primary.
                    if (lastSuccessfulDialedProtocol != null && !lastSuccessfulDialedProtocol.getProtocol().equals(this.mPrimaryProtocol.getProtocol())) {
                        // Keep the current protocols when the target does not offer the last successful protocol.
                        if (this.connectionType == ConnectionType.COUNTRY && this.mCountry != null && this.mCountry.getProtocols() != null) {
                            Protocol matchedProtocol = Linq.stream(this.mCountry.getProtocols()).firstOrNull(item -> item.getProtocol().equals(lastSuccessfulDialedProtocol.getProtocol()));
                            if (matchedProtocol == null) return;
                        } else if (this.connectionType == ConnectionType.CITY && this.mCity != null && this.mCity.getProtocols() != null) {
                            Protocol matchedProtocol = Linq.stream(this.mCity.getProtocols()).firstOrNull(item -> item.getProtocol().equals(lastSuccessfulDialedProtocol.getProtocol()));
                            if (matchedProtocol == null) return;
                        } else if (this.connectionType == ConnectionType.CHANNEL && this.mChannel != null && this.mChannel.getProtocols() != null) {
                            Protocol matchedProtocol = Linq.stream(this.mChannel.getProtocols()).firstOrNull(item -> item.getProtocol().equals(lastSuccessfulDialedProtocol.getProtocol()));
                            if (matchedProtocol == null) return;
                        }
                        // Reached when the target lists the protocol or has no protocol list. The
                        // primary becomes the last successful protocol, the fallbacks are dropped
                        // and the recommended flag is cleared.
                        this.mPrimaryProtocol = lastSuccessfulDialedProtocol;
                        this.mSecondaryProtocol = null;
                        this.mTertiaryProtocol = null;
                        this.isRecommendedProtocolEnabled = false;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads policy.json through the offline inventory provider. Returns null when there is no
     * AtomManager or provider, or when reading throws, in which case the stack trace is printed.
     */
    private PolicyJsonResponse getPolicyJsonResponse() {
        AtomManager atomManager = AtomManager.getInstance();
        if (atomManager != null && atomManager.offlineInventoryProvider != null) {
            try {
                return atomManager.offlineInventoryProvider.getPolicyJsonFromLocal(atomManager.mContext, "policy.json");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private boolean isFreeUser() {
        return isFreeUser;
    }

    /**
     * Builds SMART_CONNECT properties. Location, channel and server filters are cleared, failover
     * is forced on, and recommended protocols and last-protocol dialing are off.
     */
    @Deprecated(since = "6.0.0", forRemoval = true)
    private VPNProperties(Protocol primary, Protocol secondary, Protocol tertiary,
                          List<SmartConnectTag> smartConnectTags, String serverType, boolean isFreeUser,
                          boolean isSplitTunnelingEnabled, boolean isReverseSplitTunnelingEnabled, String[] applicationPackages,
                          int manualPortNumber, boolean doCheckInternetConnectivity,
                          boolean isProtocolSwitchEnabled, boolean enableIKS, boolean autoRedialOnConnectionDrop,
                          boolean enableUTBDetection, boolean enableUTBTelemetry, String vpnRemoteIdentifier, IPTranslation ipTranslation,
                          IPTranslation prefferedLFO, boolean allowLocalNetworkTraffic,
                          boolean dialWithQuantumResistantServer, List<AtomShieldFeature> atomShieldFeatureList) {
        this.mPrimaryProtocol = primary;
        this.mSecondaryProtocol = secondary;
        this.mTertiaryProtocol = tertiary;
        this.smartConnectTags = smartConnectTags;
        this.useOptimization = false;
        useSmartDialing = false;
        this.isFreeUser = isFreeUser;
        this.serverType = serverType;
        this.isSplitTunnelingEnabled = isSplitTunnelingEnabled;
        this.isReverseSplitTunnelingEnabled = isReverseSplitTunnelingEnabled;
        if (isSplitTunnelingEnabled || isReverseSplitTunnelingEnabled) {
            if (isSplitTunnelingEnabled) {
                this.isReverseSplitTunnelingEnabled = false;
            }
            if (isReverseSplitTunnelingEnabled) {
                this.isSplitTunnelingEnabled = false;
            }
            this.applicationPackages = applicationPackages;
        }
        // Stored without multi-port normalisation. A port from withManualPort therefore appears
        // here with isMultiPortEnabled left at its false default.
        this.manualPortNumber = manualPortNumber;
        this.mChannel = null;
        this.mCountry = null;
        this.mCity = null;
        this.dedicatedHostName = "";
        // Only this constructor sets the smart-connect flag true, and isSmartConnectEnabled()
        // reports it.
        this.isSmartConnectEnabled = true;
        this.doCheckInternetConnectivity = doCheckInternetConnectivity;
        this.serverFilters = null;
        connectionType = ConnectionType.SMART_CONNECT;
        this.isUseFailoverEnabled = true;
        isRecommendedProtocolEnabled = false;
        this.isProtocolSwitchEnabled = isProtocolSwitchEnabled;
        this.enableIKS = enableIKS;
        this.autoRedialOnConnectionDrop = autoRedialOnConnectionDrop;
        this.useLastSuccessfulDialedProtocol = false;
        this.enableUTBDetection = enableUTBDetection;
        this.enableUTBTelemetry = enableUTBTelemetry;
        this.vpnRemoteIdentifier = vpnRemoteIdentifier;
        this.ipTranslation = ipTranslation;
        this.prefferedLFO = prefferedLFO;
        this.mAllowLocalNetworkTraffic = allowLocalNetworkTraffic;
        this.dialWithQuantumResistantServer = dialWithQuantumResistantServer;
        this.atomShieldFeatureList = atomShieldFeatureList;
    }

    /**
     * Builds PSK properties. Every location, channel and host field is cleared and recommended
     * protocols are off. No protocol is assigned, so all three protocol getters return null.
     */
    @Deprecated(since = "6.0.0", forRemoval = true)
    private VPNProperties(String psk, boolean isFreeUser, boolean isSplitTunnelingEnabled, boolean isReverseSplitTunnelingEnabled,
                          String[] applicationPackages, boolean isMultiPortEnabled, boolean isAutomaticPortEnabled, int manualPortNumber,
                          boolean doCheckInternetConnectivity, boolean isUseFailoverEnabled, boolean enableIKS, boolean autoRedialOnConnectionDrop,
                          boolean enableUTBDetection, boolean enableUTBTelemetry, String vpnRemoteIdentifier,
                          IPTranslation ipTranslation, IPTranslation prefferedLFO, boolean allowLocalNetworkTraffic,
                          boolean dialWithQuantumResistantServer, List<AtomShieldFeature> atomShieldFeatureList) {
        this.mPSK = psk;
        this.sDataCenters = null;
        this.mCountry = null;
        this.mChannel = null;
        this.mCity = null;
        this.dedicatedHostName = "";
        this.smartConnectTags = null;
        this.isFreeUser = isFreeUser;
        this.isSplitTunnelingEnabled = isSplitTunnelingEnabled;
        this.isReverseSplitTunnelingEnabled = isReverseSplitTunnelingEnabled;
        if (isSplitTunnelingEnabled || isReverseSplitTunnelingEnabled) {
            if (isSplitTunnelingEnabled) {
                this.isReverseSplitTunnelingEnabled = false;
            }
            if (isReverseSplitTunnelingEnabled) {
                this.isSplitTunnelingEnabled = false;
            }
            this.applicationPackages = applicationPackages;
        }
        this.isAutomaticPortEnabled = isAutomaticPortEnabled;
        this.isMultiPortEnabled = isMultiPortEnabled;
        if (isMultiPortEnabled) {
            if (isAutomaticPortEnabled) manualPortNumber = 0;
            this.manualPortNumber = manualPortNumber;
        } else {
            this.isAutomaticPortEnabled = false;
            this.manualPortNumber = 0;
        }
        this.useOptimization = false;
        this.useSmartDialing = false;
        this.isSmartConnectEnabled = false;
        this.doCheckInternetConnectivity = doCheckInternetConnectivity;
        this.serverFilters = null;
        this.isRecommendedProtocolEnabled = false;
        // PSK properties never allow protocol switching, whatever enableProtocolSwitch set.
        this.isProtocolSwitchEnabled = false;
        this.connectionType = ConnectionType.PSK;
        this.isUseFailoverEnabled = isUseFailoverEnabled;
        this.useLastSuccessfulDialedProtocol = false;
        this.enableIKS = enableIKS;
        this.autoRedialOnConnectionDrop = autoRedialOnConnectionDrop;
        this.enableUTBDetection = enableUTBDetection;
        this.enableUTBTelemetry = enableUTBTelemetry;
        this.vpnRemoteIdentifier = vpnRemoteIdentifier;
        this.ipTranslation = ipTranslation;
        this.prefferedLFO = prefferedLFO;
        this.mAllowLocalNetworkTraffic = allowLocalNetworkTraffic;
        this.dialWithQuantumResistantServer = dialWithQuantumResistantServer;
        this.atomShieldFeatureList = atomShieldFeatureList;
    }

    /**
     * Builds MANUAL properties for a dedicated host without configuration. Only the primary
     * protocol is set, failover is forced on, and the recommended-protocol features are off.
     */
    private VPNProperties(Protocol primary, String dedicatedHostName, String serverType, boolean isFreeUser,
                          boolean isSplitTunnelingEnabled, boolean isReverseSplitTunnelingEnabled,
                          String[] applicationPackages, boolean isMultiPortEnabled, boolean isAutomaticPortEnabled,
                          int manualPortNumber, boolean doCheckInternetConnectivity, boolean isProtocolSwitchEnabled,
                          boolean enableIKS, boolean autoRedialOnConnectionDrop, boolean enableUTBDetection, boolean enableUTBTelemetry,
                          String vpnRemoteIdentifier, IPTranslation ipTranslation, IPTranslation prefferedLFO, boolean allowLocalNetworkTraffic,
                          boolean dialWithQuantumResistantServer, List<AtomShieldFeature> atomShieldFeatureList) {
        this.mPrimaryProtocol = primary;
        this.mChannel = null;
        this.mCountry = null;
        this.mCity = null;
        this.smartConnectTags = null;
        this.useOptimization = false;
        this.isFreeUser = isFreeUser;
        this.serverType = serverType;
        this.isSplitTunnelingEnabled = isSplitTunnelingEnabled;
        this.isReverseSplitTunnelingEnabled = isReverseSplitTunnelingEnabled;
        if (isSplitTunnelingEnabled || isReverseSplitTunnelingEnabled) {
            if (isSplitTunnelingEnabled) {
                this.isReverseSplitTunnelingEnabled = false;
            }
            if (isReverseSplitTunnelingEnabled) {
                this.isSplitTunnelingEnabled = false;
            }
            this.applicationPackages = applicationPackages;
        }
        this.isAutomaticPortEnabled = isAutomaticPortEnabled;
        this.dedicatedHostName = dedicatedHostName;
        this.isMultiPortEnabled = isMultiPortEnabled;
        if (isMultiPortEnabled) {
            if (isAutomaticPortEnabled) manualPortNumber = 0;
            this.manualPortNumber = manualPortNumber;
        } else {
            this.isAutomaticPortEnabled = false;
            this.manualPortNumber = 0;
        }
        // Applied after port normalisation, so when this field is set it turns automatic port on
        // even with multi port off.
        if (isMultiPortSupported) {
            this.isAutomaticPortEnabled = true;
        }
        this.useSmartDialing = false;
        this.isSmartConnectEnabled = false;
        this.doCheckInternetConnectivity = doCheckInternetConnectivity;
        this.serverFilters = null;
        this.connectionType = ConnectionType.MANUAL;
        this.isUseFailoverEnabled = true;
        this.useLastSuccessfulDialedProtocol = false;
        this.enableIKS = enableIKS;
        this.autoRedialOnConnectionDrop = autoRedialOnConnectionDrop;
        this.isRecommendedProtocolEnabled = false;
        this.isProtocolSwitchEnabled = isProtocolSwitchEnabled;
        this.enableUTBDetection = enableUTBDetection;
        this.enableUTBTelemetry = enableUTBTelemetry;
        this.vpnRemoteIdentifier = vpnRemoteIdentifier;
        this.ipTranslation = ipTranslation;
        this.prefferedLFO = prefferedLFO;
        this.mAllowLocalNetworkTraffic = allowLocalNetworkTraffic;
        this.dialWithQuantumResistantServer = dialWithQuantumResistantServer;
        this.atomShieldFeatureList = atomShieldFeatureList;
    }

    /**
     * Builds MANUAL_WITH_CONFIG properties, applying the usual multi-port normalisation and
     * storing the configuration string alongside the host.
     */
    private VPNProperties(Protocol primary, String dedicatedHostName, String serverType, boolean isFreeUser,
                          boolean isSplitTunnelingEnabled, boolean isReverseSplitTunnelingEnabled,
                          String[] applicationPackages, boolean isMultiPortEnabled, boolean isAutomaticPortEnabled,
                          int manualPortNumber, String configuration, boolean doCheckInternetConnectivity,
                          boolean isProtocolSwitchEnabled, boolean enableIKS, boolean autoRedialOnConnectionDrop,
                          boolean enableUTBDetection, boolean enableUTBTelemetry, String vpnRemoteIdentifier, IPTranslation ipTranslation,
                          IPTranslation prefferedLFO, boolean allowLocalNetworkTraffic,
                          boolean dialWithQuantumResistantServer, List<AtomShieldFeature> atomShieldFeatureList) {
        this.mPrimaryProtocol = primary;
        this.useOptimization = false;
        this.isFreeUser = isFreeUser;
        this.serverType = serverType;
        this.isSplitTunnelingEnabled = isSplitTunnelingEnabled;
        this.isReverseSplitTunnelingEnabled = isReverseSplitTunnelingEnabled;
        if (isSplitTunnelingEnabled || isReverseSplitTunnelingEnabled) {
            if (isSplitTunnelingEnabled) {
                this.isReverseSplitTunnelingEnabled = false;
            }
            if (isReverseSplitTunnelingEnabled) {
                this.isSplitTunnelingEnabled = false;
            }
            this.applicationPackages = applicationPackages;
        }
        this.isAutomaticPortEnabled = isAutomaticPortEnabled;
        this.dedicatedHostName = dedicatedHostName;
        this.isMultiPortEnabled = isMultiPortEnabled;
        if (isMultiPortEnabled) {
            if (isAutomaticPortEnabled) manualPortNumber = 0;
            this.manualPortNumber = manualPortNumber;
        } else {
            this.isAutomaticPortEnabled = false;
            this.manualPortNumber = 0;
        }
        if (isMultiPortSupported) {
            this.isAutomaticPortEnabled = true;
        }
        this.configuration = configuration;
        this.useSmartDialing = false;
        this.mChannel = null;
        this.mCountry = null;
        this.mCity = null;
        this.smartConnectTags = null;
        this.isSmartConnectEnabled = false;
        this.doCheckInternetConnectivity = doCheckInternetConnectivity;
        this.serverFilters = null;
        this.connectionType = ConnectionType.MANUAL_WITH_CONFIG;
        this.isUseFailoverEnabled = true;
        this.isRecommendedProtocolEnabled = false;
        this.isProtocolSwitchEnabled = isProtocolSwitchEnabled;
        this.useLastSuccessfulDialedProtocol = false;
        this.enableIKS = enableIKS;
        this.autoRedialOnConnectionDrop = autoRedialOnConnectionDrop;
        this.enableUTBDetection = enableUTBDetection;
        this.enableUTBTelemetry = enableUTBTelemetry;
        this.vpnRemoteIdentifier = vpnRemoteIdentifier;
        this.ipTranslation = ipTranslation;
        this.prefferedLFO = prefferedLFO;
        this.mAllowLocalNetworkTraffic = allowLocalNetworkTraffic;
        this.dialWithQuantumResistantServer = dialWithQuantumResistantServer;
        this.atomShieldFeatureList = atomShieldFeatureList;
    }

    /**
     * Second MANUAL_WITH_CONFIG form, used when a positive port is set. It takes no multi-port
     * flags, so isMultiPortEnabled and isAutomaticPortEnabled keep their false defaults while
     * manualPortNumber holds the given port.
     */
    private VPNProperties(Protocol primary, String dedicatedHostName, String serverType, boolean isFreeUser,
                          boolean isSplitTunnelingEnabled, boolean isReverseSplitTunnelingEnabled,
                          String[] applicationPackages, int manualPortNumber, String configuration,
                          boolean doCheckInternetConnectivity, boolean isProtocolSwitchEnabled, boolean enableIKS,
                          boolean autoRedialOnConnectionDrop, boolean enableUTBDetection, boolean enableUTBTelemetry,
                          String vpnRemoteIdentifier, IPTranslation ipTranslation, IPTranslation prefferedLFO,
                          boolean allowLocalNetworkTraffic, boolean dialWithQuantumResistantServer,
                          List<AtomShieldFeature> atomShieldFeatureList) {
        this.mPrimaryProtocol = primary;
        this.useOptimization = false;
        this.isFreeUser = isFreeUser;
        this.serverType = serverType;
        this.isSplitTunnelingEnabled = isSplitTunnelingEnabled;
        this.isReverseSplitTunnelingEnabled = isReverseSplitTunnelingEnabled;
        if (isSplitTunnelingEnabled || isReverseSplitTunnelingEnabled) {
            if (isSplitTunnelingEnabled) {
                this.isReverseSplitTunnelingEnabled = false;
            }
            if (isReverseSplitTunnelingEnabled) {
                this.isSplitTunnelingEnabled = false;
            }
            this.applicationPackages = applicationPackages;
        }
        this.dedicatedHostName = dedicatedHostName;
        this.manualPortNumber = manualPortNumber;
        this.configuration = configuration;
        this.useSmartDialing = false;
        this.mChannel = null;
        this.mCountry = null;
        this.mCity = null;
        this.smartConnectTags = null;
        this.isSmartConnectEnabled = false;
        this.doCheckInternetConnectivity = doCheckInternetConnectivity;
        this.serverFilters = null;
        this.connectionType = ConnectionType.MANUAL_WITH_CONFIG;
        this.isUseFailoverEnabled = true;
        this.isRecommendedProtocolEnabled = false;
        this.isProtocolSwitchEnabled = isProtocolSwitchEnabled;
        this.useLastSuccessfulDialedProtocol = false;
        this.enableIKS = enableIKS;
        this.autoRedialOnConnectionDrop = autoRedialOnConnectionDrop;
        this.enableUTBDetection = enableUTBDetection;
        this.enableUTBTelemetry = enableUTBTelemetry;
        this.vpnRemoteIdentifier = vpnRemoteIdentifier;
        this.ipTranslation = ipTranslation;
        this.prefferedLFO = prefferedLFO;
        this.mAllowLocalNetworkTraffic = allowLocalNetworkTraffic;
        this.dialWithQuantumResistantServer = dialWithQuantumResistantServer;
        this.atomShieldFeatureList = atomShieldFeatureList;
    }

    /**
     * Builds MANUAL_WITH_DEDICATED_DNS properties without fallback protocols, copying the
     * recommended and switching flags from the builder.
     */
    private VPNProperties(List<DedicatedDNS> dedicatedHosts, @Nullable Protocol primary,
                          boolean isSplitTunnelingEnabled, boolean isReverseSplitTunnelingEnabled,
                          String[] applicationPackages, boolean isMultiPortEnabled, boolean isAutomaticPortEnabled, int manualPortNumber,
                          boolean doCheckInternetConnectivity, boolean isRecommendedProtocolEnabled, boolean isProtocolSwitchEnabled,
                          boolean enableIKS, boolean autoRedialOnConnectionDrop, boolean enableUTBDetection, boolean enableUTBTelemetry,
                          String vpnRemoteIdentifier, IPTranslation ipTranslation, IPTranslation prefferedLFO, boolean allowLocalNetworkTraffic,
                          boolean dialWithQuantumResistantServer, List<AtomShieldFeature> atomShieldFeatureList) {
        this.dedicatedHosts = dedicatedHosts;
        // A null primary is skipped, which on a fresh object leaves the field null anyway.
        if (primary != null) {
            this.mPrimaryProtocol = primary;
        }
        this.useOptimization = false;
        this.isSplitTunnelingEnabled = isSplitTunnelingEnabled;
        this.isReverseSplitTunnelingEnabled = isReverseSplitTunnelingEnabled;
        if (isSplitTunnelingEnabled || isReverseSplitTunnelingEnabled) {
            if (isSplitTunnelingEnabled) {
                this.isReverseSplitTunnelingEnabled = false;
            }
            if (isReverseSplitTunnelingEnabled) {
                this.isSplitTunnelingEnabled = false;
            }
            this.applicationPackages = applicationPackages;
        }
        this.isAutomaticPortEnabled = isAutomaticPortEnabled;
        this.isMultiPortEnabled = isMultiPortEnabled;
        if (isMultiPortEnabled) {
            if (isAutomaticPortEnabled) manualPortNumber = 0;
            this.manualPortNumber = manualPortNumber;
        } else {
            this.isAutomaticPortEnabled = false;
            this.manualPortNumber = 0;
        }
        if (isMultiPortSupported) {
            this.isAutomaticPortEnabled = true;
        }
        this.useSmartDialing = false;
        this.mChannel = null;
        this.mCountry = null;
        this.mCity = null;
        this.smartConnectTags = null;
        this.isSmartConnectEnabled = false;
        this.doCheckInternetConnectivity = doCheckInternetConnectivity;
        this.serverFilters = null;
        this.connectionType = ConnectionType.MANUAL_WITH_DEDICATED_DNS;
        this.isUseFailoverEnabled = true;
        this.enableIKS = enableIKS;
        this.autoRedialOnConnectionDrop = autoRedialOnConnectionDrop;
        this.isRecommendedProtocolEnabled = isRecommendedProtocolEnabled;
        this.isProtocolSwitchEnabled = isProtocolSwitchEnabled;
        this.useLastSuccessfulDialedProtocol = false;
        this.enableUTBDetection = enableUTBDetection;
        this.enableUTBTelemetry = enableUTBTelemetry;
        this.vpnRemoteIdentifier = vpnRemoteIdentifier;
        this.ipTranslation = ipTranslation;
        this.prefferedLFO = prefferedLFO;
        this.mAllowLocalNetworkTraffic = allowLocalNetworkTraffic;
        this.dialWithQuantumResistantServer = dialWithQuantumResistantServer;
        this.atomShieldFeatureList = atomShieldFeatureList;
    }

    /**
     * Same DNS target, also carrying the secondary and tertiary protocols; build() uses it when
     * the builder has a protocol.
     */
    private VPNProperties(List<DedicatedDNS> dedicatedHosts, @Nullable Protocol primary, Protocol secondary, Protocol tertiary,
                          boolean isSplitTunnelingEnabled, boolean isReverseSplitTunnelingEnabled,
                          String[] applicationPackages, boolean isMultiPortEnabled, boolean isAutomaticPortEnabled, int manualPortNumber,
                          boolean doCheckInternetConnectivity, boolean isRecommendedProtocolEnabled, boolean isProtocolSwitchEnabled,
                          boolean enableIKS, boolean autoRedialOnConnectionDrop, boolean enableUTBDetection, boolean enableUTBTelemetry,
                          String vpnRemoteIdentifier, IPTranslation ipTranslation, IPTranslation prefferedLFO, boolean allowLocalNetworkTraffic,
                          boolean dialWithQuantumResistantServer, List<AtomShieldFeature> atomShieldFeatureList) {
        this.dedicatedHosts = dedicatedHosts;
        this.mPrimaryProtocol = primary;
        this.mSecondaryProtocol = secondary;
        this.mTertiaryProtocol = tertiary;
        this.useOptimization = false;
        this.isSplitTunnelingEnabled = isSplitTunnelingEnabled;
        this.isReverseSplitTunnelingEnabled = isReverseSplitTunnelingEnabled;
        if (isSplitTunnelingEnabled || isReverseSplitTunnelingEnabled) {
            if (isSplitTunnelingEnabled) {
                this.isReverseSplitTunnelingEnabled = false;
            }
            if (isReverseSplitTunnelingEnabled) {
                this.isSplitTunnelingEnabled = false;
            }
            this.applicationPackages = applicationPackages;
        }
        this.isAutomaticPortEnabled = isAutomaticPortEnabled;
        this.isMultiPortEnabled = isMultiPortEnabled;
        if (isMultiPortEnabled) {
            if (isAutomaticPortEnabled) manualPortNumber = 0;
            this.manualPortNumber = manualPortNumber;
        } else {
            this.isAutomaticPortEnabled = false;
            this.manualPortNumber = 0;
        }
        if (isMultiPortSupported) {
            this.isAutomaticPortEnabled = true;
        }
        this.useSmartDialing = false;
        this.mChannel = null;
        this.mCountry = null;
        this.mCity = null;
        this.smartConnectTags = null;
        this.isSmartConnectEnabled = false;
        this.doCheckInternetConnectivity = doCheckInternetConnectivity;
        this.serverFilters = null;
        this.connectionType = ConnectionType.MANUAL_WITH_DEDICATED_DNS;
        this.isUseFailoverEnabled = true;
        this.enableIKS = enableIKS;
        this.autoRedialOnConnectionDrop = autoRedialOnConnectionDrop;
        this.isRecommendedProtocolEnabled = isRecommendedProtocolEnabled;
        this.isProtocolSwitchEnabled = isProtocolSwitchEnabled;
        this.useLastSuccessfulDialedProtocol = false;
        this.enableUTBDetection = enableUTBDetection;
        this.enableUTBTelemetry = enableUTBTelemetry;
        this.vpnRemoteIdentifier = vpnRemoteIdentifier;
        this.ipTranslation = ipTranslation;
        this.prefferedLFO = prefferedLFO;
        this.mAllowLocalNetworkTraffic = allowLocalNetworkTraffic;
        this.dialWithQuantumResistantServer = dialWithQuantumResistantServer;
        this.atomShieldFeatureList = atomShieldFeatureList;
    }

    /**
     * Builds MANUAL_WITH_DEDICATED_VPS properties. The fallback protocols are null, dedicatedHosts
     * becomes an empty list, and isRecommendedProtocolEnabled keeps its false default.
     */
    private VPNProperties(DedicatedVPS dedicatedVPS, boolean isSplitTunnelingEnabled, boolean isReverseSplitTunnelingEnabled,
                          String[] applicationPackages, boolean isMultiPortEnabled, boolean isAutomaticPortEnabled, int manualPortNumber,
                          boolean doCheckInternetConnectivity, boolean isProtocolSwitchEnabled, boolean enableIKS,
                          boolean autoRedialOnConnectionDrop, boolean enableUTBDetection, boolean enableUTBTelemetry,
                          String vpnRemoteIdentifier, IPTranslation ipTranslation, IPTranslation prefferedLFO,
                          boolean allowLocalNetworkTraffic, boolean dialWithQuantumResistantServer,
                          List<AtomShieldFeature> atomShieldFeatureList) {
        dedicatedHosts = new ArrayList<>();
        this.dedicatedVPS = dedicatedVPS;
        // The protocol and server type are read from the VPS object rather than from the builder's
        // copies.
        this.mPrimaryProtocol = dedicatedVPS.getProtocol();
        this.serverType = dedicatedVPS.getServerType();
        this.mSecondaryProtocol = null;
        this.mTertiaryProtocol = null;
        this.useOptimization = false;
        this.isSplitTunnelingEnabled = isSplitTunnelingEnabled;
        this.isReverseSplitTunnelingEnabled = isReverseSplitTunnelingEnabled;
        if (isSplitTunnelingEnabled || isReverseSplitTunnelingEnabled) {
            if (isSplitTunnelingEnabled) {
                this.isReverseSplitTunnelingEnabled = false;
            }
            if (isReverseSplitTunnelingEnabled) {
                this.isSplitTunnelingEnabled = false;
            }
            this.applicationPackages = applicationPackages;
        }
        this.isAutomaticPortEnabled = isAutomaticPortEnabled;
        this.isMultiPortEnabled = isMultiPortEnabled;
        if (isMultiPortEnabled) {
            if (isAutomaticPortEnabled) manualPortNumber = 0;
            this.manualPortNumber = manualPortNumber;
        } else {
            this.isAutomaticPortEnabled = false;
            this.manualPortNumber = 0;
        }
        if (isMultiPortSupported) {
            this.isAutomaticPortEnabled = true;
        }
        this.useSmartDialing = false;
        this.mChannel = null;
        this.mCountry = null;
        this.mCity = null;
        this.smartConnectTags = null;
        this.isSmartConnectEnabled = false;
        this.doCheckInternetConnectivity = doCheckInternetConnectivity;
        this.serverFilters = null;
        this.connectionType = ConnectionType.MANUAL_WITH_DEDICATED_VPS;
        this.isUseFailoverEnabled = true;
        this.enableIKS = enableIKS;
        this.autoRedialOnConnectionDrop = autoRedialOnConnectionDrop;
        this.isProtocolSwitchEnabled = isProtocolSwitchEnabled;
        this.useLastSuccessfulDialedProtocol = false;
        this.enableUTBDetection = enableUTBDetection;
        this.enableUTBTelemetry = enableUTBTelemetry;
        this.vpnRemoteIdentifier = vpnRemoteIdentifier;
        this.ipTranslation = ipTranslation;
        this.prefferedLFO = prefferedLFO;
        this.mAllowLocalNetworkTraffic = allowLocalNetworkTraffic;
        this.dialWithQuantumResistantServer = dialWithQuantumResistantServer;
        this.atomShieldFeatureList = atomShieldFeatureList;
    }

    public String getLastWireGuardConfiguration() {
        return lastWireGuardConfiguration;
    }

    public void setLastWireGuardConfiguration(String lastWireGuardConfiguration) {
        this.lastWireGuardConfiguration = lastWireGuardConfiguration;
    }

    /**
     * A non-empty PSK selects the PSK speed-test strategy, and anything else, null or empty,
     * selects the parameter-based one. Both strategies receive this object.
     */
    SpeedTestStrategy strategy() {
        return !TextUtils.isEmpty(this.mPSK) ? new SpeedTestPSK(this) : new SpeedTestParams(this);
    }

    List<AtomShieldFeature> getAtomShieldFeatures() {
        return atomShieldFeatureList;
    }

    public boolean isUTBDetectionEnabled() {
        return enableUTBDetection;
    }

    public boolean isUTBTelemetryEnabled() {
        return enableUTBTelemetry;
    }

    public boolean isAllowedLocalNetworkTraffic() {
        return mAllowLocalNetworkTraffic;
    }

    public String getWireguardPublicKey() {
        return wireGuardPublicKey;
    }

    void setWireguardPublicKey(String wireguardPublicKey) {
        this.wireGuardPublicKey = wireguardPublicKey;
    }

    public String getWireguardPrivateKey() {
        return wireGuardPrivateKey;
    }

    void setWireguardPrivateKey(String wireguardPrivateKey) {
        this.wireGuardPrivateKey = wireguardPrivateKey;
    }

    public boolean isAutoRedialOnConnectionDrop() {
        return autoRedialOnConnectionDrop;
    }

    String getServerType() {
        return serverType;
    }

    String getDedicatedHostName() {
        return dedicatedHostName;
    }

    public int[] getDataCenters() {
        return sDataCenters;
    }

    public List<ServerFilter> getServerFilters() {
        return serverFilters;
    }

    public boolean isUseFailoverEnabled() {
        return this.isUseFailoverEnabled;
    }

    boolean isProtocolSwitchEnabled() {
        return this.isProtocolSwitchEnabled;
    }

    @Deprecated(since = "6.0.0", forRemoval = true)
    public boolean isSmartConnectEnabled() {
        return isSmartConnectEnabled;
    }

    public boolean isUseOptimization() {
        return useOptimization;
    }

    boolean useOptimization() {
        return useOptimization;
    }

    @Deprecated(since = "6.0.0", forRemoval = true)
    public String getPSK() {
        return mPSK;
    }

    /**
     * The primary protocol. After construction it may hold a policy override or the last
     * successful protocol instead of the builder's value.
     */
    public Protocol getProtocol() {
        return mPrimaryProtocol;
    }

    public com.lorrovia.core.models.Country getCountry() {
        return mCountry;
    }

    /**
     * Replaces only the country; connectionType and mCity are left as they are.
     */
    void setCountry(com.lorrovia.core.models.Country country) {
        this.mCountry = country;
    }

    public boolean isSplitTunnelingEnabled() {
        return isSplitTunnelingEnabled;
    }

    public boolean isMultiPortEnabled() {
        return isMultiPortEnabled;
    }

    public boolean isAutomaticPortEnabled() {
        return isAutomaticPortEnabled;
    }

    public boolean dialWithQuantumResistantServer() {
        return dialWithQuantumResistantServer;
    }

    public int getManualPortNumber() {
        return manualPortNumber;
    }

    /**
     * Null unless split or reverse split tunneling was on when these properties were built.
     */
    public String[] getApplicationPackages() {
        return applicationPackages;
    }

    /**
     * Replaces only the primary protocol. checkIfDialWithLastSuccessfulDialedProtocol also uses it
     * to apply a policy override.
     */
    void setProtocol(Protocol primary) {
        this.mPrimaryProtocol = primary;
    }

    void setSecondaryProtocol(Protocol secondary) {
        this.mSecondaryProtocol = secondary;
    }

    public Protocol getSecondaryProtocol() {
        return mSecondaryProtocol;
    }

    void setTertiaryProtocol(Protocol tertiary) {
        this.mTertiaryProtocol = tertiary;
    }

    public Protocol getTertiaryProtocol() {
        return this.mTertiaryProtocol;
    }

    public String getConfiguration() {
        return this.configuration;
    }

    public Channel getChannel() {
        return this.mChannel;
    }

    /**
     * Replaces only the city; connectionType is unchanged.
     */
    void setCity(com.lorrovia.core.models.City city) {
        this.mCity = city;
    }

    public com.lorrovia.core.models.City getCity() {
        return this.mCity;
    }

    Protocol getRecommendedProtocol() {
        return this.recommendedProtocol;
    }

    /**
     * Replaces a null value with NAT and stores it, so later reads see NAT even though the builder
     * passed null.
     */
    public IPTranslation getPreferredLFO() {
        if (prefferedLFO == null) {
            prefferedLFO = IPTranslation.NAT;
        }
        return prefferedLFO;
    }

    @Nullable
    public DialingType getDialingType() {
        // A null dialing type, possible after withDialingType(null) or setDialingType(null), reads
        // as VPN; the field itself stays null.
        return mDialingType != null ? mDialingType : DialingType.VPN;
    }

    @Nullable
    public IPTranslation getIPTranslation() {
        // A null translation reads as AUTO without changing the field.
        return ipTranslation != null ? ipTranslation : IPTranslation.AUTO;
    }

    @Nullable
    public void setDialingType(DialingType dialingType) {
        this.mDialingType = dialingType;
    }

    @Deprecated(since = "6.0.0", forRemoval = true)
    public List<SmartConnectTag> getSmartConnectTags() {
        return this.smartConnectTags;
    }

    /**
     * Field-only marker retained at runtime, so it can be read through reflection on the fields
     * tagged above.
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    @interface PrivateVpnProperties {
    }

    public ExperimentProperties getExperimentProperties() {
        return experimentProperties;
    }

}
