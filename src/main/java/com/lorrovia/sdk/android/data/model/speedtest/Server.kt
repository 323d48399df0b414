/*
 * Holds one server entry that Gson or Moshi fill from snake_case JSON keys, and that Android
 * components pass to each other through a Parcel. Its copy constructor, its private Parcel
 * constructor and writeToParcel each list all 26 fields, so a new field must be added to all
 * three. The Parcel reader must take values in exactly the order, and with the same read/write
 * types, that writeToParcel writes them; any shift misreads every later slot. The port helpers
 * turn a null or empty port into "0".
 */
package com.lorrovia.sdk.android.data.model.speedtest

import android.os.Parcel
import android.os.Parcelable
import com.lorrovia.core.models.UserType
import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

class Server() : Parcelable {

    /**
     * Copies each field from the source object one by one, including the private hubKey, so the
     * new object matches the source and does not refer back to it.
     */
    constructor(server: Server) : this() {
        this.host = server.host
        this.protocolIP = server.protocolIP
        this.hubKey = server.hubKey
        this.acknowledgementServer = server.acknowledgementServer
        this.protocol = server.protocol
        this.country = server.country
        this.portnumber = server.portnumber
        this.serverType = server.serverType
        this.speedTestMethod = server.speedTestMethod
        this.ovpnObf = server.ovpnObf
        this.qrServer = server.qrServer
        this.ipTranslation = server.ipTranslation
        this.multiPort = server.multiPort
        this.configurationVersion = server.configurationVersion
        this.configuration = server.configuration
        this.wireguardConfiguration = server.wireguardConfiguration
        this.nasIdentifier = server.nasIdentifier
        this.isFilterSuccess = server.isFilterSuccess
        this.iperfClientIp = server.iperfClientIp
        this.iperfPortRange = server.iperfPortRange
        this.iperfClientStatus = server.iperfClientStatus
        this.isExperimentServer = server.isExperimentServer
        this.isHybrid = server.isHybrid
        this.tbSocketDNS = server.tbSocketDNS
        this.tbSocketPort = server.tbSocketPort
        this.serverGroup = server.serverGroup
    }

