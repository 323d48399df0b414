package com.lorrovia.sdk.android.data.remote;

import com.lorrovia.sdk.android.Errors;

/**
 * Codes used by {@link AtomRepository}: the SDK error it reports for each failure (see
 * {@link Errors}), and the backend's header codes for a refused speed test.
 */
final class AtomConstants {

    private AtomConstants() {
    }

    // countries
    static final int CONFIGS_COUNTRY_DTO_NULL = Errors._5056;
    static final int CONFIGS_COUNTRY_DTO_ERROR_CODE = Errors._5056;
    static final int CONFIGS_COUNTRY_HEADER_NULL_OBJECT = Errors._5056;
    static final int CONFIGS_COUNTRY_ENVELOPE_NULL_OBJECT = Errors._5056;
    static final int CONFIGS_COUNTRY_INTERNAL_ERROR_CODE = Errors._5056;

    // cities
    static final int GET_CITIES_ACCESS_TOKEN_FAIL = Errors._5055;

    // protocols
    static final int PROTOCOLS_CONFIGS_PROTOCOLS_NULL = Errors._5068;
    static final int PROTOCOLS_CONFIGS_CODE_FAIL = Errors._5068;
    static final int PROTOCOLS_CONFIGS_HEADER_NULL = Errors._5068;
    static final int PROTOCOLS_CONFIGS_ENVELOPE_NULL = Errors._5068;
    static final int PROTOCOLS_CONFIGS_CATCH_CODE = Errors._5068;

    // OpenVPN configurations
    static final int ALL_CONFIGS_ENVELOPE_NULL_CODE = Errors._5080;
    static final int ALL_CONFIGS_BODY_ERROR_CODE = Errors._5080;
    static final int ALL_CONFIGS_HEADER_NULL_CODE = Errors._5080;
    static final int ALL_CONFIGS_CATCH_CODE = Errors._5080;

    // acknowledgement servers
    static final int ACKNOWLEDGEMENT_SERVER_ENVELOPE_NULL_CODE = Errors._5056;
    static final int ACKNOWLEDGEMENT_SERVER_BODY_ERROR_CODE = Errors._5056;
    static final int ACKNOWLEDGEMENT_SERVER_HEADER_NULL_CODE = Errors._5056;
    static final int ACKNOWLEDGEMENT_SERVER_CATCH_CODE = Errors._5056;

    // smart connect
    static final int SMART_CONNECTS_ELSE_BODY_NULL = Errors._5056;
    static final int SMART_CONNECTS_ELSE_ERROR_CODE = Errors._5056;
    static final int SMART_CONNECTS_HEADER_NULL = Errors._5056;
    static final int SMART_CONNECTS_ENVELOPE_NULL = Errors._5056;
    static final int SMART_CONNECTS_CATCH_CODE = Errors._5056;

    // analytics event list
    static final int ANALYTICS_EVENT_200_FAIL_CODE = Errors._5029;
    static final int ANALYTICS_EVENT_HEADER_NULL_OBJECT = Errors._5081;
    static final int ANALYTICS_EVENT_CATCH_CODE = Errors._5029;

    // location of the device's IP
    static final int IP_API_RESPONSE_ERROR_CODE = Errors._5114;

    // VPN user generated from a UUID
    static final int GENERATE_USER_406_ERROR_CODE = Errors._5034;
    static final int GENERATE_USER_ELSE_ERROR_CODE = Errors._5034;
    static final int GENERATE_USER_HEADER_NULL = Errors._5034;
    static final int GENERATE_USER_CATCH_ERROR_CODE = Errors._5034;

    // last connection details
    static final int LAST_CONNECTION_DETAIL_CODE_ERROR = Errors._5044;
    static final int LAST_CONNECTION_DETAIL_BODY_NULL = Errors._5044;
    static final int LAST_CONNECTION_DETAIL_HEADER_NULL = Errors._5044;
    static final int LAST_CONNECTION_DETAIL_ENVELOPE_NULL = Errors._5044;
    static final int LAST_CONNECTION_DETAIL_CATCH_CODE = Errors._5044;

    // dedicated host validation
    static final int VERIFY_HOST_API_RESPONSE_ERROR_CODE = Errors._5085;
    static final int VERIFY_HOST_API_CATCH_ERROR_CODE = Errors._5085;
    static final int VALIDATE_MULTIPLE_DEDICATED_DNS_CODE_ERROR = Errors._5085;
    static final int VALIDATE_MULTIPLE_DEDICATED_DNS_HEADER_NULL_ERROR = Errors._5085;
    static final int VALIDATE_MULTIPLE_DEDICATED_DNS_ENVELOPE_ERROR = Errors._5085;
    static final int VALIDATE_MULTIPLE_DEDICATED_DNS_CATCH_ERROR = Errors._5085;

    // speed test (server list)
    static final int NO_INVENTORY_AVAILABLE = Errors._5014;
    static final int SPEED_TEST_HEADER_NULL_OBJECT = Errors._5012;
    static final int SPEED_TEST_ENVELOPE_NULL_OBJECT = Errors._5013;
    static final int SPEED_TEST_SERVERS_API_FAULT_CALL = Errors._5015;
    static final int SPEED_TEST_SERVERS_CALL_FAIL = Errors._5029;
    static final int EXCEPTION_IN_USER_BLOCK = Errors._5030;

    // header codes of a speed test refused for the user's account, reported as
    // EXCEPTION_IN_USER_BLOCK
    static final int USER_BLOCK_ERROR = 1003;
    static final int INCORRECT_USER_NAME = 1004;
    static final int PACKAGE_EXPIRED_ERROR = 1005;
    static final int DEVICE_MISMATCH_ERROR = 1006;
    static final int TRAIL_PERIOD_EXPIRED = 1012;
    static final int PURCHASED_PACKAGE_EXPIRED = 1013;
    static final int TRIAL_ALREADY_CONSUMED = 1014;
    static final int MAX_USER_LIMIT_EXCEEDED_ON_RESELLER = 1016;
    static final int MAX_USER_LIMIT_EXCEEDED_ON_LOCATION = 1017;

    // header codes that are reported as they are, since they are SDK errors themselves
    static final int EXCESSIVE_USAGE_ERROR = Errors._5172;
    static final int MAX_USER_LIMIT_EXCEEDED = Errors._5077;
    static final int REGION_NOT_ALLOWED = Errors._5075;
}
