/*
 * Validates arguments passed into the SDK, such as strings, countries, cities, channels,
 * protocols, server filters and manual ports. Most checks either return the value they were given
 * or throw an AtomValidationException. That exception carries the numeric code, the text from
 * Errors.getErrorMessage for that code, and an inner IllegalArgumentException or
 * NullPointerException naming the argument. The support checks test membership in a list the
 * caller supplies; checkChannelSupportCountry is the only one that returns a Boolean instead of
 * throwing. Port validation runs in two stages: checkMultiPortProtocolSupport expands a protocol's
 * multiport range through Common.portManipulation, then validatePort matches the port against a
 * regex built for each range.
 */
package com.lorrovia.sdk.android.common

import android.text.TextUtils

import androidx.annotation.VisibleForTesting

import br.com.zbra.androidlinq.Linq

import com.lorrovia.core.exceptions.AtomException
import com.lorrovia.core.exceptions.AtomValidationException
import com.lorrovia.core.models.Channel
import com.lorrovia.core.models.City
import com.lorrovia.core.models.Country
import com.lorrovia.core.models.Protocol
import com.lorrovia.sdk.android.Errors
import com.lorrovia.sdk.android.InventoryProtocol
import com.lorrovia.sdk.android.ServerFilter

import java.util.Locale
import java.util.regex.Pattern

@VisibleForTesting
internal class Preconditions {

