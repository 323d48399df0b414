/*
 * Wraps each remote API call in the same two-stage flow: getAccessToken first obtains a token, and
 * only in its onSuccess does the method send a GET or POST through AtomApiDataSource, passing the
 * decrypted token and the base URL picked by getDomainUrl. Most handlers turn the raw response
 * body into an Envelope with a Header and a body. Header code 1 means success; the body is then
 * re-serialized and parsed into the requested model and checked before it reaches the caller.
 * Failures found here become AtomExceptions with an endpoint-specific code and an Errors message,
 * flagged as API errors, while errors from the token stage pass to the caller unchanged. Besides
 * its one data-source field, the class reads the AtomManager singleton for the context, reseller
 * id, base URL and token decryption.
 */
package com.lorrovia.sdk.android.data.remote;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.lorrovia.core.exceptions.AtomAPIException;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.models.AccessToken;
import com.lorrovia.sdk.android.AtomManager;
import com.lorrovia.sdk.android.ConnectionDetails;
import com.lorrovia.sdk.android.Errors;
import com.lorrovia.sdk.android.IP2LocationResponse;
import com.lorrovia.sdk.android.InventoryBody;
import com.lorrovia.sdk.android.InventoryProtocol;
import com.lorrovia.sdk.android.MultipleDedicatedDNSBody;
import com.lorrovia.sdk.android.VPNCredentials;
import com.lorrovia.sdk.android.VPNProperties;
import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback;
import com.lorrovia.sdk.android.data.model.Envelope;
import com.lorrovia.sdk.android.data.model.ErrorMask;
import com.lorrovia.sdk.android.data.model.Header;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.data.model.mixpanel.MPBody;
import com.lorrovia.sdk.android.data.model.speedtest.SpeedTestBody;
import com.lorrovia.sdk.android.data.model.user.VpnUserModel;
import com.lorrovia.sdk.android.data.model.verifyhost.VerifyHost;
import com.google.gson.internal.LinkedTreeMap;

import retrofit2.Response;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONObject;

/**
 * This class is to provide interface layer for all the API's defined in the {@link
 * AtomApiDataSource}
 */
public class AtomRepository {

  /**
   * private static constants for getting the servers list
   */
  private static final String PRM_PSK = "sPsk";
  /**
   * Despite the grouping above, this key is read only by generateUser, where it carries the device
   * unique id in the post body.
   */
  private static final String PRM_UUID = "uuid";
  /**
   * private static constants for generating the user
   */
  private static final String PRM_USERNAME = "sUsername";
  private static final String PRM_PASSWORD = "sPassword";
  private static final String PRM_DEVICE_TYPE = "sDeviceType";
  /**
   * generateUser adds this key only when AtomManager reports a reseller id above -1, so the key is
   * absent from the body when the id is -1 or lower.
   */
  private static final String PRM_RESELLER_ID = "iResellerId";
  /**
   * Performs the actual HTTP calls for every method here. The no-arg test constructor leaves it
   * null, so a test must assign it before calling any method that sends a request.
   */
  AtomApiDataSource atomApiDataSource;

  /**
   * constructor to set the dependency
   */
  @Inject
  public AtomRepository(AtomApiDataSource atomApiDataSource) {
    // The injected data source is the only state this instance holds. Everything else is read from
    // the AtomManager singleton at call time.
    this.atomApiDataSource = atomApiDataSource;
  }

  /**
   * for testing
   */
  @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
  public AtomRepository() {
  }

  /**
   * common method to mark the exception as an API error
   *
   */
  final AtomException getAtomException(AtomException e) {
    // Sets the API-error flag on the exception it is given and returns that same object, so a call
    // can be wrapped inline inside callback.onError(...). No new exception is created.
    e.setApiError(true);
    return e;
  }

  /**
   * common method to mark the network exception as an API error
   *
   */
  final AtomException getAtomThrowableException(AtomException t) {
    // Same in-place flagging as getAtomException, applied to network-error objects. In this class
    // it is used only on the network-error paths of the two getServers overloads and
    // getDataCenters. Every other method forwards network errors without the flag.
    t.setApiError(true);
    return t;
  }


