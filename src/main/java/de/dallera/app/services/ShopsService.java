/*
 * Wraps the shop finder REST endpoints and keeps the map and filter settings they depend on in a
 * private SharedPreferences file named after this class. The constructor loads zoom, map center
 * and map reference from that file, and each public setter writes changes back with apply(). Shop
 * searches build a query string from the stored filters and send it through ServerFailureRequest.
 * On success, each shop is stamped with its distance from the map reference as read when the
 * response arrives. Address lookups parse a JSON reply with a status and address components into
 * AddressItem lists, and shop images are loaded with one lazily built Picasso instance.
 */
package de.dallera.app.services;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;

import de.dallera.app.Config;
import de.dallera.app.models.AddressItem;
import de.dallera.app.models.ShopsItem;
import de.dallera.app.models.gson.account.HermesValidationError;
import de.dallera.app.tasks.Task;
import de.dallera.app.tasks.nextgeneration.HermesRestServiceTask;
import de.dallera.app.tasks.nextgeneration.RestError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.functions.Function1;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Service to access shop finder api
 */
public final class ShopsService {
    /**
     * Fixes time filter to 24 hours format
     */
    private final static SimpleDateFormat TIME_FILTER_FORMAT = new SimpleDateFormat("HHmm", Locale.GERMANY);

    /**
     * Used to open the preferences file and handed to every REST task created below.
     */
    final Context context;
    /**
     * Shared HTTP client given to every REST task and to ServerFailureRequest; image loading does
     * not use it.
     */
    final OkHttpClient okHttpClient;
    /**
     * Holds the map state and the four search filters, so their values outlive this object.
     */
    private final SharedPreferences preferences;
    /**
     * Last persisted map camera position; the constructor restores it but does not write it back.
     */
    private LatLng mapCenter;
    /**
     * Point from which shop distances are measured in both shop requests.
     */
    private LatLng mapReference;
    private float mapZoom;
    /**
     * Stays null until the first getShopImage call.
     */
    private Picasso picasso;

    public ShopsService(Context context, OkHttpClient okHttpClient) {
        this.context = context;
        this.okHttpClient = okHttpClient;

        // The file name is the class's fully qualified name, so every instance of this service
        // reads and writes the same settings.
        preferences = context.getSharedPreferences(ShopsService.class.getName(), Context.MODE_PRIVATE);


        // Zoom may have been stored as an int, in which case getFloat throws ClassCastException
        // and the value is read again as an int; the default is 15 either way.
        try {
            mapZoom = preferences.getFloat(MAP_ZOOM_KEY, 15f);
        } catch (ClassCastException e) {
            mapZoom = preferences.getInt(MAP_ZOOM_KEY, 15);
        }
        // Coordinates are restored from integer micro-degrees, so a stored 52500000 becomes 52.5.
        // The center is assigned directly, so its defaults are not written back.
        mapCenter = new LatLng(fromE6(preferences.getInt(MAP_CENTER_LATITUDE_KEY, 53674161)), fromE6(preferences.getInt(MAP_CENTER_LONGITUDE_KEY, 9995085)));
        // Going through the setter writes the reference back: the field is still null here, so the
        // equality check fails and the stored or default value is persisted on each construction.
        setMapReference(new LatLng(fromE6(preferences.getInt(MAP_REFERENCE_LATITUDE_KEY, 53674161)), fromE6(preferences.getInt(MAP_REFERENCE_LONGITUDE_KEY, 9995085))));
    }

    public LatLng getMapCenter() {
        return mapCenter;
    }

    /**
     * Writes only when the value changes, so repeated identical camera updates cause no preference
     * edits. A null argument differs from any stored center, is assigned, and then throws
     * NullPointerException when its latitude is read.
     */
    public void setMapCenter(LatLng mapCenter) {
        if (!Objects.equals(this.mapCenter, mapCenter)) {
            this.mapCenter = mapCenter;

            preferences.edit().putInt(MAP_CENTER_LATITUDE_KEY, toE6(mapCenter.latitude)).putInt(MAP_CENTER_LONGITUDE_KEY, toE6(mapCenter.longitude)).apply();
        }
    }

    public LatLng getMapReference() {
        return mapReference;
    }