    companion object Conditions {
        /**
         * Builds a new list on every call holding four protocols, TCP, UDP, IKEV and WireGuard,
         * each with its name and protocol set to the same string. checkProtocolSupport uses it as
         * the built-in set, and its contains calls rely on Protocol's equals.
         */
        private fun getLocalProtocols(): List<Protocol> {
            val protocols = ArrayList<Protocol>(3)

            val TCP = Protocol()
            TCP.setName("TCP")
            TCP.setProtocol("TCP")

            val UDP = Protocol()
            UDP.setName("UDP")
            UDP.setProtocol("UDP")

            val IKEV = Protocol()
            IKEV.setName("IKEV")
            IKEV.setProtocol("IKEV")

            val wireGuard = Protocol()
            wireGuard.setName("WireGuard")
            wireGuard.setProtocol("WireGuard")

            protocols.add(TCP)
            protocols.add(UDP)
            protocols.add(IKEV)
            protocols.add(wireGuard)
            return protocols
        }

        fun checkNotEmpty(
            reference: String?,
            name: String,
            code: Int
        ): String {
            // The trim predicate strips spaces and control characters, so a value like "  " is
            // rejected. The original string is returned untrimmed, so " a " comes back as " a ".
            if (reference != null && reference.trim { it <= ' ' }.isNotEmpty()) {
                return reference
            }

            val errorMessage = Errors.getErrorMessage(code)
            throw AtomValidationException(
                code,
                errorMessage,
                IllegalArgumentException("Argument '$name' cannot be null or empty")
            )
        }

        fun checkValidOVPNConfiguration(dns: String?, configuration: String?, code: Int): String {
            if (configuration != null && dns != null) {
                if (configuration.lowercase(Locale.getDefault()).contains(
                        dns.lowercase(Locale.getDefault())
                    )
                ) return configuration
            }
            val errorMessage = Errors.getErrorMessage(code)
            throw AtomValidationException(
                code,
                errorMessage,
                IllegalArgumentException("Provided DNS is mismatching with configuration")
            )
        }

        /**
         * The generic bound lets callers receive a non-null T. The inner cause here is a
         * NullPointerException rather than an IllegalArgumentException.
         */
        fun <T : Any> checkNotNull(reference: T?, name: String, code: Int): T {
            if (reference != null) return reference

            val errorMessage = Errors.getErrorMessage(code)
            throw AtomValidationException(
                code,
                errorMessage,
                NullPointerException("Argument '$name' cannot be null")
            )
        }

        fun checkValidCountry(country: Country?, name: String, code: Int): Country? {
            // Passes when either the country field or the isoCode is set. A null country makes
            // both safe calls null, so it throws.
            if (country?.country != null || country?.isoCode != null) return country

            val errorMessage = Errors.getErrorMessage(code)
            throw AtomValidationException(
                code,
                errorMessage,
                IllegalArgumentException("Argument '$name' cannot be null")
            )
        }

        fun checkValidFreemiumCountry(
            country: Country?,
            countriesList: List<Country>,
            name: String,
            code: Int
        ): Country? {
            // Uses the same test as checkValidCountry but throws the broader AtomException instead
            // of AtomValidationException, so handlers that match only the validation type won't
            // catch it.
            if (country?.country != null || country?.isoCode != null) {
                return country
            }

            val errorMessage = Errors.getErrorMessage(code)

            throw AtomException(
                code,
                errorMessage,
                IllegalArgumentException("Argument '$name' cannot be null")
            )
        }

        fun checkValidCity(city: City?, name: String, code: Int): City? {
            // A null city, or a city whose id is null, throws here before the range check runs.
            val cityId = city?.id ?: throw AtomValidationException(
                code,
                Errors.getErrorMessage(code),
                NullPointerException("Argument '$name' cannot be null")
            )

            // An id of zero or below throws with the same "cannot be null" message as a missing
            // city. A positive id still needs a country set on the city.
            if (cityId > 0) {
                if (city?.country != null) {
                    return city
                } else {
                    val errorMessage = Errors.getErrorMessage(code)
                    throw AtomValidationException(
                        code,
                        errorMessage,
                        IllegalArgumentException("Argument country slug in city cannot be null")
                    )
                }
            } else {
                val errorMessage = Errors.getErrorMessage(code)
                throw AtomValidationException(
                    code,
                    errorMessage,
                    NullPointerException("Argument '$name' cannot be null")
                )
            }
        }

        fun checkValidChannel(
            channel: Channel?,
            name: String,
            code: Int
        ): Channel? {
            val channelId = channel?.id

            // Accepts a channel that has either a positive id or a non-empty code. A channel with
            // a null id and the code "x" passes, while a null channel fails both tests.
            if ((channelId != null && channelId > 0) || !channel?.code.isNullOrEmpty()) return channel

            val errorMessage = Errors.getErrorMessage(code)
            throw AtomValidationException(
                code,
                errorMessage,
                IllegalArgumentException("Argument '$name' cannot be null")
            )
        }

        fun checkValidProtocol(protocol: Protocol?, name: String, code: Int): Protocol? {
            // TextUtils.isEmpty treats both null and "" as empty, so one filled field out of
            // protocol and name is enough to pass.
            if (protocol != null &&
                (!TextUtils.isEmpty(protocol.getProtocol()) || !TextUtils.isEmpty(protocol.getName()))
            ) {
                return protocol
            }
            val errorMessage = Errors.getErrorMessage(code)
            throw AtomValidationException(
                code,
                errorMessage,
                IllegalArgumentException("Argument '$name' cannot be null")
            )
        }

        // Always rejects; the message names the given protocol when there is one
        fun checkValidDedicatedDNSProtocol(
            protocol: Protocol?,
            name: String,
            code: Int
        ): Protocol? {
            // The message always comes from the fixed code 5137, whatever code was passed in,
            // while the thrown exception carries the caller's code.
            var exceptionMessage: String? = Errors.getErrorMessage(5137)
            if (protocol != null) {
                // Substitutes the protocol's own protocol string into the placeholder. With a null
                // protocol, the placeholder text is left as it is.
                exceptionMessage = exceptionMessage!!.replace(
                    "{InvalidProtocolName}", protocol.getProtocol()
                )
            }
            throw AtomValidationException(
                code,
                exceptionMessage!!, IllegalArgumentException()
            )
        }

        fun checkValidRecommendedProtocol(
            protocol: Protocol?,
            name: String,
            code: Int
        ): Protocol? {
            // Applies the same acceptance rule as checkValidProtocol.
            if (protocol != null &&
                (
                        !TextUtils.isEmpty(protocol.getProtocol()) || !TextUtils.isEmpty(
                            protocol.getName()
                        )
                        )
            ) return protocol

            val errorMessage = Errors.getErrorMessage(code)
            throw AtomValidationException(
                code,
                errorMessage,
                IllegalArgumentException("Argument '$name' cannot be null")
            )
        }

        /**
         * Passes only when both arguments are non-null and the given protocol equals an entry in
         * the built-in four and also an entry in the supplied list. A protocol that is in the
         * supplied list but not among the built-ins throws 5042, as does any null argument.
         */
        fun checkProtocolSupport(protocolList: List<Protocol>?, givenProtocol: Protocol?) {
            val localProtocols = getLocalProtocols()
            val listToCheck = protocolList ?: localProtocols
            if (protocolList != null && givenProtocol != null) {
                if (localProtocols.contains(givenProtocol) && listToCheck.contains(givenProtocol)) {
                    return
                } else {
                    val errorMessage = Errors.getErrorMessage(5042)
                    throw AtomValidationException(
                        5042,
                        errorMessage,
                        IllegalArgumentException()
                    )
                }
            } else {
                val errorMessage = Errors.getErrorMessage(5042)
                throw AtomValidationException(
                    5042, errorMessage,
                    IllegalArgumentException()
                )
            }
        }

        /**
         * Membership uses Country's equals. A null list or a null country throws 5075.
         */
        fun checkCountrySupport(countryList: List<Country>?, givenCountry: Country?) {
            if (countryList != null && givenCountry != null) {
                if (countryList.contains(givenCountry)) {
                    return
                }
            }
            val errorMessage = Errors.getErrorMessage(5075)
            throw AtomValidationException(
                5075,
                errorMessage,
                IllegalArgumentException()
            )
        }

        /**
         * Same pattern as checkCountrySupport, using Channel's equals and code 5094.
         */
        fun checkChannelSupport(channelList: List<Channel>?, givenChannel: Channel?) {
            if (channelList != null && givenChannel != null) {
                if (channelList.contains(givenChannel)) return
            }
            val errorMessage = Errors.getErrorMessage(5094)
            throw AtomValidationException(
                5094,
                errorMessage,
                IllegalArgumentException()
            )
        }

        /**
         * Matches on slug and country rather than on equals, so a channel with different other
         * fields still counts. A null list or a null channel returns false rather than throwing.
         */
        fun checkChannelSupportCountry(channelList: List<Channel>?, givenChannel: Channel?): Boolean {
            if (channelList != null && givenChannel != null) {
                return  Linq.stream(channelList).where { c: Channel -> (c.slug == givenChannel.slug && c.country == givenChannel.country) }
                    .firstOrNull() != null
            }
            return false
        }

        /**
         * Same pattern again, using City's equals and code 5092.
         */
        fun checkCitySupport(cityList: List<City>?, givenCity: City?) {
            if (cityList != null && givenCity != null) {
                if (cityList.contains(givenCity)) return
            }
            val errorMessage = Errors.getErrorMessage(5092)
            throw AtomValidationException(
                5092,
                errorMessage,
                IllegalArgumentException()
            )
        }

        fun checkMultiPortProtocolSupport(protocol: InventoryProtocol?, manualPort: Int?) {
            // A non-null protocol with no multiport range throws 5079 without looking at the port.
            // A null protocol leaves ports null, so the method returns without validating
            // anything.
            if (protocol?.multiportRange == null && protocol != null) {
                val errorMessage = Errors.getErrorMessage(5079)
                throw AtomValidationException(
                    5079,
                    errorMessage,
                    IllegalArgumentException()
                )
            }
            // The expanded range strings must be in the "low-high" form that validatePort splits.
            val ports = protocol?.multiportRange?.let { Common.portManipulation(it) }

            if ((ports != null)) validatePort(ports, manualPort)
        }

        fun checkValidServerFilter(serverFilters: List<ServerFilter>) {
            // An empty list returns at once. Otherwise, null entries are skipped, and the first
            // filter with a null or empty nasIdentifier throws 5115, with the same message placed
            // in the inner cause.
            if (serverFilters.isEmpty()) return
            for (filter in serverFilters) {
                if (filter != null) {
                    if (filter.nasIdentifier.isNullOrEmpty())
                        throw AtomValidationException(
                            5115,
                            Errors.getErrorMessage(5115),
                            IllegalArgumentException(Errors.getErrorMessage(5115))
                        )
                }
            }
        }

        // Each range is written as "low-high"; the port must fall into one of them
        fun validatePort(
            rangeList: List<String>?,
            manualPort: Int?
        ) {
            // The port is compared as its decimal text. A null port becomes the text "null".
            val port = manualPort.toString()
            var isValid = false
            if (rangeList != null) {
                for (range in rangeList) {
                    // Splitting "1000-2000" gives "1000" and "2000", which are then used as the
                    // lower and upper bounds. Trailing empty pieces are dropped.
                    val listPorts = Regex("-").split(range, 0).dropLastWhile { it.isEmpty() }
                    val ps = listPorts.toTypedArray()
                    // matches() requires the whole port string to fit the generated range pattern,
                    // so 1500 passes against "1000-2000" only if the regex covers it fully. The
                    // loop stops at the first range that matches.
                    isValid = Pattern.compile(NumericRangeRegexGenerator.rangeRegex(ps[0], ps[1]))
                        .matcher(port).matches()
                    if (isValid) {
                        break
                    }
                }
            }
            // A null or empty range list never sets isValid, so it always ends in 5079.
            if (!isValid) {
                val errorMessage = Errors.getErrorMessage(5079)
                throw AtomValidationException(
                    5079,
                    errorMessage,
                    IllegalArgumentException()
                )
            }
        }
    }
}
