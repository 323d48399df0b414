package com.lorrovia.sdk.android

import androidx.annotation.StringDef
import com.lorrovia.core.exceptions.AtomException

/**
 * Sdk Events which we are sending
 * If customers have a requirement of the SDK events then
 * customers can implement this interface.
 */
interface EventListener {
    /**
     * When a user connects, disconnects the VPN,
     * also if the user cancels while the connection is getting established,
     * or encounters any error during the connection
     * then this analytics event will be triggered
     *
     * @param event  : AtomAnalyticsEvent
     * @param atomException   : If any
     * @param connectionDetails:ConnectionDetails
     * @see .AnalyticsConnectedEvent
     * @see .AnalyticsDisconnectedEvent
     * @see .AnalyticsCancelledEvent
     * @see .AnalyticsUnableToConnectEvent
     * @see .AnalyticsVPNAttemptFailed
     * @see .AnalyticsUnableToBrowseEvent
     * @see .AnalyticsCancelFailedEvent
     * @see .AnalyticsRecommendedLocationEvent
     * @see .AnalyticsVPNConnectedSpeed
     */
    fun onAnalyticsEvent(
        @AtomAnalyticsEvent event: String,
        atomException: AtomException?,
        connectionDetails: ConnectionDetails
    )

    /**
     * Kept at runtime so the allowed event strings can be read by reflection; lint uses it to
     * check that only the listed constants are passed.
     */
    @Retention(AnnotationRetention.RUNTIME)
    @StringDef(
            AnalyticsConnectEvent,
            AnalyticsConnectedEvent,
            AnalyticsDisconnectedEvent,
            AnalyticsCancelledEvent,
            AnalyticsPausedEvent,
            AnalyticsResumeEvent,
            AnalyticsUnableToConnectEvent,
            AnalyticsVPNAttemptFailed,
            AnalyticsApiErrorEvent,
            AnalyticsUnableToBrowseEvent,
            AnalyticsCancelFailedEvent,
            AnalyticsRecommendedLocationEvent,
            AnalyticsVPNConnectedSpeed
    )
    /**
     * Marks a String parameter as one of the event constants below; it adds no check at runtime.
     */
    annotation class AtomAnalyticsEvent

    /**
     * Each constant's value equals its own name, so renaming a constant without its value splits
     * the name from what listeners receive.
     */
    companion object {
        /**
         * When a user clicks on connect button to start the connection, then this event will be triggered
         */
        const val AnalyticsConnectEvent = "AnalyticsConnectEvent"

        /**
         * On successfully connected, this event will be triggered
         */
        const val AnalyticsConnectedEvent = "AnalyticsConnectedEvent"

        /**
         * On successfully disconnected, this event will be triggered
         */
        const val AnalyticsDisconnectedEvent = "AnalyticsDisconnectedEvent"

        /**
         * If any exception happens while disconnecting the VPN, then this event will be triggered
         */
        const val AnalyticsCancelledEvent = "AnalyticsCancelledEvent"

        /**
         * Connection get paused due to pause VPN api failed event
         */
        const val AnalyticsPausedEvent = "AnalyticsPausedEvent"
        /**
         * If VPN Connection is in paused state and when resume Connection then this event will triggered
         */
        const val AnalyticsResumeEvent = "AnalyticsResumeEvent"

        /**
         * If not able to establish the VPN connection this event will be triggered
         */
        const val AnalyticsUnableToConnectEvent = "AnalyticsUnableToConnectEvent"

        /**
         * If VPN permission is not provided by the user,
         * If cellular is diabled
         * If hotspot is enabled then this event will be triggered
         */
        const val AnalyticsVPNAttemptFailed = "AnalyticsVPNAttemptFailed"

        /**
         * Listed in the allowed event strings like the other constants, though it carries no
         * description of when it fires.
         */
        const val AnalyticsApiErrorEvent = "AnalyticsApiErrorEvent"

        /**
         * If VPN connection is successfully established
         * but the Internet browsing fails
         * then this event will be triggered
         */
        const val AnalyticsUnableToBrowseEvent = "AnalyticsUnableToBrowseEvent"

        /**
         * If cancel failed then this event will be triggered
         */
        const val AnalyticsCancelFailedEvent = "AnalyticsCancelFailedEvent"

        /**
         * Recommended Location API Event
         */
        const val AnalyticsRecommendedLocationEvent = "AnalyticsRecommendedLocationEvent"

        /**
         * When the user is connected to VPN,
         * then the VPN speed will be calculated for every second to know the connection speed
         */
        const val AnalyticsVPNConnectedSpeed = "AnalyticsVPNConnectedSpeed"
    }
}