    /**
     * Same change check as setMapCenter; Objects.requireNonNull makes a null argument throw after
     * the field has already been assigned.
     */
    public void setMapReference(LatLng mapReference) {
        if (!Objects.equals(this.mapReference, mapReference)) {
            this.mapReference = mapReference;

            preferences.edit().putInt(MAP_REFERENCE_LATITUDE_KEY, toE6(Objects.requireNonNull(this.mapReference).latitude)).putInt(MAP_REFERENCE_LONGITUDE_KEY, toE6(this.mapReference.longitude)).apply();
        }
    }

    public float getMapZoom() {
        return mapZoom;
    }

    /**
     * Floats are compared exactly, so even a tiny zoom difference is persisted.
     */
    public void setMapZoom(float mapZoom) {
        if (this.mapZoom != mapZoom) {
            this.mapZoom = mapZoom;

            preferences.edit().putFloat(MAP_ZOOM_KEY, mapZoom).apply();
        }
    }

    /**
     * Defaults to false; a false value makes shop searches send ignoreInHoliday=true.
     */
    public boolean isOnHoliday() {
        return preferences.getBoolean(ON_HOLIDAY_KEY, false);
    }

    public void setOnHoliday(boolean onHoliday) {
        preferences.edit().putBoolean(ON_HOLIDAY_KEY, onHoliday).apply();
    }

    public boolean isAcceptsSuitcases() {
        return preferences.getBoolean(ACCEPTS_SUITCASES_KEY, false);
    }

    public void setAcceptsSuitcases(boolean acceptsSuitcases) {
        preferences.edit().putBoolean(ACCEPTS_SUITCASES_KEY, acceptsSuitcases).apply();
    }

    public boolean isHasBoxes() {
        return preferences.getBoolean(HAS_BOXES_KEY, false);
    }

    public void setHasBoxes(boolean hasBoxes) {
        preferences.edit().putBoolean(HAS_BOXES_KEY, hasBoxes).apply();
    }

    /**
     * Index into the offset table in getTimeFilterValue, default 0; zero means no openAt filter is
     * sent.
     */
    public int getOpenHours() {
        return preferences.getInt(OPEN_HOURS_KEY, 0);
    }

    public void setOpenHours(int openHours) {
        preferences.edit().putInt(OPEN_HOURS_KEY, openHours).apply();
    }

    /**
     * Fetch all shops in the given area
     *
     * @param activity activity to bind this task on
     * @param center   center to fetch shops box for
     * @param callback callback to invoke for result or error
     * @return pending task
     */
    public Task getShopsInBackground(final Activity activity, LatLng center, final ResultOrErrorCallback<List<ShopsItem>, RestError<HermesValidationError>> callback) {
        // Adapter that forwards the callback to the wrapped request function and returns its Task
        // unchanged, adding no behaviour of its own.
        final class ShopsRequestFunction implements Function1<ResultOrErrorCallback<List<ShopsItem>, RestError<HermesValidationError>>, Task> {
            private final Function1<ResultOrErrorCallback<List<ShopsItem>, RestError<HermesValidationError>>, Task> shopRequest;

            protected ShopsRequestFunction(Function1<ResultOrErrorCallback<List<ShopsItem>, RestError<HermesValidationError>>, Task> shopRequest) {
                this.shopRequest = shopRequest;
            }

            @Override
            public Task invoke(ResultOrErrorCallback<List<ShopsItem>, RestError<HermesValidationError>> failureCallback) {
                return shopRequest.invoke(failureCallback);
            }
        }
        // Performs one GET to the parcelshops endpoint with the prebuilt query string;
        // ServerFailureRequest calls invoke with the callback that should receive the outcome.
        final class ShopsRequest implements Function1<ResultOrErrorCallback<List<ShopsItem>, RestError<HermesValidationError>>, Task> {
            private final String url;

            ShopsRequest(String url) {
                this.url = url;
            }

            @Override
            public Task invoke(final ResultOrErrorCallback<List<ShopsItem>, RestError<HermesValidationError>> failureCallback) {
                HermesRestServiceTask<ShopsItem[]> restServiceStatusCallTask = new HermesRestServiceTask<ShopsItem[]>(activity, context, okHttpClient, ShopsItem[].class) {
                    @Override
                    protected void onError(RestError<HermesValidationError> error) {
                        failureCallback.onError(error);
                    }

                    @Override
                    protected void onSuccess(ShopsItem[] result) {
                        // Distances are measured from the map reference as it is when the response
                        // arrives, not when the request was sent; Location.distanceTo yields
                        // metres.
                        if (result != null) {
                            Location position = new Location("");
                            position.setLatitude(Objects.requireNonNull(getMapReference()).latitude);
                            position.setLongitude(getMapReference().longitude);
                            for (ShopsItem shop : result) {
                                Location location = new Location("");
                                location.setLatitude(shop.getLatitude());
                                location.setLongitude(shop.getLongitude());
                                shop.setDistance(position.distanceTo(location));
                            }
                        }
                        // A null body is passed on as a null list; otherwise the list is a
                        // fixed-size view over the parsed array.
                        failureCallback.onResult(result != null ? Arrays.asList(result) : null);
                    }
                };
                restServiceStatusCallTask.setSuccessResultCodes(200);
                restServiceStatusCallTask.setErrorResultCodes(400, 403, 404, 500);
                // The query string starts with '?', so it is appended directly after the resource
                // name.
                restServiceStatusCallTask.setRequest(new Request.Builder().get().url(Config.INSTANCE.getApiBaseUrlV2() + "parcelshops" + url).build());
                return Task.Companion.wrap(restServiceStatusCallTask.execute());
            }
        }
        // Coordinates are concatenated with Double.toString and are not URL-encoded. Example:
        // center 52.5/13.4 with holiday off, suitcases on, boxes off and openHours 0 gives
        // ?lat=52.5&lon=13.4&ignoreInHoliday=true&hasBaggage=true.
        String url = "?lat=" + center.latitude + "&lon=" + center.longitude;
        url = url + "&ignoreInHoliday=" + !isOnHoliday();
        if (isAcceptsSuitcases()) {
            url = url + "&hasBaggage=true";
        }
        if (isHasBoxes()) {
            url = url + "&hasPackaging=true";
        }
        // The openAt value is the current local time plus the offset chosen by openHours,
        // formatted as HHmm.
        if (getOpenHours() > 0) {
            url = url + "&openAt=" + getTimeFilterValue();
        }
        // The filters were read while building the URL, so preference changes made after this call
        // do not alter this request.
        return ServerFailureRequest.Companion.create(context, okHttpClient, new ShopsRequestFunction(new ShopsRequest(url))).executeCall(callback);
    }