  /**
   * common method to store the speed test request or response data
   *
   */
  final void saveSpeedTestRequestResponse(String key, String response) {
    // Any exception thrown while saving is printed and swallowed, so a failed save never
    // interrupts the speed-test request or response handling around it.
    try {
      // The save happens only when both the AtomManager instance and its context exist. Otherwise
      // the data is silently not stored.
      if (AtomManager.getInstance() != null && AtomManager.getInstance().mContext != null) {
        Common.saveData(AtomManager.getInstance().mContext, key, response);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * common method to decrypt the access token
   *
   */
  final String decAccessToken(String accessToken) {
    // Decryption is delegated to AtomManager. With no instance, the token string is returned as
    // given, so the request is still sent with the stored value.
    if (AtomManager.getInstance() != null) {
      return AtomManager.getInstance().decrypt(accessToken);
    }
    return accessToken;
  }

  /**
   * get the list of servers
   *
   */
  @Deprecated(since = "6.0.0", forRemoval = true)
  public void getServers(@NonNull final String url, @NonNull final String accessTokenUrl,
      @NonNull final String secretKey, @NonNull final String psk,
      @NonNull final Callback<SpeedTestBody> callback) {
    // Older server-list call: it builds a one-entry body holding the psk, stores that body and the
    // raw response for later use, and on a success header hands back a SpeedTestBody only when its
    // server queue is non-empty. Server header codes are translated into SDK error codes by the
    // mapping further down.
    getAccessToken(accessTokenUrl, secretKey, new Callback<AccessToken>() {
      @Override
      public void onSuccess(AccessToken accessToken) {
        // The request body is a single-entry map, PRM_PSK to the psk argument. It is serialized
        // and saved before the request is sent, so the stored request exists even if the call then
        // fails.
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put(PRM_PSK, psk);
        saveSpeedTestRequestResponse("key_speed_test_request", Common.getJSON(hashMap));
        atomApiDataSource.postApiWebRequest(getDomainUrl(AtomManager.getAppInstance()), url,
            decAccessToken(accessToken.getAccessToken()), hashMap,
            new Callback<Response>() {
              @Override
              public void onSuccess(Response response) {
                // The body is first serialized to a JSON string. That string is both saved as the
                // stored response and parsed into an Envelope, so the stored text matches exactly
                // what was parsed.
                String jsonInString = Common.getJSON(response.body(), LinkedTreeMap.class);
                saveSpeedTestRequestResponse("key_speed_test_response", jsonInString);
                Envelope envelope =
                    Common.getObjectFromGSON(jsonInString, Envelope.class);
                // Envelope null and header null are reported as separate codes (5013 and 5012
                // below), so callers can tell a body that did not parse apart from one that lacked
                // a header.
                if (envelope != null) {
                  Header header = envelope.getHeader();
                  if (header != null) {
                    if (header.getCode() == 1) {
                      // The envelope body is turned back into JSON and parsed again as
                      // SpeedTestBody, so fields the Envelope model does not declare can still
                      // reach the typed result.
                      SpeedTestBody speedTestBody = Common
                          .getObjectFromGSON(Common.getJSON(envelope.getBody(),
                              LinkedTreeMap.class), SpeedTestBody.class);

                      // Success needs a parsed body and a server queue with at least one entry. A
                      // parse that gives null, or a queue that is null or empty, falls through to
                      // error 5014.
                      if (speedTestBody != null && speedTestBody.getServerQueue() != null
                          && !speedTestBody.getServerQueue().isEmpty()) {
                        // The envelope header is copied onto the result so the caller receives the
                        // server's code and message together with the queue.
                        speedTestBody.setHeader(header);
                        callback.onSuccess(speedTestBody);
                      } else {
                        callback.onError(getAtomException(new AtomException(5014,
                            Errors.getErrorMessage(5014))));
                      }
                    } else {
                      // The server's own code and message are kept as the cause of the
                      // AtomException built below, so they stay reachable after being translated
                      // into an SDK code.
                      AtomAPIException atomsAPIException =
                          new AtomAPIException(header.getCode(),
                              header.getMessage());
                      // Any code not in the list below keeps the default 5029. For example, header
                      // code 42 gives 5029, and header code 1002 is in the list but not singled
                      // out, so it also ends at 5029.
                      int errorCode = 5029;
                      if (header.getCode() == 1002
                          || header.getCode() == 1003
                          || header.getCode() == 1004
                          || header.getCode() == 1005
                          || header.getCode() == 1006
                          || header.getCode() == 1008
                          || header.getCode() == 1009
                          || header.getCode() == 1012
                          || header.getCode() == 1013
                          || header.getCode() == 1014
                          || header.getCode() == 1016
                          || header.getCode() == 1017
                          || header.getCode() == 1051
                          || header.getCode() == 1030) {

                        // Only three listed codes get their own SDK code. Trace: header 1009
                        // passes the list check, skips the 1008 branch, and sets errorCode to
                        // 5078.
                        if (header.getCode() == 1008) {
                          errorCode = 5077;
                        } else if (header.getCode() == 1009) {
                          errorCode = 5078;
                        } else if (header.getCode() == 1030) {
                          errorCode = 5071;
                        } else {
                          errorCode = 5029;
                        }
                      }
                      // The message is looked up for the code chosen so far. A mapped error then
                      // replaces both code and message: if getMappedError(1009) returns a mask,
                      // its code and message are used instead of 5078 and its text.
                      String msg = Errors.getErrorMessage(errorCode);
                      ErrorMask errorMask = Errors.getMappedError(header.getCode());
                      if (errorMask != null) {
                        errorCode = errorMask.getCode();
                        msg = errorMask.getMessage();
                      }
                      // The result is wrapped and flagged as an API error, with the server's
                      // AtomAPIException attached as its cause.
                      callback.onError(getAtomException(new AtomException(errorCode,
                          msg, atomsAPIException)));
                    }
                  } else {
                    callback.onError(getAtomException(new AtomException(5012,
                        Errors.getErrorMessage(5012))));
                  }
                } else {
                  callback
                      .onError(getAtomException(new AtomException(5013,
                          Errors.getErrorMessage(5013))));
                }
              }

              @Override
              public void onError(AtomException e) {
                // A request-level error is not forwarded as is. It becomes the cause of a new 5015
                // exception, so callers see one SDK code for all failures of this request.
                callback.onError(getAtomException(new AtomException(5015,
                    Errors.getErrorMessage(5015), e)));
              }

              @Override
              public void onNetworkError(AtomException t) {
                // Network errors are flagged in place and forwarded, not wrapped, so the caller
                // gets the data source's exception object itself.
                callback.onNetworkError(getAtomThrowableException(t));
              }
            }, true);
      }

      @Override
      public void onError(AtomException ex) {
        // Failures from the token stage reach the caller untouched and unflagged, so they keep
        // whatever code authentication gave them.
        callback.onError(ex);
      }

      @Override
      public void onNetworkError(AtomException t) {
        callback.onNetworkError(t);
      }
    });
  }


  /**
   * Current server-list call. It differs from the deprecated overload in three ways: the caller
   * supplies the whole request map together with credentials and VPN properties, only the response
   * is stored, and the codes come from AtomConstants. Success and envelope checks are the same.
   */
  public void getServers(@NonNull String url, @NonNull String accessTokenUrl,
      @NonNull String secretKey, @NonNull HashMap<String, Object> hashMap,
      @NonNull VPNCredentials vpnCredentials, @NonNull VPNProperties vpnProperties,
      @NonNull Callback<SpeedTestBody> callback) {
    getAccessToken(accessTokenUrl, secretKey, new Callback<AccessToken>() {
      @Override
      public void onSuccess(AccessToken accessToken) {
        // The V2 data-source call receives the caller's map, credentials and properties unchanged.
        // This class does not add any key of its own to the request.
        atomApiDataSource.postApiWebRequestV2(getDomainUrl(AtomManager.getAppInstance()), url,
            decAccessToken(accessToken.getAccessToken()),
            hashMap,
            vpnCredentials,
            vpnProperties,
            new Callback<Response>() {
              @Override
              public void onSuccess(Response response) {
                String jsonInString = Common.getJSON(response.body(), LinkedTreeMap.class);
                // Only the response is saved here, under the same key as the deprecated overload,
                // so the latest response from either call replaces the stored one.
                saveSpeedTestRequestResponse("key_speed_test_response", jsonInString);
                Envelope envelope =
                    Common.getObjectFromGSON(jsonInString, Envelope.class);
                if (envelope != null) {
                  Header header = envelope.getHeader();
                  if (header != null) {
                    if (header.getCode() == 1) {
                      SpeedTestBody speedTestBody = Common
                          .getObjectFromGSON(Common.getJSON(envelope.getBody(),
                              LinkedTreeMap.class), SpeedTestBody.class);

                      // As in the older overload, an empty or missing server queue counts as a
                      // failure and is reported as NO_INVENTORY_AVAILABLE rather than as an empty
                      // success.
                      if (speedTestBody != null && speedTestBody.getServerQueue() != null
                          && !speedTestBody.getServerQueue().isEmpty()) {
                        speedTestBody.setHeader(header);
                        callback.onSuccess(speedTestBody);
                      } else {
                        callback.onError(getAtomException(new AtomException(AtomConstants
                            .NO_INVENTORY_AVAILABLE, Errors.getErrorMessage
                            (AtomConstants.NO_INVENTORY_AVAILABLE))));
                      }
                    } else {
                      AtomAPIException atomsAPIException =
                          new AtomAPIException(header.getCode(),
                              header.getMessage());
                      // SPEED_TEST_SERVERS_CALL_FAIL is kept for any header code outside the
                      // listed account and limit codes. Listed codes then get a narrower SDK code.
                      int errorCode = AtomConstants.SPEED_TEST_SERVERS_CALL_FAIL;
                      if (header.getCode() == AtomConstants.USER_BLOCK_ERROR
                          || header.getCode() == AtomConstants.INCORRECT_USER_NAME
                          || header.getCode() == AtomConstants.PACKAGE_EXPIRED_ERROR
                          || header.getCode() == AtomConstants.DEVICE_MISMATCH_ERROR
                          || header.getCode() == AtomConstants.TRAIL_PERIOD_EXPIRED
                          || header.getCode() == AtomConstants.PURCHASED_PACKAGE_EXPIRED
                          || header.getCode() == AtomConstants.TRIAL_ALREADY_CONSUMED
                          || header.getCode() == AtomConstants.EXCESSIVE_USAGE_ERROR
                          || header.getCode() == AtomConstants.MAX_USER_LIMIT_EXCEEDED
                          || header.getCode() == AtomConstants.MAX_USER_LIMIT_EXCEEDED_ON_RESELLER
                          || header.getCode() == AtomConstants.MAX_USER_LIMIT_EXCEEDED_ON_LOCATION
                          || header.getCode() == AtomConstants.REGION_NOT_ALLOWED) {

                        // Three listed codes are passed on as the SDK code itself. Every other
                        // listed code, such as USER_BLOCK_ERROR or PACKAGE_EXPIRED_ERROR, becomes
                        // EXCEPTION_IN_USER_BLOCK.
                        if (header.getCode() == AtomConstants.EXCESSIVE_USAGE_ERROR) {
                          errorCode = AtomConstants.EXCESSIVE_USAGE_ERROR;
                        } else if (header.getCode() == AtomConstants.MAX_USER_LIMIT_EXCEEDED) {
                          errorCode = AtomConstants.MAX_USER_LIMIT_EXCEEDED;
                        } else if (header.getCode() == AtomConstants.REGION_NOT_ALLOWED) {
                          errorCode = AtomConstants.REGION_NOT_ALLOWED;
                        } else {
                          errorCode = AtomConstants.EXCEPTION_IN_USER_BLOCK;
                        }
                      }
                      String msg = Errors.getErrorMessage(errorCode);
                      // As in the older overload, a mapped error found for the raw header code
                      // replaces both the chosen code and its message.
                      ErrorMask errorMask = Errors.getMappedError(header.getCode());
                      if (errorMask != null) {
                        errorCode = errorMask.getCode();
                        msg = errorMask.getMessage();
                      }
                      callback.onError(getAtomException(new AtomException(errorCode,
                          msg, atomsAPIException)));
                    }
                  } else {
                    // A missing header and an unparsed envelope get separate SPEED_TEST codes, in
                    // parallel with 5012 and 5013 in the deprecated overload.
                    callback.onError(getAtomException(new AtomException(AtomConstants
                        .SPEED_TEST_HEADER_NULL_OBJECT,
                        Errors.getErrorMessage(AtomConstants.SPEED_TEST_HEADER_NULL_OBJECT))));
                  }
                } else {
                  callback
                      .onError(getAtomException(new AtomException(AtomConstants
                          .SPEED_TEST_ENVELOPE_NULL_OBJECT,
                          Errors.getErrorMessage(AtomConstants.SPEED_TEST_ENVELOPE_NULL_OBJECT))));
                }
              }

              @Override
              public void onError(AtomException e) {
                // A request-level failure is wrapped as SPEED_TEST_SERVERS_API_FAULT_CALL with the
                // original exception as its cause.
                callback.onError(getAtomException(new AtomException(AtomConstants
                    .SPEED_TEST_SERVERS_API_FAULT_CALL,
                    Errors.getErrorMessage(AtomConstants.SPEED_TEST_SERVERS_API_FAULT_CALL), e)));
              }

              @Override
              public void onNetworkError(AtomException t) {
                callback.onNetworkError(getAtomThrowableException(t));
              }
            }, true);
      }

      @Override
      public void onError(AtomException ex) {
        callback.onError(ex);
      }

      @Override
      public void onNetworkError(AtomException t) {
        callback.onNetworkError(t);
      }
    });
  }


  /**
   * It will return the countries based on the AccessToken Generated
   *
   */
  public void getCountries(@NonNull final String url, @NonNull final String accessTokenUrl,
      @NonNull final String secretKey, @NonNull final String deviceTypeName,
      @NonNull final Callback<InventoryBody> callback) {
    // Fetches the country inventory for one device type and succeeds only if the parsed body holds
    // at least one country.
    getAccessToken(accessTokenUrl, secretKey, new Callback<AccessToken>() {
      @Override
      public void onSuccess(AccessToken response) {
        // The device type is added as a final path segment. For example, url "a/b" and
        // deviceTypeName "c" give "a/b/c".
        String url1 = url + "/" + deviceTypeName;
        atomApiDataSource.getApiWebRequest(getDomainUrl(AtomManager.getAppInstance()), url1,
            decAccessToken(response.getAccessToken()), null, null, null,
            new Callback<Response>() {
              @Override
              public void onSuccess(Response response) {
                Envelope envelope = Common
                    .getObjectFromGSON(Common.getJSON(response.body(), LinkedTreeMap.class),
                        Envelope.class);
                if (envelope != null) {
                  Header header = envelope.getHeader();
                  if (header != null) {
                    if (header.getCode() == 1) {
                      InventoryBody inventoryBody = Common.getObjectFromGSON(
                          Common.getJSON(envelope.getBody(), LinkedTreeMap.class),
                          InventoryBody.class);
                      // A null body, a null country list and an empty country list all give
                      // CONFIGS_COUNTRY_DTO_NULL, so an empty inventory is reported as an error.
                      if (inventoryBody != null && inventoryBody
                          .getCountries() != null && inventoryBody.getCountries().size() > 0) {
                        callback.onSuccess(inventoryBody);
                      } else {
                        callback.onError(getAtomException(new AtomException(AtomConstants
                            .CONFIGS_COUNTRY_DTO_NULL, Errors.getErrorMessage(AtomConstants
                            .CONFIGS_COUNTRY_DTO_NULL))));
                      }
                    } else {
                      AtomAPIException atomsAPIException =
                          new AtomAPIException(header.getCode(),
                              header.getMessage());
                      // Any header code other than 1 becomes CONFIGS_COUNTRY_DTO_ERROR_CODE. The
                      // server code is kept only in the attached AtomAPIException.
                      callback.onError(getAtomException(new AtomException(AtomConstants
                          .CONFIGS_COUNTRY_DTO_ERROR_CODE, Errors.getErrorMessage(AtomConstants
                          .CONFIGS_COUNTRY_DTO_ERROR_CODE), atomsAPIException)));
                    }
                  } else {
                    // A null header and a null envelope have separate codes, so callers can tell a
                    // malformed reply from one that did not parse at all.
                    callback.onError(getAtomException(new AtomException(AtomConstants
                        .CONFIGS_COUNTRY_HEADER_NULL_OBJECT, Errors.getErrorMessage(AtomConstants
                        .CONFIGS_COUNTRY_HEADER_NULL_OBJECT))));
                  }
                } else {
                  callback.onError(getAtomException(new AtomException(AtomConstants
                      .CONFIGS_COUNTRY_ENVELOPE_NULL_OBJECT, Errors.getErrorMessage(AtomConstants
                      .CONFIGS_COUNTRY_ENVELOPE_NULL_OBJECT))));
                }
              }

              @Override
              public void onError(AtomException exp) {
                // Request failures are wrapped with CONFIGS_COUNTRY_INTERNAL_ERROR_CODE, with the
                // data source's exception kept as the cause.
                callback.onError(getAtomException(new AtomException(AtomConstants
                    .CONFIGS_COUNTRY_INTERNAL_ERROR_CODE, Errors.getErrorMessage(AtomConstants
                    .CONFIGS_COUNTRY_INTERNAL_ERROR_CODE), exp)));
              }

              @Override
              public void onNetworkError(AtomException t) {
                // Unlike getServers and getDataCenters, this network error is forwarded without
                // the API-error flag.
                callback.onNetworkError(t);
              }
            }, true);
      }

      @Override
      public void onError(AtomException ex) {
        callback.onError(ex);
      }

      @Override
      public void onNetworkError(AtomException t) {
        callback.onNetworkError(t);
      }
    });
  }


  /**
   * Looks up location data for the current IP, sending a GET to the url as given with no path
   * suffix.
   */
  public void getLocationFromIP(@NonNull final String url, @NonNull final String accessTokenUrl,
      @NonNull final String secretKey,
      @NonNull final Callback<IP2LocationResponse> callback) {
    getAccessToken(accessTokenUrl, secretKey, new Callback<AccessToken>() {
      @Override
      public void onSuccess(AccessToken response) {
        atomApiDataSource.getApiWebRequest(getDomainUrl(AtomManager.getAppInstance()), url,
            decAccessToken(response.getAccessToken()), null, null, null,
            new Callback<Response>() {
              @Override
              public void onSuccess(Response response) {
                // This reply has no envelope: the whole body is parsed straight into
                // IP2LocationResponse, and any non-null parse is delivered as success without a
                // header code check.
                IP2LocationResponse ip2LocationResponse = Common
                    .getObjectFromGSON(Common.getJSON(response.body(), LinkedTreeMap.class),
                        IP2LocationResponse.class);
                if (ip2LocationResponse != null) {
                  callback.onSuccess(ip2LocationResponse);
                } else {
                  // A body that does not parse and a failed request both use
                  // IP_API_RESPONSE_ERROR_CODE. Only the request-failure path attaches a cause.
                  callback.onError(getAtomException(new AtomException(AtomConstants
                      .IP_API_RESPONSE_ERROR_CODE,
                      Errors.getErrorMessage(AtomConstants.IP_API_RESPONSE_ERROR_CODE))));
                }
              }

              @Override
              public void onError(AtomException exp) {
                callback.onError(getAtomException(new AtomException(AtomConstants
                    .IP_API_RESPONSE_ERROR_CODE,
                    Errors.getErrorMessage(AtomConstants.IP_API_RESPONSE_ERROR_CODE), exp)));
              }

              @Override
              public void onNetworkError(AtomException t) {
                callback.onNetworkError(t);
              }
            }, false);
      }

      @Override
      public void onError(AtomException ex) {
        callback.onError(ex);
      }

      @Override
      public void onNetworkError(AtomException t) {
        callback.onNetworkError(t);
      }
    });
  }


  public void getAcknowledgementServers(@NonNull final String url,
      @NonNull final String accessTokenUrl,
      @NonNull final String secretKey, @NonNull final String deviceTypeName,
      @NonNull final Callback<InventoryBody> callback) {
    getAccessToken(accessTokenUrl, secretKey, new Callback<AccessToken>() {
      @Override
      public void onSuccess(AccessToken response) {
        // The url is used as given. Unlike getCountries and its siblings, deviceTypeName is not
        // added as a path segment here.
        atomApiDataSource.getApiWebRequest(getDomainUrl(AtomManager.getAppInstance()), url ,
            decAccessToken(response.getAccessToken()), null, null, null,
            new Callback<Response>() {
              @Override
              public void onSuccess(Response response1) {
                Envelope envelope = Common.getObjectFromGSON(Common.getJSON(response1.body(),
                    LinkedTreeMap.class), Envelope.class);
                if (envelope != null) {
                  Header header = envelope.getHeader();
                  if (header != null) {
                    if (header.getCode() == 1) {
                      InventoryBody inventoryBody = Common.getObjectFromGSON(
                          Common.getJSON(envelope.getBody(), LinkedTreeMap.class),
                          InventoryBody.class);
                      // Any parsed body counts as success, with no check of its lists. A body that
                      // parses to null uses the same code as a null envelope below.
                      if (inventoryBody != null) {
                        callback.onSuccess(inventoryBody);
                      } else {
                        callback.onError(getAtomException(new AtomException(AtomConstants
                            .ACKNOWLEDGEMENT_SERVER_ENVELOPE_NULL_CODE,
                            Errors.getErrorMessage(AtomConstants
                                .ACKNOWLEDGEMENT_SERVER_ENVELOPE_NULL_CODE))));
                      }
                    } else {
                      AtomAPIException atomsAPIException =
                          new AtomAPIException(header.getCode(), header.getMessage());
                      // A non-success header code becomes ACKNOWLEDGEMENT_SERVER_BODY_ERROR_CODE,
                      // with the server code and message kept in the cause.
                      callback.onError(getAtomException(new AtomException(AtomConstants
                          .ACKNOWLEDGEMENT_SERVER_BODY_ERROR_CODE, Errors.getErrorMessage(AtomConstants
                          .ACKNOWLEDGEMENT_SERVER_BODY_ERROR_CODE), atomsAPIException)));
                    }
                  } else {
                    callback.onError(getAtomException(new AtomException(AtomConstants
                        .ACKNOWLEDGEMENT_SERVER_HEADER_NULL_CODE, Errors
                        .getErrorMessage(AtomConstants.ACKNOWLEDGEMENT_SERVER_HEADER_NULL_CODE))));
                  }
                } else {
                  callback.onError(getAtomException(new AtomException(AtomConstants
                      .ACKNOWLEDGEMENT_SERVER_ENVELOPE_NULL_CODE,
                      Errors.getErrorMessage(AtomConstants
                          .ACKNOWLEDGEMENT_SERVER_ENVELOPE_NULL_CODE))));
                }
              }

              @Override
              public void onError(AtomException exp) {
                // Request-level failures are wrapped with ACKNOWLEDGEMENT_SERVER_CATCH_CODE and
                // keep the original exception as cause.
                callback.onError(getAtomException(new AtomException(AtomConstants
                    .ACKNOWLEDGEMENT_SERVER_CATCH_CODE,
                    Errors.getErrorMessage(AtomConstants.ACKNOWLEDGEMENT_SERVER_CATCH_CODE), exp)));
              }

              @Override
              public void onNetworkError(AtomException t) {
                callback.onNetworkError(t);
              }
            }, false);
      }

      @Override
      public void onError(AtomException ex) {
        callback.onError(ex);
      }

      @Override
      public void onNetworkError(AtomException t) {
        callback.onNetworkError(t);
      }
    });
  }


  public void getAllConfigurations(@NonNull final String url,
      @NonNull final String accessTokenUrl, @NonNull final String secretKey,
      @NonNull final String deviceTypeName, @NonNull final Callback<InventoryBody> callback) {
    getAccessToken(accessTokenUrl, secretKey, new Callback<AccessToken>() {
      @Override
      public void onSuccess(AccessToken response) {
        // The device type becomes the last path segment, as in getCountries. The whole
        // InventoryBody is returned, not one list from it.
        String url1 = url + "/" + deviceTypeName;
        atomApiDataSource.getApiWebRequest(getDomainUrl(AtomManager.getAppInstance()), url1,
            decAccessToken(response.getAccessToken()), null, null, null, new Callback<Response>() {
              @Override
              public void onSuccess(Response response) {
                Envelope envelope = Common
                    .getObjectFromGSON(Common.getJSON(response.body(), LinkedTreeMap.class),
                        Envelope.class);
                if (envelope != null) {
                  Header header = envelope.getHeader();
                  if (header != null) {
                    if (header.getCode() == 1) {
                      InventoryBody inventoryBody = Common.getObjectFromGSON(
                          Common.getJSON(envelope.getBody(), LinkedTreeMap.class),
                          InventoryBody.class);
                      // Any non-null body is accepted, even one with empty lists. A body that
                      // parses to null shares ALL_CONFIGS_ENVELOPE_NULL_CODE with the
                      // missing-envelope case.
                      if (inventoryBody != null) {
                        callback.onSuccess(inventoryBody);
                      } else {
                        callback.onError(getAtomException(new AtomException(AtomConstants
                            .ALL_CONFIGS_ENVELOPE_NULL_CODE,
                            Errors.getErrorMessage(AtomConstants.ALL_CONFIGS_ENVELOPE_NULL_CODE))));
                      }
                    } else {
                      AtomAPIException atomsAPIException =
                          new AtomAPIException(header.getCode(),
                              header.getMessage());
                      // A non-success header becomes ALL_CONFIGS_BODY_ERROR_CODE. The server's own
                      // code and message are reachable only through the cause.
                      callback.onError(getAtomException(new AtomException(AtomConstants
                          .ALL_CONFIGS_BODY_ERROR_CODE, Errors.getErrorMessage(AtomConstants
                          .ALL_CONFIGS_BODY_ERROR_CODE), atomsAPIException)));
                    }
                  } else {
                    callback.onError(getAtomException(new AtomException(AtomConstants
                        .ALL_CONFIGS_HEADER_NULL_CODE, Errors
                        .getErrorMessage(AtomConstants.ALL_CONFIGS_HEADER_NULL_CODE))));
                  }
                } else {
                  callback.onError(getAtomException(new AtomException(AtomConstants
                      .ALL_CONFIGS_ENVELOPE_NULL_CODE,
                      Errors.getErrorMessage(AtomConstants.ALL_CONFIGS_ENVELOPE_NULL_CODE))));
                }
              }

              @Override
              public void onError(AtomException exp) {
                // Request errors are wrapped with ALL_CONFIGS_CATCH_CODE, while network errors
                // below are passed through without the flag.
                callback.onError(getAtomException(new AtomException(AtomConstants
                    .ALL_CONFIGS_CATCH_CODE, Errors.getErrorMessage(AtomConstants
                    .ALL_CONFIGS_CATCH_CODE), exp)));
              }

              @Override
              public void onNetworkError(AtomException t) {
                callback.onNetworkError(t);
              }
            }, false);
      }

      @Override
      public void onError(AtomException ex) {
        callback.onError(ex);
      }

      @Override
      public void onNetworkError(AtomException t) {
        callback.onNetworkError(t);
      }
    });
  }


  /**
   * method to validate the dedicated IP user
   * */
  public void validateDedicatedIp(@NonNull final String url, @NonNull final String accessTokenUrl,
      @NonNull final String secretKey, @NonNull final
  HashMap<String, String> postParams, @NonNull final Callback<VerifyHost> callback) {
    getAccessToken(accessTokenUrl, secretKey, new Callback<AccessToken>() {
      @Override
      public void onSuccess(AccessToken accessToken) {
        // Posts the caller's string map unchanged as the request body. This class adds no
        // parameters of its own.
        atomApiDataSource.postApiWebRequest(getDomainUrl(AtomManager.getAppInstance()), url,
            decAccessToken(accessToken.getAccessToken()), postParams, new Callback<Response>() {
          @Override
          public void onSuccess(Response response) {
            // The whole response is read as VerifyHost, with no header code check, so any
            // parseable body is delivered as success.
            VerifyHost verifyHost =
                Common.getObjectFromGSON(Common.getJSON(response.body(), LinkedTreeMap.class),
                    VerifyHost.class);

            if (verifyHost != null) {
              callback.onSuccess(verifyHost);
            } else {
              // Only a body that does not parse reaches this error, with no cause attached.
              callback.onError(getAtomException(new AtomException(AtomConstants
                  .VERIFY_HOST_API_RESPONSE_ERROR_CODE,
                  Errors.getErrorMessage(AtomConstants.VERIFY_HOST_API_RESPONSE_ERROR_CODE))));
            }
          }

          @Override
          public void onError(AtomException exp) {
            // A failed request is wrapped with VERIFY_HOST_API_CATCH_ERROR_CODE, keeping the data
            // source's exception as cause.
            callback.onError(getAtomException(new AtomException(AtomConstants
                .VERIFY_HOST_API_CATCH_ERROR_CODE,
                Errors.getErrorMessage(AtomConstants.VERIFY_HOST_API_CATCH_ERROR_CODE), exp)));
          }

          @Override
          public void onNetworkError(AtomException t) {
            callback.onNetworkError(t);
          }
        }, true);
      }

      @Override
      public void onError(AtomException ex) {
        callback.onError(ex);
      }

      @Override
      public void onNetworkError(AtomException t) {
        callback.onNetworkError(t);
      }
    });
  }

  /**
   * Method to validate the multiple dedicated url
   * */
  public void validateMultipleDedicatedDNS(@NonNull final String url,
      @NonNull final String accessTokenUrl,
      @NonNull final String secretKey, @NonNull final Object postParams,
      @NonNull final Callback<MultipleDedicatedDNSBody> callback) {
    getAccessToken(accessTokenUrl, secretKey, new Callback<AccessToken>() {
      @Override
      public void onSuccess(AccessToken accessToken) {
        // postParams is typed Object and handed to the data source unchanged, so the caller
        // decides its shape.
        atomApiDataSource.postApiWebRequest(getDomainUrl(AtomManager.getAppInstance()), url,
            decAccessToken(accessToken.getAccessToken()), postParams, new Callback<Response>() {
          @Override
          public void onSuccess(Response response) {
            Envelope envelope =
                Common.getObjectFromGSON(Common.getJSON(response.body(), LinkedTreeMap.class),
                    Envelope.class);
            if (envelope != null) {
              Header header = envelope.getHeader();
              if (header != null) {
                if (header.getCode() == 1) {
                  // On header code 1 the parsed body goes to onSuccess with no null check, so a
                  // body that fails to parse reaches the caller as a null success value.
                  MultipleDedicatedDNSBody multipleDedicatedDNSBody = Common.getObjectFromGSON(
                      Common.getJSON(envelope.getBody(), LinkedTreeMap.class),
                      MultipleDedicatedDNSBody.class);
                  callback.onSuccess(multipleDedicatedDNSBody);
                } else {
                  AtomAPIException atomsAPIException = new AtomAPIException(header.getCode(),
                      header.getMessage());
                  // A non-success header code becomes VALIDATE_MULTIPLE_DEDICATED_DNS_CODE_ERROR,
                  // with the server code and message kept in the AtomAPIException cause.
                  callback.onError(getAtomException(new AtomException(AtomConstants
                      .VALIDATE_MULTIPLE_DEDICATED_DNS_CODE_ERROR, Errors.getErrorMessage
                      (AtomConstants.VALIDATE_MULTIPLE_DEDICATED_DNS_CODE_ERROR),
                      atomsAPIException)));
                }
              } else {
                callback.onError(getAtomException(new AtomException(AtomConstants
                    .VALIDATE_MULTIPLE_DEDICATED_DNS_HEADER_NULL_ERROR, Errors.getErrorMessage
                    (AtomConstants.VALIDATE_MULTIPLE_DEDICATED_DNS_HEADER_NULL_ERROR))));
              }
            } else {
              callback.onError(getAtomException(new AtomException(AtomConstants
                  .VALIDATE_MULTIPLE_DEDICATED_DNS_ENVELOPE_ERROR,
                  Errors.getErrorMessage(AtomConstants.VALIDATE_MULTIPLE_DEDICATED_DNS_ENVELOPE_ERROR))));
            }
          }

          @Override
          public void onError(AtomException ex) {
            // Request failures are wrapped with VALIDATE_MULTIPLE_DEDICATED_DNS_CATCH_ERROR and
            // keep the underlying exception as cause.
            callback.onError(getAtomException(new AtomException(AtomConstants
                .VALIDATE_MULTIPLE_DEDICATED_DNS_CATCH_ERROR, Errors.getErrorMessage
                (AtomConstants.VALIDATE_MULTIPLE_DEDICATED_DNS_CATCH_ERROR), ex)));
          }

          @Override
          public void onNetworkError(AtomException th) {
            callback.onNetworkError(th);
          }
        }, true);
      }

      @Override
      public void onError(AtomException ex) {
        callback.onError(ex);
      }

      @Override
      public void onNetworkError(AtomException t) {
        callback.onNetworkError(t);
      }
    });
  }


  /**
   * It will return the cities based on the AccessToken Generated
   *
   */
  public void getCities(@NonNull final String url, @NonNull final String accessTokenUrl,
      @NonNull final String secretKey, @NonNull final String deviceTypeName,
      @NonNull final Callback<InventoryBody> callback) {
    getAccessToken(accessTokenUrl, secretKey, new Callback<AccessToken>() {
      @Override
      public void onSuccess(AccessToken response) {
        // The url is built as in getCountries: for example, url "x" and deviceTypeName "y" give
        // "x/y".
        String url1 = url + "/" + deviceTypeName;
        atomApiDataSource.getApiWebRequest(getDomainUrl(AtomManager.getAppInstance()), url1,
            decAccessToken(response.getAccessToken()), null, null, null,
            new Callback<Response>() {
              @Override
              public void onSuccess(Response response) {


                Envelope envelope = Common
                    .getObjectFromGSON(Common.getJSON(response.body(), LinkedTreeMap.class),
                        Envelope.class);
                if (envelope != null) {
                  Header header = envelope.getHeader();
                  if (header != null) {
                    if (header.getCode() == 1) {
                      InventoryBody inventoryBody = Common.getObjectFromGSON(
                          Common.getJSON(envelope.getBody(), LinkedTreeMap.class),
                          InventoryBody.class);
                      // Success needs at least one city. A null or empty list is reported as an
                      // error rather than as an empty result.
                      if (inventoryBody != null && inventoryBody
                          .getCities() != null && inventoryBody.getCities().size() > 0) {
                        callback.onSuccess(inventoryBody);
                      } else {
                        // All five failure paths in this method use GET_CITIES_ACCESS_TOKEN_FAIL,
                        // so callers can tell them apart only by whether a cause is attached and
                        // what it holds.
                        callback.onError(getAtomException(new AtomException(AtomConstants
                            .GET_CITIES_ACCESS_TOKEN_FAIL, Errors.getErrorMessage(AtomConstants
                            .GET_CITIES_ACCESS_TOKEN_FAIL))));
                      }
                    } else {
                      AtomAPIException atomsAPIException =
                          new AtomAPIException(header.getCode(),
                              header.getMessage());
                      callback.onError(getAtomException(new AtomException(AtomConstants
                          .GET_CITIES_ACCESS_TOKEN_FAIL, Errors.getErrorMessage(AtomConstants
                          .GET_CITIES_ACCESS_TOKEN_FAIL), atomsAPIException)));
                    }
                  } else {
                    callback.onError(getAtomException(new AtomException(AtomConstants
                        .GET_CITIES_ACCESS_TOKEN_FAIL,
                        Errors.getErrorMessage(AtomConstants.GET_CITIES_ACCESS_TOKEN_FAIL))));
                  }
                } else {
                  callback.onError(getAtomException(new AtomException(AtomConstants
                      .GET_CITIES_ACCESS_TOKEN_FAIL,
                      Errors.getErrorMessage(AtomConstants.GET_CITIES_ACCESS_TOKEN_FAIL))));
                }
              }

              @Override
              public void onError(AtomException exp) {
                // The request-level failure uses the same GET_CITIES_ACCESS_TOKEN_FAIL code, with
                // the original exception as its cause.
                callback.onError(getAtomException(new AtomException(AtomConstants
                    .GET_CITIES_ACCESS_TOKEN_FAIL, Errors.getErrorMessage(AtomConstants
                    .GET_CITIES_ACCESS_TOKEN_FAIL), exp)));
              }

              @Override
              public void onNetworkError(AtomException t) {
                callback.onNetworkError(t);
              }
            }, true);
      }

      @Override
      public void onError(AtomException ex) {
        callback.onError(ex);
      }

      @Override
      public void onNetworkError(AtomException t) {
        callback.onNetworkError(t);
      }
    });
  }


  /**
   * It will return the channels based on the AccessToken Generated
   *
   */
  public void getChannels(@NonNull final String url, @NonNull final String accessTokenUrl,
      @NonNull final String secretKey, @NonNull final String deviceTypeName,
      @NonNull final Callback<InventoryBody> callback) {
    getAccessToken(accessTokenUrl, secretKey, new Callback<AccessToken>() {
      @Override
      public void onSuccess(AccessToken response) {
        // Same path building as getCountries, with the device type added after a slash.
        String url1 = url + "/" + deviceTypeName;
        atomApiDataSource.getApiWebRequest(getDomainUrl(AtomManager.getAppInstance()), url1,
            decAccessToken(response.getAccessToken()), null, null, null,
            new Callback<Response>() {
              @Override
              public void onSuccess(Response response) {
                Envelope envelope = Common
                    .getObjectFromGSON(Common.getJSON(response.body(), LinkedTreeMap.class),
                        Envelope.class);
                if (envelope != null) {
                  Header header = envelope.getHeader();
                  if (header != null) {
                    if (header.getCode() == 1) {
                      InventoryBody inventoryBody = Common.getObjectFromGSON(
                          Common.getJSON(envelope.getBody(), LinkedTreeMap.class),
                          InventoryBody.class);
                      // Success needs a non-empty channel list. A null or empty list falls through
                      // to error 5093.
                      if (inventoryBody != null && inventoryBody
                          .getChannels() != null && inventoryBody.getChannels().size() > 0) {
                        callback.onSuccess(inventoryBody);
                      } else {
                        // Every failure path here reports 5093. Only the non-success header and
                        // the failed request attach a cause.
                        callback.onError(getAtomException(new AtomException(5093, Errors
                            .getErrorMessage(5093))));
                      }
                    } else {
                      AtomAPIException atomsAPIException =
                          new AtomAPIException(header.getCode(),
                              header.getMessage());
                      callback.onError(getAtomException(new AtomException(5093,
                          Errors.getErrorMessage(5093), atomsAPIException)));
                    }
                  } else {
                    callback.onError(getAtomException(new AtomException(5093, Errors
                        .getErrorMessage(5093))));
                  }
                } else {
                  callback.onError(getAtomException(new AtomException(5093,
                      Errors.getErrorMessage(5093))));
                }
              }

              @Override
              public void onError(AtomException exp) {
                callback.onError(getAtomException(new AtomException(5093,
                    Errors.getErrorMessage(5093), exp)));
              }

              @Override
              public void onNetworkError(AtomException t) {
                callback.onNetworkError(t);
              }
            }, true);
      }

      @Override
      public void onError(AtomException ex) {
        callback.onError(ex);
      }

      @Override
      public void onNetworkError(AtomException t) {
        callback.onNetworkError(t);
      }
    });
  }


  /**
   * It will return the data centers based on the AccessToken Generated
   *
   */
  public void getDataCenters(@NonNull final String url, @NonNull final String accessTokenUrl,
      @NonNull final String secretKey, @NonNull final Callback<InventoryBody> callback) {
    getAccessToken(accessTokenUrl, secretKey, new Callback<AccessToken>() {
      @Override
      public void onSuccess(AccessToken response) {
        // The last path segment is the reseller id carried by the access token itself, not a
        // caller argument. For example, url "d" with reseller id 7 gives "d/7".
        String url1 = url + "/" + response.getResellerId();
        atomApiDataSource.getApiWebRequest(getDomainUrl(AtomManager.getAppInstance()), url1,
            decAccessToken(response.getAccessToken()), null, null, null,
            new Callback<Response>() {
              @Override
              public void onSuccess(Response response) {
                Envelope envelope = Common
                    .getObjectFromGSON(Common.getJSON(response.body(), LinkedTreeMap.class),
                        Envelope.class);
                if (envelope != null) {
                  Header header = envelope.getHeader();
                  if (header != null) {
                    if (header.getCode() == 1) {
                      InventoryBody inventoryBody = Common.getObjectFromGSON(
                          Common.getJSON(envelope.getBody(), LinkedTreeMap.class),
                          InventoryBody.class);
                      // Success needs at least one data center in the parsed body. Otherwise error
                      // 5054 is returned.
                      if (inventoryBody != null && inventoryBody
                          .getDataCenters() != null && inventoryBody.getDataCenters().size() > 0) {
                        callback.onSuccess(inventoryBody);
                      } else {
                        // Every failure path here reports 5054, so the attached cause, if any, is
                        // the only way to tell them apart.
                        callback.onError(getAtomException(new AtomException(5054,
                            Errors.getErrorMessage(5054))));
                      }
                    } else {
                      AtomAPIException atomsAPIException =
                          new AtomAPIException(header.getCode(),
                              header.getMessage());
                      callback.onError(getAtomException(new AtomException(5054,
                          Errors.getErrorMessage(5054), atomsAPIException)));
                    }
                  } else {
                    callback.onError(getAtomException(new AtomException(5054,
                        Errors.getErrorMessage(5054))));
                  }
                } else {
                  callback.onError(getAtomException(new AtomException(5054,
                      Errors.getErrorMessage(5054))));
                }
              }

              @Override
              public void onError(AtomException exp) {
                // A failed request becomes 5054 with the original exception as cause.
                callback.onError(getAtomException(new AtomException(5054,
                    Errors.getErrorMessage(5054), exp)));
              }

              @Override
              public void onNetworkError(AtomException t) {
                // Only network errors from the data request are marked as API errors.
                callback.onNetworkError(getAtomThrowableException(t));
              }
            }, true);
      }

      @Override
      public void onError(AtomException ex) {
        callback.onError(ex);
      }

      @Override
      public void onNetworkError(AtomException t) {
        callback.onNetworkError(t);
      }
    });
  }


  /**
   * Every public method here starts with this call and sends its request only from the token
   * callback. The token is obtained by the shared Authentication instance, which receives the
   * caller's callback directly, and authentication starts only when an AtomManager instance
   * exists.
   */
  public void getAccessToken(@NonNull String url, @NonNull String secretKey,
      @NonNull Callback<AccessToken> linkResponse) {
    if (AtomManager.getInstance() != null) {
      Authentication.Companion.getInstance().authenticate(linkResponse);
    }
  }

  /**
   * method to generate the user on the server and will return the user model
   *
   * @deprecated since 6.0.0
   */
  @Deprecated(since = "6.0.0", forRemoval = true)
  public void generateUser(@NonNull final String url, @NonNull final String accessTokenUrl,
      @NonNull final String secretKey,
      @NonNull final String deviceUniqueId,
      @NonNull final Callback<VpnUserModel> callback) {
    // Registers a user built from the device unique id and returns the parsed VpnUserModel when
    // the header reports success.
    getAccessToken(accessTokenUrl, secretKey, new Callback<AccessToken>() {
      @Override
      public void onSuccess(AccessToken accessToken) {

        // The same device id fills the uuid, username and password fields, and the device type is
        // the fixed string "Android".
        HashMap<String, Object> postParams = new HashMap<>();
        postParams.put(PRM_UUID, deviceUniqueId);
        postParams.put(PRM_USERNAME, deviceUniqueId);
        postParams.put(PRM_PASSWORD, deviceUniqueId);
        postParams.put(PRM_DEVICE_TYPE, "Android");
        if (AtomManager.getInstance() != null) {
          // The reseller id is added only when it is above -1. For example, 0 is sent, while -1
          // leaves the key out of the body.
          if (AtomManager.getInstance().getResellerId() > -1) {
            postParams
                .put(PRM_RESELLER_ID, AtomManager.getInstance().getResellerId());
          }
        }

        atomApiDataSource
            .postApiWebRequest(getDomainUrl(AtomManager.getAppInstance()), url,
                decAccessToken(accessToken.getAccessToken()),
                postParams, new Callback<Response>() {
                  @Override
                  public void onSuccess(Response response) {
                    final Envelope envelope = Common
                        .getObjectFromGSON(Common.getJSON(response.body(), LinkedTreeMap.class),
                            Envelope.class);
                    if (envelope != null) {
                      Header header = envelope.getHeader();
                      if (header != null) {
                        if (header.getCode() == 1) {
                          VpnUserModel vpnUserModel = Common.getObjectFromGSON(
                              Common.getJSON(envelope.getBody(), LinkedTreeMap.class),
                              VpnUserModel.class);
                          // A body that parses to null and a missing envelope both report
                          // GENERATE_USER_406_ERROR_CODE.
                          if (vpnUserModel != null) {
                            callback.onSuccess(vpnUserModel);
                          } else {
                            callback.onError(getAtomException(new AtomException(
                                AtomConstants.GENERATE_USER_406_ERROR_CODE, Errors
                                .getErrorMessage(AtomConstants.GENERATE_USER_406_ERROR_CODE))));
                          }
                        } else {
                          AtomAPIException atomsAPIException =
                              new AtomAPIException(header.getCode(),
                                  header.getMessage());
                          // Any non-success header code becomes GENERATE_USER_ELSE_ERROR_CODE,
                          // with the server code and message in the cause.
                          callback.onError(getAtomException(new AtomException(AtomConstants
                              .GENERATE_USER_ELSE_ERROR_CODE, Errors.getErrorMessage(AtomConstants
                              .GENERATE_USER_ELSE_ERROR_CODE), atomsAPIException)));
                        }
                      } else {
                        callback.onError(getAtomException(new AtomException(AtomConstants
                            .GENERATE_USER_HEADER_NULL,
                            Errors.getErrorMessage(AtomConstants.GENERATE_USER_HEADER_NULL))));
                      }
                    } else {
                      callback.onError(getAtomException(new AtomException(
                          AtomConstants.GENERATE_USER_406_ERROR_CODE, Errors
                          .getErrorMessage(AtomConstants.GENERATE_USER_406_ERROR_CODE))));
                    }
                  }

                  @Override
                  public void onError(AtomException exp) {
                    // Request failures are wrapped with GENERATE_USER_CATCH_ERROR_CODE and keep
                    // the data source's exception as cause.
                    callback.onError(getAtomException(new AtomException(AtomConstants
                        .GENERATE_USER_CATCH_ERROR_CODE,
                        Errors.getErrorMessage(AtomConstants.GENERATE_USER_CATCH_ERROR_CODE),
                        exp)));
                  }

                  @Override
                  public void onNetworkError(AtomException t) {
                    callback.onNetworkError(t);
                  }
                }, false);
      }

      @Override
      public void onError(AtomException ex) {
        callback.onError(ex);
      }

      @Override
      public void onNetworkError(AtomException t) {
        callback.onNetworkError(t);
      }
    });
  }


  public void getProtocols(@NonNull final String url, @NonNull final String accessTokenUrl,
      @NonNull final String secretKey, @NonNull final String deviceTypeName,
      @NonNull final CollectionCallback<InventoryProtocol> callback) {
    getAccessToken(accessTokenUrl, secretKey, new Callback<AccessToken>() {
      @Override
      public void onSuccess(AccessToken response) {
        // The device type becomes the last path segment, as in the other inventory calls.
        String url1 = url + "/" + deviceTypeName;
        atomApiDataSource.getApiWebRequest(getDomainUrl(AtomManager.getAppInstance()), url1,
            decAccessToken(response.getAccessToken()), null, null, null,
            new Callback<Response>() {
              @Override
              public void onSuccess(Response response) {
                Envelope envelope = Common
                    .getObjectFromGSON(Common.getJSON(response.body(), LinkedTreeMap.class),
                        Envelope.class);
                if (envelope != null) {
                  Header header = envelope.getHeader();
                  if (header != null) {
                    if (header.getCode() == 1) {
                      InventoryBody inventoryBody = Common.getObjectFromGSON(
                          Common.getJSON(envelope.getBody(), LinkedTreeMap.class),
                          InventoryBody.class);

                      // Only the protocol list is delivered, through a CollectionCallback, and
                      // only when it holds at least one entry. An empty list is reported as
                      // PROTOCOLS_CONFIGS_PROTOCOLS_NULL.
                      if (inventoryBody != null && inventoryBody
                          .getProtocols() != null && inventoryBody.getProtocols().size() > 0) {
                        callback.onSuccess(inventoryBody.getProtocols());
                      } else {
                        callback.onError(getAtomException(new AtomException(AtomConstants
                            .PROTOCOLS_CONFIGS_PROTOCOLS_NULL, Errors.getErrorMessage(AtomConstants
                            .PROTOCOLS_CONFIGS_PROTOCOLS_NULL))));
                      }
                    } else {
                      AtomAPIException atomsAPIException =
                          new AtomAPIException(header.getCode(),
                              header.getMessage());
                      // A non-success header becomes PROTOCOLS_CONFIGS_CODE_FAIL, with the
                      // server's details in the AtomAPIException cause.
                      callback.onError(getAtomException(new AtomException(AtomConstants
                          .PROTOCOLS_CONFIGS_CODE_FAIL, Errors.getErrorMessage(AtomConstants
                          .PROTOCOLS_CONFIGS_CODE_FAIL), atomsAPIException)));
                    }
                  } else {
                    callback.onError(getAtomException(new AtomException(AtomConstants
                        .PROTOCOLS_CONFIGS_HEADER_NULL,
                        Errors.getErrorMessage(AtomConstants.PROTOCOLS_CONFIGS_HEADER_NULL))));
                  }
                } else {
                  callback.onError(getAtomException(new AtomException(AtomConstants
                      .PROTOCOLS_CONFIGS_ENVELOPE_NULL,
                      Errors.getErrorMessage(AtomConstants.PROTOCOLS_CONFIGS_ENVELOPE_NULL))));
                }
              }

              @Override
              public void onError(AtomException exp) {
                callback.onError(getAtomException(new AtomException(AtomConstants
                    .PROTOCOLS_CONFIGS_CATCH_CODE, Errors.getErrorMessage(AtomConstants
                    .PROTOCOLS_CONFIGS_CATCH_CODE), exp)));
              }

              @Override
              public void onNetworkError(AtomException t) {
                callback.onNetworkError(t);
              }
            }, true);
      }

      @Override
      public void onError(AtomException ex) {
        callback.onError(ex);
      }

      @Override
      public void onNetworkError(AtomException t) {
        callback.onNetworkError(t);
      }
    });
  }


  public void getLastConnectionDetail(@NonNull final String url,
      @NonNull final String accessTokenUrl,
      @NonNull final String secretKey, @NonNull final String username,
      @NonNull final Callback<ConnectionDetails> callback) {
    getAccessToken(accessTokenUrl, secretKey, new Callback<AccessToken>() {
      @Override
      public void onSuccess(AccessToken response) {
        // The username is added as the last path segment. For example, url "p" and username "u"
        // give "p/u".
        String url1 = url + "/" + username;
        atomApiDataSource.getApiWebRequest(getDomainUrl(AtomManager.getAppInstance()), url1,
            decAccessToken(response.getAccessToken()), null, null, null,
            new Callback<Response>() {
              @Override
              public void onSuccess(Response response) {
                Envelope envelope = Common
                    .getObjectFromGSON(Common.getJSON(response.body(), LinkedTreeMap.class),
                        Envelope.class);
                if (envelope != null) {
                  Header header = envelope.getHeader();
                  if (header != null) {
                    if (header.getCode() == 1) {
                      ConnectionDetails connectionDetails = Common.getObjectFromGSON(
                          Common.getJSON(envelope.getBody(), LinkedTreeMap.class),
                          ConnectionDetails.class);
                      // Any non-null parse of the envelope body is delivered as the connection
                      // details, with no check of its fields.
                      if (connectionDetails != null) {
                        callback.onSuccess(connectionDetails);
                      } else {
                        callback.onError(getAtomException(new AtomException(AtomConstants
                            .LAST_CONNECTION_DETAIL_CODE_ERROR, Errors.getErrorMessage
                            (AtomConstants.LAST_CONNECTION_DETAIL_CODE_ERROR))));
                      }
                    } else {
                      AtomAPIException atomsAPIException =
                          new AtomAPIException(header.getCode(),
                              header.getMessage());
                      // A non-success header reports LAST_CONNECTION_DETAIL_BODY_NULL, with the
                      // server code and message attached as cause.
                      callback.onError(getAtomException(new AtomException(AtomConstants
                          .LAST_CONNECTION_DETAIL_BODY_NULL, Errors.getErrorMessage(AtomConstants
                          .LAST_CONNECTION_DETAIL_BODY_NULL), atomsAPIException)));
                    }
                  } else {
                    callback.onError(getAtomException(new AtomException(AtomConstants
                        .LAST_CONNECTION_DETAIL_HEADER_NULL,
                        Errors.getErrorMessage(AtomConstants.LAST_CONNECTION_DETAIL_HEADER_NULL))));
                  }
                } else {
                  callback.onError(getAtomException(new AtomException(
                      AtomConstants.LAST_CONNECTION_DETAIL_ENVELOPE_NULL,
                      Errors.getErrorMessage(AtomConstants.LAST_CONNECTION_DETAIL_ENVELOPE_NULL))));
                }
              }

              @Override
              public void onError(AtomException exp) {
                // The code and the message both come from LAST_CONNECTION_DETAIL_CATCH_CODE.
                callback.onError(getAtomException(new AtomException(AtomConstants
                    .LAST_CONNECTION_DETAIL_CATCH_CODE,
                    Errors.getErrorMessage(AtomConstants.LAST_CONNECTION_DETAIL_CATCH_CODE),
                    exp)));
              }

              @Override
              public void onNetworkError(AtomException t) {
                callback.onNetworkError(t);
              }
            }, true);
      }

      @Override
      public void onError(AtomException ex) {
        callback.onError(ex);
      }

      @Override
      public void onNetworkError(AtomException t) {
        callback.onNetworkError(t);
      }
    });
  }

  /**
   * method to get the smart connect inventory
   *
   * @deprecated since 6.0.0
   */
  @Deprecated(since = "6.0.0", forRemoval = true)
  public void getSmartConnect(@NonNull final String url, @NonNull final String accessTokenUrl,
      @NonNull final Map<String, String> postParams,
      @NonNull final String secretKey, @NonNull final Callback<InventoryBody> callback) {
    getAccessToken(accessTokenUrl, secretKey, new Callback<AccessToken>() {
      @Override
      public void onSuccess(AccessToken accessTokens) {
        // Posts the caller's string map as the request body to fetch smart-connect inventory.
        atomApiDataSource.postApiWebRequest(getDomainUrl(AtomManager.getAppInstance()), url,
            decAccessToken(accessTokens.getAccessToken()), postParams,
            new Callback<Response>() {
              @Override
              public void onSuccess(Response response) {
                Envelope envelope = Common
                    .getObjectFromGSON(Common.getJSON(response.body(), LinkedTreeMap.class),
                        Envelope.class);
                if (envelope != null) {
                  Header header = envelope.getHeader();
                  if (header != null) {
                    if (header.getCode() == 1) {
                      InventoryBody inventoryBody = Common.getObjectFromGSON(
                          Common.getJSON(envelope.getBody(), LinkedTreeMap.class),
                          InventoryBody.class);
                      // Success needs only a non-null smart-connect entry. No emptiness or size
                      // check is made.
                      if (inventoryBody != null && inventoryBody.getSmartConnect() != null) {
                        callback.onSuccess(inventoryBody);
                      } else {
                        callback.onError(getAtomException(new AtomException(
                            AtomConstants.SMART_CONNECTS_ELSE_BODY_NULL, Errors
                            .getErrorMessage(AtomConstants.SMART_CONNECTS_ELSE_BODY_NULL))));
                      }
                    } else {
                      AtomAPIException atomsAPIException =
                          new AtomAPIException(header.getCode(),
                              header.getMessage());
                      // A non-success header code becomes SMART_CONNECTS_ELSE_ERROR_CODE, with the
                      // server's code and message in the cause.
                      callback.onError(getAtomException(new AtomException(AtomConstants
                          .SMART_CONNECTS_ELSE_ERROR_CODE, Errors.getErrorMessage(AtomConstants
                          .SMART_CONNECTS_ELSE_ERROR_CODE), atomsAPIException)));
                    }
                  } else {
                    callback.onError(getAtomException(new AtomException(AtomConstants
                        .SMART_CONNECTS_HEADER_NULL, Errors
                        .getErrorMessage(AtomConstants.SMART_CONNECTS_HEADER_NULL))));
                  }
                } else {
                  callback.onError(getAtomException(new AtomException(AtomConstants
                      .SMART_CONNECTS_ENVELOPE_NULL, Errors
                      .getErrorMessage(AtomConstants.SMART_CONNECTS_ENVELOPE_NULL))));
                }
              }

              @Override
              public void onError(AtomException exp) {
                // Request failures are wrapped with SMART_CONNECTS_CATCH_CODE and keep the
                // underlying exception as cause.
                callback.onError(getAtomException(new AtomException(AtomConstants
                    .SMART_CONNECTS_CATCH_CODE, Errors.getErrorMessage(AtomConstants
                    .SMART_CONNECTS_CATCH_CODE), exp)));
              }

              @Override
              public void onNetworkError(AtomException throwable) {
                callback.onNetworkError(throwable);
              }
            }, true);
      }

      @Override
      public void onError(AtomException ex) {
        callback.onError(ex);
      }

      @Override
      public void onNetworkError(AtomException throwable) {
        callback.onNetworkError(throwable);
      }
    });
  }


  public void getMPAnalyticsEvents(@NonNull final String url,
      @NonNull final String accessTokenUrl,
      @NonNull final String secretKey, @NonNull final Callback<MPBody> callback) {
    getAccessToken(accessTokenUrl, secretKey, new Callback<AccessToken>() {
      @Override
      public void onSuccess(AccessToken response) {
        // Fetches analytics event settings with a GET to the url as given, with no path suffix.
        atomApiDataSource.getApiWebRequest(getDomainUrl(AtomManager.getAppInstance()), url,
            decAccessToken(response.getAccessToken()), null, null, null,
            new Callback<Response>() {
              @Override
              public void onSuccess(Response response) {
                Envelope envelope = Common.getObjectFromGSON(Common.getJSON(response.body(),
                    LinkedTreeMap.class), Envelope.class);
                if (envelope != null) {
                  Header header = envelope.getHeader();
                  if (header != null) {
                    if (header.getCode() == 1) {
                      MPBody mpBody = Common.getObjectFromGSON(
                          Common.getJSON(envelope.getBody(), LinkedTreeMap.class),
                          MPBody.class);
                      // A body that parses to null reports ANALYTICS_EVENT_CATCH_CODE, the same
                      // code used below for a null envelope and for request failures.
                      if (mpBody != null) {
                        callback.onSuccess(mpBody);
                      } else {
                        callback.onError(getAtomException(new AtomException(AtomConstants
                            .ANALYTICS_EVENT_CATCH_CODE,
                            Errors.getErrorMessage(AtomConstants.ANALYTICS_EVENT_CATCH_CODE))));
                      }
                    } else {
                      AtomAPIException atomsAPIException =
                          new AtomAPIException(header.getCode(),
                              header.getMessage());
                      // Only a non-success header gets ANALYTICS_EVENT_200_FAIL_CODE, and the
                      // server code is reachable through the cause.
                      callback.onError(getAtomException(new AtomException(AtomConstants
                          .ANALYTICS_EVENT_200_FAIL_CODE, Errors.getErrorMessage(AtomConstants
                          .ANALYTICS_EVENT_200_FAIL_CODE), atomsAPIException)));
                    }
                  } else {
                    callback.onError(getAtomException(new AtomException(AtomConstants
                        .ANALYTICS_EVENT_HEADER_NULL_OBJECT,
                        Errors.getErrorMessage(AtomConstants.ANALYTICS_EVENT_HEADER_NULL_OBJECT))));
                  }
                } else {
                  // A missing envelope shares ANALYTICS_EVENT_CATCH_CODE with the null-body and
                  // failed-request cases, with no cause attached here.
                  callback.onError(getAtomException(new AtomException(AtomConstants
                      .ANALYTICS_EVENT_CATCH_CODE,
                      Errors.getErrorMessage(AtomConstants.ANALYTICS_EVENT_CATCH_CODE))));
                }
              }

              @Override
              public void onError(AtomException exp) {
                callback.onError(getAtomException(new AtomException(AtomConstants
                    .ANALYTICS_EVENT_CATCH_CODE, Errors.getErrorMessage(AtomConstants
                    .ANALYTICS_EVENT_CATCH_CODE), exp)));
              }

              @Override
              public void onNetworkError(AtomException t) {
                callback.onNetworkError(t);
              }
            }, true);
      }

      @Override
      public void onError(AtomException ex) {
        callback.onError(ex);
      }

      @Override
      public void onNetworkError(AtomException t) {
        callback.onNetworkError(t);
      }
    });
  }


  public void disconnectWireGuardAPI(@NonNull String url, @NonNull String accessTokenUrl,
      @NonNull String secretKey, @NonNull JSONObject json,
      @NonNull Callback callback) {
    getAccessToken(accessTokenUrl, secretKey, new Callback<AccessToken>() {
      @Override
      public void onSuccess(AccessToken response) {
        // This call does no envelope parsing or error wrapping: the caller's callback goes
        // straight to the data source, so every result after the token stage is whatever the data
        // source reports.
        atomApiDataSource.postDisconnectWireGuardServer(decAccessToken(response.getAccessToken()),
            url, json, callback);
      }

      @Override
      public void onError(AtomException ex) {
        callback.onError(ex);
      }

      @Override
      public void onNetworkError(AtomException t) {
        callback.onNetworkError(t);
      }
    });
  }

  /**
   * Chooses the base URL for every request. A non-null base URL in the AtomManager configuration
   * overrides the default, which is read from ApiUrls only when there is no instance or no
   * configured URL. The context is used only for that fallback.
   */
  @VisibleForTesting
  String getDomainUrl(Context context) {
    String customDomain;
    // The assignment inside the condition reads the configured URL once and both tests and keeps
    // it, so the value returned is the same one that was checked.
    if (AtomManager.getInstance() != null
        && (customDomain = AtomManager.getInstance().getAtomConfiguration().getBaseUrl()) != null) {
      return customDomain;
    } else {
      return ApiUrls.getInstance(context).getBaseUrl();
    }
  }

}
