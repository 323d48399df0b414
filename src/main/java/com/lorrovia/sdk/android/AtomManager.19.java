package com.lorrovia.sdk.android;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import br.com.zbra.androidlinq.Linq;

import com.lorrovia.core.Manager;
import com.lorrovia.core.exceptions.AtomException;
import com.lorrovia.core.exceptions.AtomValidationException;
import com.lorrovia.core.models.AtomConfiguration;
import com.lorrovia.core.models.Channel;
import com.lorrovia.core.models.FilterLocation;
import com.lorrovia.core.models.Location;
import com.lorrovia.core.models.UserType;
import com.lorrovia.sdk.android.data.callbacks.Callback;
import com.lorrovia.sdk.android.data.callbacks.CollectionCallback;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.data.remote.AtomRepository;
import com.lorrovia.sdk.android.data.remote.AtomVPNRepository;
import com.lorrovia.sdk.android.internetavailabilitychecker.InternetConnectivityListener;
import com.lorrovia.sdk.android.wireguard.WireguardStateChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import org.strongswan.android.logic.VpnStateService;

/**
 * Class used to manage the VPN configuration.
 */
public class AtomManager extends Manager
        implements
        VpnStateService.VpnStateListener,
        InternetConnectivityListener,
        WireguardStateChangeListener {

    @Inject
    AtomRepository atomRepository;

    @Inject
    AtomVPNRepository atomVPNRepository;

    public Context mContext;

    List<com.lorrovia.core.models.Country> mCountryList;

    List<com.lorrovia.core.models.City> mCityList;

    List<Channel> mChannelList;

    private List<com.lorrovia.core.models.Country> mCountriesForSmartDialingList;

    private PolicyJsonResponse policyJson;

    private IP2LocationResponse sourceCountry;

    OfflineInventoryProvider offlineInventoryProvider;

    private static AtomConfiguration mAtomConfiguration;

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    private ApiUrls mApiUrls;

    /**
     * Method to get all the free cities.
     *
     * @param callback
     */

    public void getFreeCities(final CollectionCallback<com.lorrovia.core.models.City> callback) {
        // An empty or null source list and an empty filtered list both give error 5169, so callers
        // cannot tell them apart.
        getCities(new CollectionCallback<com.lorrovia.core.models.City>() {
            @Override
            public void onSuccess(List<com.lorrovia.core.models.City> cityList) {
                if (cityList != null && !cityList.isEmpty()) {
                    List<com.lorrovia.core.models.City> mFreeCities = getFreeCityList(cityList);
                    if (mFreeCities != null && !mFreeCities.isEmpty()) {
                        callback.onSuccess(mFreeCities);
                    } else {
                        callback.onError(new AtomException(
                                5169,
                                Errors.getErrorMessage(5169)
                        ));
                    }
                } else {
                    callback.onError(new AtomException(
                            5169,
                            Errors.getErrorMessage(5169)
                    ));
                }
            }

            @Override
            public void onError(AtomException exception) {
                callback.onError(exception);
            }

            @Override
            public void onNetworkError(AtomException exception) {
                callback.onNetworkError(exception);
            }
        });
    }

    /**
     * Method to get all the free channels.
     *
     * @param callback
     */
    public void getFreeChannels(final CollectionCallback<Channel> callback) {
        // An empty or null source list and an empty filtered list both give error 5170.
        getChannels(new CollectionCallback<Channel>() {
            @Override
            public void onSuccess(List<Channel> channelList) {
                if (channelList != null && !channelList.isEmpty()) {
                    List<Channel> mFreeChannels = getFreeChannelList(channelList);
                    if (mFreeChannels != null && !mFreeChannels.isEmpty()) {
                        callback.onSuccess(mFreeChannels);
                    } else {
                        callback.onError(new AtomException(
                                5170,
                                Errors.getErrorMessage(5170)
                        ));
                    }
                } else {
                    callback.onError(new AtomException(
                            5170,
                            Errors.getErrorMessage(5170)
                    ));
                }
            }

            @Override
            public void onError(AtomException exception) {
                callback.onError(exception);
            }

            @Override
            public void onNetworkError(AtomException exception) {
                callback.onNetworkError(exception);
            }
        });
    }

    /**
     * Method to get all Physical countries
     *
     * @param callback
     */
    public void getPhysicalCountries(final CollectionCallback<com.lorrovia.core.models.Country> callback) {
        getCountries(new CollectionCallback<com.lorrovia.core.models.Country>() {
            @Override
            public void onSuccess(List<com.lorrovia.core.models.Country> countryList) {
                // Here the two cases differ: an empty source list gives 5056, and no physical
                // countries after filtering gives 5117.
                if (countryList != null && !countryList.isEmpty()) {
                    List<com.lorrovia.core.models.Country> mCountryList = getPhysicalCountryList(countryList);
                    if (mCountryList != null && !mCountryList.isEmpty()) {
                        callback.onSuccess(mCountryList);
                    } else {
                        callback.onError(new AtomException(
                                5117,
                                Errors.getErrorMessage(5117)));
                    }
                } else {
                    callback.onError(new AtomException(
                            5056, Errors.getErrorMessage(5056)));
                }
            }

            @Override
            public void onError(AtomException exception) {
                callback.onError(exception);
            }

            @Override
            public void onNetworkError(AtomException exception) {
                callback.onNetworkError(exception);
            }
        });
    }

    /**
     * Method to get list of cities
     *
     * @param callback {@link CollectionCallback}
     */
    public void getCities(final CollectionCallback<com.lorrovia.core.models.City> callback) {
        // A non-null mCityList acts as the cache, so only the first call goes to the network. An
        // empty list still counts as cached and is returned as is.
        if (mCityList == null) {
            if (atomRepository != null) {
                getRemoteCities(callback);
            }else {
                // If atomRepository has not been injected yet, the fetch is retried once after
                // 2000 ms. new Handler() binds to the calling thread's Looper and throws on a
                // thread without one. That exception is swallowed, so the callback is then never
                // invoked.
                try {
                    Handler handlerCity = new Handler();
                    handlerCity.postDelayed(() -> getRemoteCities(callback), 2000);
                }catch (Exception exception){

                }
            }
        } else {
            // A copy is handed out so the caller can change the list without touching the cache.
            ArrayList<com.lorrovia.core.models.City> cities = new ArrayList<>(mCityList);
            callback.onSuccess(cities);
        }
    }

    /**
     * Method to get list of channels available for a particular
     * dialing type
     *
     * @param callback {@link CollectionCallback}
     */
    public void getChannels(
            final CollectionCallback<Channel> callback, DialingType dialingType) {
        // Only DialingType.VPN is served. For any other value the callback is never invoked.
        if (dialingType == DialingType.VPN) {
            getChannels(callback);
        }
    }


    /**
     * Method to get list of channels
     *
     * @param callback {@link CollectionCallback}
     */
    public void getChannels(final CollectionCallback<Channel> callback) {
        // Same caching and delayed-retry rules as getCities: a null list triggers a fetch, and
        // with no Looper the callback is never called.
        if (mChannelList == null) {
            if (atomRepository != null) {
                getRemoteChannels(callback);
            }else {
                try {
                    Handler handlerChannel = new Handler();
                    handlerChannel.postDelayed(() -> getRemoteChannels(callback), 2000);
                }catch (Exception exception){

                }
            }
        } else {
            // A copy is handed out so the caller can change the list without touching the cache.
            ArrayList<Channel> channels = new ArrayList<>(mChannelList);
            callback.onSuccess(channels);
        }
    }

    /**
     * Method to get list of countries available
     * for smart dialing.
     *
     * @param callback {@link CollectionCallback}
     */

    public void getCountriesForSmartDialing(
            final CollectionCallback<com.lorrovia.core.models.Country> callback) {
        // An empty smart-dialing list is treated as not cached, so it is rebuilt on every call
        // until it holds at least one country.
        if (mCountriesForSmartDialingList != null && !mCountriesForSmartDialingList.isEmpty()) {
            List<com.lorrovia.core.models.Country> countries = new ArrayList<>(mCountriesForSmartDialingList);
            callback.onSuccess(countries);
        } else {
            if (mCountryList == null) {
                if (atomRepository != null) {
                    // This reads the mCountryList field rather than returnedList, so it relies on
                    // getRemoteCountries having filled that field before onSuccess runs.
                    getRemoteCountries(new CollectionCallback<com.lorrovia.core.models.Country>() {
                        @Override
                        public void onSuccess(List<com.lorrovia.core.models.Country> returnedList) {
                            // Only countries that have data centers are used for smart dialing
                            mCountriesForSmartDialingList = getSmartCountriesListFromCountryWithDataCenter(mCountryList);
                            if (mCountriesForSmartDialingList != null && !mCountriesForSmartDialingList.isEmpty()) {
                                List<com.lorrovia.core.models.Country> countries = new ArrayList<>(mCountriesForSmartDialingList);
                                callback.onSuccess(countries);
                            } else {
                                callback.onError(new AtomException(
                                        5056,
                                        Errors.getErrorMessage(5056)
                                ));
                            }
                        }

                        @Override
                        public void onError(AtomException exception) {
                            callback.onError(exception);
                        }

                        @Override
                        public void onNetworkError(AtomException exception) {
                            // A network error is reported through onError, not onNetworkError,
                            // unlike the other methods.
                            callback.onError(exception);
                        }
                    });
                }else {
                    // The delayed retry posts getCountries, so this callback receives the result
                    // of getCountries rather than a filtered smart-dialing list.
                    try {
                        Handler handlerCountry = new Handler();
                        handlerCountry.postDelayed(() -> getCountries(callback), 2000);
                    }catch (Exception exception){

                    }
                }
            } else {
                // Only countries that have data centers are used for smart dialing
                mCountriesForSmartDialingList = getSmartCountriesListFromCountryWithDataCenter(mCountryList);
                // Only null is rejected here, so an empty list is delivered through onSuccess. The
                // remote branch above reports an empty list as error 5056 instead.
                if (mCountriesForSmartDialingList != null) {
                    List<com.lorrovia.core.models.Country> countries = new ArrayList<>(mCountriesForSmartDialingList);
                    callback.onSuccess(countries);
                } else {
                    callback.onError(new AtomException(
                            5056,
                            Errors.getErrorMessage(5056)
                    ));
                }

            }
        }
    }

    /**
     * Method used to get the location of the host
     * the SDK is currently connected to.
     *
     * @param callback {@link Callback}
     */
    public void getConnectedLocation(final Callback<Location> callback) {
        // The status is checked before the delay to fail fast. It is checked again after the delay
        // because it can change within those 3000 ms.
        if (!"CONNECTED".equalsIgnoreCase(getCurrentVpnStatus(mContext))) {
            callback.onError(new AtomValidationException(
                    5102,
                    Errors.getErrorMessage(5102),
                    new IllegalStateException(Errors.getErrorMessage(5102))));
            return;
        }

        // The delay runs on the main looper, so the callback is delivered on the main thread
        // whichever thread called this method.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the VPN is no longer connected after the delay, or atomVPNRepository is null,
                // the callback is never invoked.
                if ("CONNECTED".equalsIgnoreCase(getCurrentVpnStatus(mContext)) && atomVPNRepository != null) {
                    atomVPNRepository.getConnectedLocationInfo(new Callback<LocationResponse>() {
                        @Override
                        public void onSuccess(LocationResponse locationResponse) {
                            // With a null response or a null mCountryList, nothing is reported to
                            // the callback.
                            if (locationResponse != null) {
                                if (mCountryList != null) {
                                    Location location = new Location();
                                    if (locationResponse.getIp() != null) {
                                        location.setIp(locationResponse.getIp().getClientIP());
                                    }
                                    if (locationResponse.getCountry() != null) {
                                        // Countries are matched by name, ignoring case. When
                                        // nothing matches, the location simply has no country set.
                                        com.lorrovia.core.models.Country country = Linq.stream(mCountryList).
                                                where(item -> item.getCountry().equalsIgnoreCase(locationResponse.getCountry().getCountry()))
                                                .firstOrNull();
                                        if (country != null) {
                                            location.setCountry(country);
                                        }
                                    }
                                    if (locationResponse.getCity() != null) {
                                        // Cities are matched by id. When nothing matches, the
                                        // location simply has no city set.
                                        com.lorrovia.core.models.City city = Linq.stream(mCityList).
                                                where(item -> item.getId() == locationResponse.getCity().getId())
                                                .firstOrNull();
                                        if (city != null) {
                                            location.setCity(city);
                                        }
                                    }
                                    if (locationResponse.getServer() != null) {
                                        location.setServer(locationResponse.getServer());
                                    }
                                    callback.onSuccess(location);
                                }
                            }
                        }

                        @Override
                        public void onError(AtomException exception) {
                            callback.onError(exception);
                        }

                        @Override
                        public void onNetworkError(AtomException exception) {
                            callback.onNetworkError(exception);
                        }
                    });
                }
            }
        }, 3000);
    }


    /**
     * Method used to get the recommended
     * country based on the user's location.
     *
     * @param callback {@link Callback}
     */

    @Deprecated
    public void getRecommendedCountry(final Callback<com.lorrovia.core.models.Country> callback) {
        // A filter with no country, city or protocol is used, and setCheckForCountryOnly makes
        // getRecommendedLocation stop after choosing a country.
        FilterLocation filters = new FilterLocation(null, null, null);
        filters.setCheckForCountryOnly(true);
        getRecommendedLocation(filters, new Callback<Location>() {
            @Override
            public void onSuccess(Location object) {
                callback.onSuccess(object.getCountry());
            }

            @Override
            public void onError(AtomException exception) {
                callback.onError(exception);
            }

            @Override
            public void onNetworkError(AtomException exception) {
                callback.onNetworkError(exception);
            }
        });
    }

    /**
     * Method used to get the recommended
     * location based on the user's location.
     *
     * @param callback {@link Callback}
     */

    public void getRecommendedLocation(final Callback<Location> callback) {
        // With an empty filter the closest country and city to the user's IP location are chosen.
        getRecommendedLocation(new FilterLocation(null, null, null), callback);
    }

    /**
     * Method used to get the recommended
     * location based on the user's location.
     *
     * @param filters  {@link FilterLocation} - contains the preferred country, city, protocol for
     *                 getting the filtered recommended location.
     * @param callback {@link Callback}
     */

    public void getRecommendedLocation(@NonNull FilterLocation filters, @NonNull final Callback<Location> callback) {
        // Without an injected repository this returns without calling the callback.
        if (atomRepository == null) return;
        // A recommendation is only given while the VPN is disconnected. Any other status,
        // including connecting, gives error 5113.
        if (!getCurrentVpnStatus(mContext).equalsIgnoreCase("DISCONNECTED")) {
            callback.onError(new AtomValidationException(5113,
                    Errors.getErrorMessage(5113),
                    new IllegalStateException(Errors.getErrorMessage(5113))));
            return;
        }
        // Every outcome of this request, error or network error included, ends in onSuccess with
        // some Location. A recommendation event is sent after each outcome.
        atomRepository.getLocationFromIP(mApiUrls.getIpmanagement_ip2location(), mApiUrls.getAuthAccessToken(), getDecAtomSecretKey(), new Callback<IP2LocationResponse>() {
            @Override
            public void onSuccess(IP2LocationResponse ip2LocationResponse) {

                // The source country is stored before any null check, so getBaseSpeedFromPolicy
                // sees this response, null included.
                updateUserSourceCountry(ip2LocationResponse);

                Location recommendedLocation;
                if (ip2LocationResponse != null && mCountryList != null) {
                    // An empty list is set here so the city lookups below never stream a null
                    // list.
                    if (mCityList == null) {
                        mCityList = new ArrayList<>();
                    }
                    recommendedLocation = new Location();

                    // A missing latitude or longitude makes closest-location search impossible, so
                    // the default location for the user type is used.
                    if (ip2LocationResponse.getLatitude().isEmpty() || ip2LocationResponse.getLongitude().isEmpty()) {
                        if (mAtomConfiguration.getSDKUserType() == UserType.FREEMIUM) {
                            recommendedLocation = getDefaultRecommendedLocationForFreemium();
                        } else {
                            recommendedLocation = getDefaultRecommendedLocation();
                        }
                        //if lat long not correct, use default recommended server
                        callback.onSuccess(recommendedLocation);
                        // The last argument is true here, while the no-country, no-city and
                        // request-failure paths send false.
                        sendRecommendedLocationEvent(ip2LocationResponse, recommendedLocation, true);
                        return;
                    }

                    com.lorrovia.core.models.Country recommendedCountry = null;
                    // Freemium users are only matched to countries flagged isFreemium. The filter
                    // country is compared by its ISO code against Country.getCountry().
                    if (mAtomConfiguration.getSDKUserType() == UserType.FREEMIUM) {
                        //for freemium
                        if (filters.getCountry() != null) {
                            recommendedCountry = Linq.stream(mCountryList)
                                    .where(country -> country.getCountry().equalsIgnoreCase(filters.getCountry().getIsoCode())
                                            && country.isFreemium())
                                    .firstOrNull();
                        } else {
                            //closest country to the user's IP location
                            recommendedCountry = getClosestCountry(ip2LocationResponse, filters.getProtocol());
                        }
                    } else {
                        //for premium
                        if (filters.getCountry() != null) {
                            recommendedCountry = Linq.stream(mCountryList)
                                    .where(country -> country.getCountry().equalsIgnoreCase(filters.getCountry().getIsoCode()))
                                    .firstOrNull();
                        } else {
                            //closest country to the user's IP location
                            recommendedCountry = getClosestCountry(ip2LocationResponse, filters.getProtocol());
                        }
                    }

                    if (recommendedCountry == null) {
                        if (mAtomConfiguration.getSDKUserType() == UserType.FREEMIUM) {
                            recommendedLocation = getDefaultRecommendedLocationForFreemium();
                        } else {
                            recommendedLocation = getDefaultRecommendedLocation();
                        }

                        //if no country found, use default recommended server
                        callback.onSuccess(recommendedLocation);
                        sendRecommendedLocationEvent(ip2LocationResponse, recommendedLocation, false);
                        return;
                    }

                    // In country-only mode the returned Location carries a country and no city.
                    if (filters.getCheckForCountryOnly()) {
                        recommendedLocation.setCountry(recommendedCountry);
                        callback.onSuccess(recommendedLocation);
                        sendRecommendedLocationEvent(ip2LocationResponse, recommendedLocation, true);
                        return;
                    }

                    // When the filter names a city, cities are matched by name across the whole
                    // city list, not limited to recommendedCountry.
                    com.lorrovia.core.models.City recommendedCity = null;
                    if (mAtomConfiguration.getSDKUserType() == UserType.FREEMIUM) {
                        if (filters.getCity() == null) {
                            //fetch recommended city according to country selected
                            recommendedCity = getClosestCity(ip2LocationResponse, recommendedCountry, filters.getProtocol());
                        } else {
                            //find city return
                            recommendedCity = Linq.stream(mCityList)
                                    .where(city -> {
                                        if (city.getName() != null) {
                                            return city.getName().equalsIgnoreCase(filters.getCity().getName()) && city.isFreemium();
                                        } else {
                                            return false;
                                        }
                                    })
                                    .firstOrNull();
                        }
                    } else {
                        if (filters.getCity() == null) {
                            //fetch recommended city according to country selected
                            recommendedCity = getClosestCity(ip2LocationResponse, recommendedCountry, filters.getProtocol());
                        } else {
                            //find city return
                            recommendedCity = Linq.stream(mCityList)
                                    .where(city -> {
                                        if (city.getName() != null) {
                                            return city.getName().equalsIgnoreCase(filters.getCity().getName());
                                        } else {
                                            return false;
                                        }
                                    })
                                    .firstOrNull();
                        }

                    }
                    // If no city is found, the whole location falls back to the default, and the
                    // already chosen country is dropped.
                    if (recommendedCity == null) {
                        if (mAtomConfiguration.getSDKUserType() == UserType.FREEMIUM) {
                            recommendedLocation = getDefaultRecommendedLocationForFreemium();
                        } else {
                            recommendedLocation = getDefaultRecommendedLocation();
                        }

                        //if no city found, use default recommended server
                        callback.onSuccess(recommendedLocation);
                        sendRecommendedLocationEvent(ip2LocationResponse, recommendedLocation, false);
                        return;
                    }

                    recommendedLocation.setCity(recommendedCity);
                    recommendedLocation.setCountry(recommendedCountry);
                    callback.onSuccess(recommendedLocation);
                } else {
                    if (mAtomConfiguration.getSDKUserType() == UserType.FREEMIUM) {
                        recommendedLocation = getDefaultRecommendedLocationForFreemium();
                    } else {
                        recommendedLocation = getDefaultRecommendedLocation();
                    }

                    //if no IP location or no countries, return default recommended server
                    callback.onSuccess(recommendedLocation);
                }
                // This runs both after a full match and after the null-response or no-countries
                // fallback, and always passes true.
                sendRecommendedLocationEvent(ip2LocationResponse, recommendedLocation, true);

            }

            @Override
            public void onError(AtomException exception) {
                // The exception is not passed on. The caller gets the default location through
                // onSuccess.
                Location recommendedLocation = new Location();
                if (mAtomConfiguration.getSDKUserType() == UserType.FREEMIUM) {
                    recommendedLocation = getDefaultRecommendedLocationForFreemium();
                } else {
                    recommendedLocation = getDefaultRecommendedLocation();
                }

                //if ip2location API fails, return default recommended server
                callback.onSuccess(recommendedLocation);
                sendRecommendedLocationEvent(null, recommendedLocation, false);
            }

            @Override
            public void onNetworkError(AtomException exception) {
                // A network error is handled exactly like onError: the default location is
                // delivered through onSuccess.
                Location recommendedLocation = new Location();
                if (mAtomConfiguration.getSDKUserType() == UserType.FREEMIUM) {
                    recommendedLocation = getDefaultRecommendedLocationForFreemium();
                } else {
                    recommendedLocation = getDefaultRecommendedLocation();
                }

                //if ip2location API fails, return default recommended server
                callback.onSuccess(recommendedLocation);
                sendRecommendedLocationEvent(null, recommendedLocation, false);

            }
        });

    }

    /**
     * Method to get the base speed from policy
     *
     * @return double speed
     */
    public double getBaseSpeedFromPolicy() {
        // A value of 0.0 means no base speed was found. It also triggers the country lookup below.
        double defaultSpeed = 0.0d;
        try {
            // policy.json is read from local storage only once. After it loads successfully, the
            // cached value is reused.
            if (offlineInventoryProvider != null && policyJson == null) {
                policyJson = offlineInventoryProvider.getPolicyJsonFromLocal(mContext, "policy.json");
            }
            if (sourceCountry != null && sourceCountry.getCity() != null && policyJson != null) {
                // A city-level entry takes precedence over the country-level one. If firstOrNull
                // finds no match, the null dereference throws and is caught below, leaving 0.0.
                defaultSpeed = Linq.stream(policyJson.getCity()).where(city -> _lambda$getBaseSpeedFromPolicy$36((City) city)).firstOrNull().getBaseSpeed();
            }

            // The country entry is consulted only when no city speed was found, or when the city
            // entry's speed was 0.0.
            if (sourceCountry != null && sourceCountry.getCountry() != null && policyJson != null && defaultSpeed == 0.0d) {
                defaultSpeed = Linq.stream(policyJson.getCountry()).where(country -> _lambda$getBaseSpeedFromPolicy$37((Country) country)).firstOrNull().getBaseSpeed();
            }
        } catch (Exception exception) {
            // Any failure, including a missing match, is logged, and the method returns whatever
            // value was set before it.
            exception.printStackTrace();
        }
        return defaultSpeed;
    }


}