    /**
     * Fetch shop details
     *
     * @param activity activity to bind this task on
     * @param shopId   shop id to fetch
     * @param callback callback to invoke for result or error
     * @return pending task
     */
    public Task getShopInBackground(final Activity activity, final String shopId, final ResultOrErrorCallback<ShopsItem, RestError<HermesValidationError>> callback) {
        // Same pass-through adapter as in getShopsInBackground, typed for a single shop.
        final class ShopsRequestFunction implements Function1<ResultOrErrorCallback<ShopsItem, RestError<HermesValidationError>>, Task> {
            private final Function1<ResultOrErrorCallback<ShopsItem, RestError<HermesValidationError>>, Task> shopRequest;

            protected ShopsRequestFunction(Function1<ResultOrErrorCallback<ShopsItem, RestError<HermesValidationError>>, Task> shopRequest) {
                this.shopRequest = shopRequest;
            }

            @Override
            public Task invoke(ResultOrErrorCallback<ShopsItem, RestError<HermesValidationError>> failureCallback) {
                return shopRequest.invoke(failureCallback);
            }
        }
        // Fetches one shop by id; ServerFailureRequest supplies the callback when it calls invoke.
        final class ShopRequest implements Function1<ResultOrErrorCallback<ShopsItem, RestError<HermesValidationError>>, Task> {
            ShopRequest() {
            }

            @Override
            public Task invoke(final ResultOrErrorCallback<ShopsItem, RestError<HermesValidationError>> failureCallback) {
                HermesRestServiceTask<ShopsItem> restServiceStatusCallTask = new HermesRestServiceTask<ShopsItem>(activity, context, okHttpClient, ShopsItem.class) {
                    @Override
                    protected void onError(RestError<HermesValidationError> error) {
                        failureCallback.onError(error);
                    }

                    @Override
                    protected void onSuccess(ShopsItem result) {
                        // The distance from the map reference is filled in before the callback
                        // fires; a null result is passed on unchanged.
                        if (result != null) {
                            Location position = new Location("");
                            position.setLatitude(Objects.requireNonNull(getMapReference()).latitude);
                            position.setLongitude(Objects.requireNonNull(getMapReference()).longitude);

                            Location location = new Location("");
                            location.setLatitude(result.getLatitude());
                            location.setLongitude(result.getLongitude());
                            result.setDistance(position.distanceTo(location));
                        }
                        failureCallback.onResult(result);
                    }
                };
                restServiceStatusCallTask.setSuccessResultCodes(200);
                restServiceStatusCallTask.setErrorResultCodes(400, 403, 404, 500);
                // The shop id is appended as a path segment without URL encoding.
                restServiceStatusCallTask.setRequest(new Request.Builder().get().url(Config.INSTANCE.getApiBaseUrlV2() + "parcelshops/" + shopId).build());
                return Task.Companion.wrap(restServiceStatusCallTask.execute());
            }
        }
        return ServerFailureRequest.Companion.create(context, okHttpClient, new ShopsRequestFunction(new ShopRequest())).executeCall(callback);
    }