    /**
     * Android finds a Parcelable's creator through a static field named CREATOR, and naming the
     * companion CREATOR provides that field. createFromParcel passes the work to the private
     * Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<Server> {
        override fun createFromParcel(parcel: Parcel): Server {
            return Server(parcel)
        }

        /**
         * Gives an array of the requested size with every slot null, for the Parcel to fill.
         */
        override fun newArray(size: Int): Array<Server?> {
            return arrayOfNulls(size)
        }
    }

    @SerializedName("host")
    @Json(name = "host")
    var host: String? = null

    @SerializedName("protocol_ip")
    @Json(name = "protocol_ip")
    var protocolIP: String? = null

    /**
     * Private with no accessor in this class, so its value arrives only through JSON, the copy
     * constructor or a Parcel.
     */
    @SerializedName("hub_key")
    @Json(name = "hub_key")
    private var hubKey: String? = null

    @SerializedName("acknowledgement_server")
    @Json(name = "acknowledgement_server")
    var acknowledgementServer: String? = null

    /**
     * A parser that builds the object through the no-argument constructor keeps this "0" when the
     * key is missing from the JSON. ipTranslation's 1 and tbSocketPort's "0" work the same way.
     */
    @SerializedName("port_number")
    @Json(name = "port_number")
    var portnumber: String? = "0"

    @SerializedName("protocol")
    @Json(name = "protocol")
    var protocol: String? = ""

    @SerializedName("country")
    @Json(name = "country")
    var country: String? = ""

    @SerializedName("server_type")
    @Json(name = "server_type")
    var serverType: String? = null

    @SerializedName("speedtest_method")
    @Json(name = "speedtest_method")
    var speedTestMethod: String = ""

    @SerializedName("multiport")
    @Json(name = "multiport")
    var multiPort: Int = 0

    @SerializedName("ovpn_obf")
    @Json(name = "ovpn_obf")
    var ovpnObf: Int = 0

    @SerializedName("is_hybrid")
    @Json(name = "is_hybrid")
    var isHybrid: Int = 0

    @SerializedName("qr_server")
    @Json(name = "qr_server")
    var qrServer: Int = 0

    @SerializedName("configuration_version")
    @Json(name = "configuration_version")
    var configurationVersion: String? = null

    @SerializedName("configuration")
    @Json(name = "configuration")
    var configuration: String? = null

    @SerializedName("wireguard_configuration")
    @Json(name = "wireguard_configuration")
    var wireguardConfiguration: String? = null

    @SerializedName("nasidentifier")
    @Json(name = "nasidentifier")
    var nasIdentifier: String = ""

    @SerializedName("filter_success")
    @Json(name = "filter_success")
    var isFilterSuccess: Boolean = false

    @SerializedName("iperf_client_ip")
    @Json(name = "iperf_client_ip")
    var iperfClientIp: String = ""

    @SerializedName("iperf_port_range")
    @Json(name = "iperf_port_range")
    var iperfPortRange: String = ""

    @SerializedName("iperf_client_status")
    @Json(name = "iperf_client_status")
    var iperfClientStatus: Int = 0

    @SerializedName("is_experiment_server")
    @Json(name = "is_experiment_server")
    var isExperimentServer: Int = 0

    @SerializedName("server_group")
    @Json(name = "server_group")
    var serverGroup: String = ""

    @SerializedName("ip_translation")
    @Json(name = "ip_translation")
    var ipTranslation: Int = 1

    @SerializedName("tb_socket_dns")
    @Json(name = "tb_socket_dns")
    var tbSocketDNS: String = ""

    @SerializedName("tb_socket_port")
    @Json(name = "tb_socket_port")
    var tbSocketPort: String = "0"

    /**
     * The Kotlin property portnumber has its own getPortnumber accessor, so this method's name
     * does not clash with it. A null portnumber, which the Parcel constructor can store, returns
     * "0", and so does "". Any other value is returned as it is.
     */
    fun getPortNumber(): String {
        return if (portnumber.isNullOrEmpty()) "0" else portnumber.toString()
    }

    /**
     * setPortNumber(null) and setPortNumber("") both store "0", and setPortNumber("443") stores
     * "443".
     */
    fun setPortNumber(port: String?) {
        portnumber = if (port.isNullOrEmpty()) "0" else port
    }

    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    private constructor(parcel: Parcel) : this() {
        host = parcel.readString()
        protocolIP = parcel.readString()
        hubKey = parcel.readString()
        acknowledgementServer = parcel.readString()
        protocol = parcel.readString()
        country = parcel.readString()
        portnumber = parcel.readString()
        serverType = parcel.readString()
        // readString can return null. Non-null String properties therefore fall back to "" while
        // nullable ones keep the null.
        speedTestMethod = parcel.readString() ?: ""
        multiPort = parcel.readInt()
        ovpnObf = parcel.readInt()
        qrServer = parcel.readInt()
        ipTranslation = parcel.readInt()
        configurationVersion = parcel.readString()
        configuration = parcel.readString()
        wireguardConfiguration = parcel.readString()
        nasIdentifier = parcel.readString() ?: ""
        // The flag is stored as an int. Only 1 reads back as true, and any other int is false.
        isFilterSuccess = parcel.readInt() == 1
        iperfClientIp = parcel.readString() ?: ""
        iperfPortRange = parcel.readString() ?: ""
        iperfClientStatus = parcel.readInt()
        isExperimentServer = parcel.readInt()
        isHybrid = parcel.readInt()
        tbSocketDNS = parcel.readString() ?: ""
        tbSocketPort = parcel.readString() ?: ""
        serverGroup = parcel.readString() ?: ""
    }


    /**
     * The isHybrid parameter shadows the property of the same name, so the result depends only on
     * the two arguments. For example, FREEMIUM with 0 gives true, FREEMIUM with 1 gives false, and
     * any other user type gives false.
     */
    fun isFreemium(userType: UserType, isHybrid: Int): Boolean {
        return (userType == UserType.FREEMIUM && isHybrid == 0)
    }


    /**
     * 0 means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(host)
        dest.writeString(protocolIP)
        dest.writeString(hubKey)
        dest.writeString(acknowledgementServer)
        dest.writeString(protocol)
        dest.writeString(country)
        dest.writeString(portnumber)
        dest.writeString(serverType)
        dest.writeString(speedTestMethod)
        dest.writeInt(multiPort)
        dest.writeInt(ovpnObf)
        dest.writeInt(qrServer)
        dest.writeInt(ipTranslation)
        dest.writeString(configurationVersion)
        dest.writeString(configuration)
        dest.writeString(wireguardConfiguration)
        dest.writeString(nasIdentifier)
        // Writes the Boolean as 1 or 0 to match the readInt() == 1 check on the reading side.
        dest.writeInt(if (isFilterSuccess) 1 else 0)
        dest.writeString(iperfClientIp)
        dest.writeString(iperfPortRange)
        dest.writeInt(iperfClientStatus)
        dest.writeInt(isExperimentServer)
        dest.writeInt(isHybrid)
        dest.writeString(tbSocketDNS)
        dest.writeString(tbSocketPort)
        dest.writeString(serverGroup)
    }
}