    /**
     * Fetch address item results for given address
     *
     * @param activity activity to bind this task on
     */
    public Task getAddressItemsInBackground(final Activity activity, String address, final ResultOrErrorCallback<List<AddressItem>, RestError<HermesValidationError>> callback) {
        // Unlike the shop requests, this task is executed directly and is not routed through
        // ServerFailureRequest.
        String url;
        try {
            // URLEncoder uses form encoding, so spaces become '+', for example 'Main St 5' becomes
            // 'Main+St+5'. Java always supports UTF-8, so the catch branch is not reached in
            // practice.
            String encodedAddress = URLEncoder.encode(address, "utf-8");
            // The country parameter is fixed to de regardless of the input.
            url = Config.INSTANCE.getApiBaseUrlV2() + "parcelshops/findXYLocationByAddressString?adressSearchString=" + encodedAddress + "&country=de";
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        HermesRestServiceTask<AddressResults> restServiceStatusCallTask = new HermesRestServiceTask<AddressResults>(activity, context, okHttpClient, AddressResults.class) {
            @Override
            protected void onError(RestError<HermesValidationError> error) {
                callback.onError(error);
            }

            @Override
            protected void onSuccess(final AddressResults result) {
                // OVER_QUERY_LIMIT becomes an error callback; every other status, and a null body,
                // goes through convert.
                if (result != null && Objects.equals(result.status, "OVER_QUERY_LIMIT")) {
                    sendQueryLimitError();
                } else {
                    callback.onResult(convert(result));
                }
            }

            // Outcomes: a null body gives null, ZERO_RESULTS gives an empty list, any other non-OK
            // status gives null, and OK without a results array gives an empty list.
            private List<AddressItem> convert(AddressResults addressResults) {
                List<AddressItem> items = null;
                if (addressResults == null) {
                    return null;
                }
                if (!Objects.equals("OK", addressResults.status)) {
                    if (Objects.equals("ZERO_RESULTS", addressResults.status)) {
                        items = Collections.emptyList();
                    }
                    return items;
                }
                if (addressResults.getResults$Hermes_v7_0_2__275_productionRelease() == null) {
                    return Collections.emptyList();
                }
                items = new ArrayList<>();
                for (AddressResult result : Objects.requireNonNull(addressResults.getResults$Hermes_v7_0_2__275_productionRelease())) {
                    // A result is kept only if a component of type country has short name DE or
                    // AT; a result with several such components is added once per match.
                    if (result != null && result.getAddressComponents$Hermes_v7_0_2__275_productionRelease() != null) {
                        for (AddressComponent addressComponent : Objects.requireNonNull(result.getAddressComponents$Hermes_v7_0_2__275_productionRelease())) {
                            if (addressComponent != null && addressComponent.hasType$Hermes_v7_0_2__275_productionRelease("country") && (Objects.equals("DE", addressComponent.getShortName$Hermes_v7_0_2__275_productionRelease()) || Objects.equals("AT", addressComponent.getShortName$Hermes_v7_0_2__275_productionRelease()))) {
                                final AddressItem item = new AddressItem();
                                // String.valueOf turns a missing formatted address into the text
                                // "null" rather than a null field.
                                item.setAddress(String.valueOf(result.formattedAddress));
                                // A missing geometry or location throws NullPointerException
                                // instead of skipping the result.
                                item.setLatitude(Objects.requireNonNull(Objects.requireNonNull(result.geometry).getLocation$Hermes_v7_0_2__275_productionRelease()).getLat$Hermes_v7_0_2__275_productionRelease());
                                item.setLongitude(Objects.requireNonNull(Objects.requireNonNull(result.geometry).getLocation$Hermes_v7_0_2__275_productionRelease()).getLng$Hermes_v7_0_2__275_productionRelease());
                                items.add(item);
                            }
                        }
                    }
                }
                return items;
            }

            private void sendQueryLimitError() {
                // A negative code cannot collide with any HTTP status, and the same value is used
                // for the single validation error and for the RestError.
                final int statusCode = -100;
                List<HermesValidationError> validationErrors = new ArrayList<>();
                validationErrors.add(new HermesValidationError(statusCode, "Entschuldigung, der Server kann keine weiteren Anfragen entgegennehmen, versuche es in einigen Sekunden erneut."));
                callback.onError(new RestError<>(statusCode, validationErrors));
            }
        };
        restServiceStatusCallTask.setSuccessResultCodes(200);
        restServiceStatusCallTask.setErrorResultCodes(400, 404, 403, 500);
        restServiceStatusCallTask.setRequest(new Request.Builder().get().url(url).build());
        return Task.Companion.wrap(restServiceStatusCallTask.execute());
    }

    /**
     * Fetch the image of a shop
     *
     * @param activity activity to bind this task on
     * @param image    ImageView view to put the image
     * @param ID       shop id to fetch
     * @param callback callback to invoke for result or error
     * @return pending task
     */
    public Task getShopImage(final Activity activity, final ImageView image, final int ID, final Callback<Boolean> callback) {
        // The API key and shop number travel in the query string; the id is an int, so it needs no
        // encoding.
        String url = Config.INSTANCE.getShopFinderBaseUrl() + "parcelshopImage/?apiKey=" + Config.INSTANCE.getShopFinderApiKey() + "&country=de&parcelShopNo=" + ID;

        // One Picasso instance is built on the first call and shared by later calls, and the
        // returned Task cancels only the request bound to this ImageView.
        if (picasso == null) {
            // The first caller's activity becomes the Picasso context.
            picasso = new Picasso.Builder(activity).build();
        }
        // Maps Picasso's success and failure onto a single boolean for the caller.
        final com.squareup.picasso.Callback imageCallback = new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                callback.accept(true);
            }

            @Override
            public void onError(Exception e) {
                callback.accept(false);
            }
        };
        picasso.load(Uri.parse(url)).into(image, imageCallback);
        return new Task() {
            @Override
            public void cancel() {
                // Cancels whatever request is currently bound to this ImageView, which may be a
                // newer load than this one.
                picasso.cancelRequest(image);
            }
        };
    }

    // Coordinates are stored in the preferences as integer micro-degrees
    private double fromE6(int value) {
        return value / 1e6;
    }

    /**
     * The cast truncates toward zero, so 13.4050009 becomes 13405000. Overflowing int would need
     * values beyond about 2147 degrees, which LatLng coordinates do not reach.
     */
    private int toE6(double value) {
        return (int) (value * 1e6);
    }


    /**
     * These variants read and write the fields without the change check and without touching the
     * preferences.
     */
    public LatLng getMapCenter$Hermes_v7_0_2__275_productionRelease() {
        return mapCenter;
    }

    public void setMapCenter$Hermes_v7_0_2__275_productionRelease(LatLng mapCenter) {
        this.mapCenter = mapCenter;
    }

    public LatLng getMapReference$Hermes_v7_0_2__275_productionRelease() {
        return mapReference;
    }

    public float getMapZoom$Hermes_v7_0_2__275_productionRelease() {
        return mapZoom;
    }

    public void setMapZoom$Hermes_v7_0_2__275_productionRelease(float mapZoom) {
        this.mapZoom = mapZoom;
    }

    private String getTimeFilterValue() {
        // minutes ahead of now for each open hours filter option
        final int[] openAtQuery = new int[]{0, 30, 60, 120, 240};
        // openHours selects one of five offsets and must lie between 0 and 4. For example, value 3
        // at 14:45 gives 120 minutes, a time of 16:45 and the filter value 1645.
        final int openCompareSector = openAtQuery[getOpenHours()];
        Date requestTime = new Date();
        Calendar calendar = Calendar.getInstance();

        // The offset is in minutes, so it is scaled to milliseconds; crossing midnight wraps the
        // HHmm text, so 23:30 plus 60 minutes gives 0030.
        requestTime.setTime(calendar.getTimeInMillis() + (openCompareSector * 60 * 1000));
        return TIME_FILTER_FORMAT.format(requestTime);
    }

    /**
     * These are preference keys: after renaming one, values saved under the old name would be
     * ignored and defaults used.
     */
    private static final String MAP_CENTER_LATITUDE_KEY = "mapCenterLat";
    private static final String MAP_CENTER_LONGITUDE_KEY = "mapCenterLng";
    private static final String MAP_REFERENCE_LATITUDE_KEY = "mapBaseLat";
    private static final String MAP_REFERENCE_LONGITUDE_KEY = "mapBaseLng";
    private static final String MAP_ZOOM_KEY = "mapZoom";
    private static final String MAP_TYPE_KEY = "mapType";
    private static final String ON_HOLIDAY_KEY = "onHoliday";
    private static final String ACCEPTS_SUITCASES_KEY = "acceptsSuitcases";
    private static final String HAS_BOXES_KEY = "hasBoxes";
    private static final String OPEN_HOURS_KEY = "openHours";

    /**
     * Gson target for the address lookup reply: a status string and an array of results.
     */
    static final class AddressResults {
        private AddressResult[] results;
        private String status;

        public AddressResult[] getResults$Hermes_v7_0_2__275_productionRelease() {
            return results;
        }

        public String getStatus$Hermes_v7_0_2__275_productionRelease() {
            return status;
        }

        public void setResults$Hermes_v7_0_2__275_productionRelease(AddressResult[] results) {
            this.results = results;
        }

        public void setStatus$Hermes_v7_0_2__275_productionRelease(String status) {
            this.status = status;
        }
    }

    /**
     * One address match; the annotations map the JSON keys formatted_address and
     * address_components onto these fields.
     */
    static final class AddressResult {
        @SerializedName("formatted_address")
        private String formattedAddress;
        private AddressGeometry geometry;
        @SerializedName("address_components")
        private AddressComponent[] addressComponents;

        public AddressComponent[] getAddressComponents$Hermes_v7_0_2__275_productionRelease() {
            return addressComponents;
        }

        public String getFormattedAddress$Hermes_v7_0_2__275_productionRelease() {
            return formattedAddress;
        }

        public AddressGeometry getGeometry$Hermes_v7_0_2__275_productionRelease() {
            return geometry;
        }

        public void setAddressComponents$Hermes_v7_0_2__275_productionRelease(AddressComponent[] addressComponents) {
            this.addressComponents = addressComponents;
        }

        public void setFormattedAddress$Hermes_v7_0_2__275_productionRelease(String formattedAddress) {
            this.formattedAddress = formattedAddress;
        }

        public void setGeometry$Hermes_v7_0_2__275_productionRelease(AddressGeometry geometry) {
            this.geometry = geometry;
        }
    }

    static final class AddressComponent {
        @SerializedName("short_name")
        private String shortName;
        private String[] types;

        public String getShortName$Hermes_v7_0_2__275_productionRelease() {
            return shortName;
        }

        public String[] getTypes$Hermes_v7_0_2__275_productionRelease() {
            return types;
        }

        /**
         * Scans the types linearly; a component without a types array throws NullPointerException
         * instead of returning false.
         */
        public boolean hasType$Hermes_v7_0_2__275_productionRelease(String type) {
            for (String s : Objects.requireNonNull(types)) {
                if (Objects.equals(s, type)) return true;
            }
            return false;
        }

        public void setShortName$Hermes_v7_0_2__275_productionRelease(String shortName) {
            this.shortName = shortName;
        }

        public void setTypes$Hermes_v7_0_2__275_productionRelease(String[] types) {
            this.types = types;
        }
    }

    /**
     * Holds the location point nested under geometry in each result.
     */
    static final class AddressGeometry {
        private AddressGeoPoint location;

        public AddressGeoPoint getLocation$Hermes_v7_0_2__275_productionRelease() {
            return location;
        }

        public void setLocation$Hermes_v7_0_2__275_productionRelease(AddressGeoPoint location) {
            this.location = location;
        }
    }

    /**
     * Latitude and longitude that convert copies into each AddressItem.
     */
    static final class AddressGeoPoint {
        private double lat;
        private double lng;

        public double getLat$Hermes_v7_0_2__275_productionRelease() {
            return lat;
        }

        public double getLng$Hermes_v7_0_2__275_productionRelease() {
            return lng;
        }

        public void setLat$Hermes_v7_0_2__275_productionRelease(double lat) {
            this.lat = lat;
        }

        public void setLng$Hermes_v7_0_2__275_productionRelease(double lng) {
            this.lng = lng;
        }
    }
}
