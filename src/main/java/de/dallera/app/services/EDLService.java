/*
 * Calls the v2 API endpoints for EDL bookings: booking a service, reading a shipment's bookable
 * details and booking status, and looking up a direction key for a postal code. Each method builds
 * a HermesRestServiceTask for a typed response class and sets 200 as its success code plus a list
 * of error codes. It then attaches a GET or POST request built from apiBaseUrlV2, executes the
 * task and returns it wrapped as a Task. Results reach callers only through the
 * ResultOrErrorCallback. bookService chains the other calls: after a successful booking it loads
 * the status, then the details, and stores each in TrackingItemsStorageService before reporting.
 */
package de.dallera.app.services;

import android.app.Activity;
import android.content.Context;

import de.dallera.app.models.gson.GsonRequestBody;
import de.dallera.app.models.gson.account.HermesValidationError;
import de.dallera.app.models.gson.edl.BookableDetailRest;
import de.dallera.app.models.gson.edl.BookableDetails;
import de.dallera.app.models.gson.edl.BookableServiceFactory;
import de.dallera.app.models.gson.edl.BookableStatus;
import de.dallera.app.models.gson.edl.BookingState;
import de.dallera.app.models.gson.edl.DeliveryStatus;
import de.dallera.app.services.Login.LoginService;
import de.dallera.app.tasks.Task;
import de.dallera.app.tasks.nextgeneration.HermesRestServiceTask;
import de.dallera.app.tasks.nextgeneration.RestError;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class EDLService {
    private final static String INVALID_ACCESS_TOKEN = "42";
    private final static String INVALID_USER_ID = "0";

    public static final Companion Companion = new Companion();

    private final Context context;
    private final OkHttpClient okHttpClient;
    /**
     * Shared by every request task. Paths such as "shipments/" are appended directly, so this base
     * URL has to end with its own separator.
     */
    private final String apiBaseUrlV2;
    private final LoginService loginService;

    public EDLService(Context context, OkHttpClient okHttpClient, String apiBaseUrlV2, LoginService loginService) {
        this.context = context;
        this.okHttpClient = okHttpClient;
        this.apiBaseUrlV2 = apiBaseUrlV2;
        this.loginService = loginService;
    }

    /**
     * Posts the booking. Only when the state is SUCCESS does it fetch status and details, store
     * both, and report true. Any other state, or a null status, is reported through onError with
     * the server's status description as the error message.
     */
    public final Task bookService(final Activity activity, final BookableServiceFactory bookedService, final BookableDetails edlDetails, final ResultOrErrorCallback<Boolean, RestError<HermesValidationError>> callback) {
        // The response handling is defined first, but it only comes into play after setRequest and
        // execute at the end of the method.
        var restServiceStatusCallTask = new HermesRestServiceTask<DeliveryStatus>(activity, this.context, this.okHttpClient, DeliveryStatus.class) {
            @Override
            protected void onError(RestError<HermesValidationError> error) {
                callback.onError(error);
            }

            @Override
            protected void onSuccess(DeliveryStatus status) {
                // A null status falls into the else branch, so a missing body counts as a failed
                // booking.
                if ((status != null ? status.getState() : null) == BookingState.SUCCESS) {
                    String shipmentID = edlDetails.getShipmentID();
                    // This throw happens inside the response handler, after the booking POST has
                    // already been sent, and the caller's callback is then never called.
                    if (shipmentID == null) {
                        throw new NullPointerException();
                    }
                    // Steps run in a fixed order: status is fetched and stored, then details are
                    // fetched and stored, and only then does onResult fire. An error at either
                    // step goes to the caller's onError and skips the remaining steps.
                    EDLService.this.getBookableStatus(activity, shipmentID, new ResultOrErrorCallback<BookableStatus, RestError<HermesValidationError>>() {
                        @Override
                        public void onError(RestError<HermesValidationError> error) {
                            callback.onError(error);
                        }

                        @Override
                        public void onResult(BookableStatus result) {
                            DI.INSTANCE.get(TrackingItemsStorageService.class).storeToBookingInfo(edlDetails.getShipmentID(), result);
                            EDLService.this.getBookableDetails(activity, edlDetails.getShipmentID(), edlDetails.getPostalCode(), new ResultOrErrorCallback<BookableDetails, RestError<HermesValidationError>>() {
                                @Override
                                public void onError(RestError<HermesValidationError> error) {
                                    callback.onError(error);
                                }

                                @Override
                                public void onResult(BookableDetails result) {
                                    DI.INSTANCE.get(TrackingItemsStorageService.class).storeToBookingInfo(edlDetails.getShipmentID(), result);
                                    // The state was already checked to be SUCCESS on this path, so
                                    // this reports true.
                                    callback.onResult(status.getState() == BookingState.SUCCESS);
                                }
                            });
                        }
                    });
                } else {
                    String description = status != null ? status.getStatusDescription() : null;
                    // A refused booking is reported with code 200 and one validation error with
                    // code 0 that carries the server's description. That description is null when
                    // the status itself was null.
                    callback.onError(new RestError<>(200, java.util.Collections.singletonList(new HermesValidationError(0, description))));
                }
            }
        };
        restServiceStatusCallTask.setSuccessResultCodes(200);
        // These error codes differ between methods: this request and the details request list 403,
        // while the status and direction key lookups do not.
        restServiceStatusCallTask.setErrorResultCodes(400, 404, 403, 500);
        var bookable = bookedService.getBookedService();
        // if service has never been created prior, use fallback method.
        if (bookable == null) {
            // The fallback passes "invalid" as its argument and the booked service is then read
            // again. If it is still null, the next check throws before any request exists.
            bookedService.createDayService("invalid");
            bookable = bookedService.getBookedService();
        }
        if (bookable == null) {
            throw new NullPointerException();
        }
        var bookableBody = new GsonRequestBody(bookable);
        var builder = new Request.Builder();
        builder.post(bookableBody).
                url(this.apiBaseUrlV2 + "shipments/" + edlDetails.getShipmentID() + "/bookEdlService");
        String postalCode = edlDetails.getPostalCode();
        // A null postal code throws here, before execute, so no request is sent and no callback
        // runs.
        if (postalCode == null) {
            throw new NullPointerException();
        }
        builder.addHeader("postalCode", postalCode);
        restServiceStatusCallTask.setRequest(builder.build());
        // The task is started here, and the caller receives it wrapped as a Task for the running
        // request.
        return Task.Companion.wrap(restServiceStatusCallTask.execute());
    }

    public final Task getBookableDetails(final Activity activity, final String trackingID, final String postalCode, final ResultOrErrorCallback<BookableDetails, RestError<HermesValidationError>> callback) {
        var restServiceStatusCallTask = new HermesRestServiceTask<BookableDetailRest>(activity, this.context, this.okHttpClient, BookableDetailRest.class) {
            @Override
            protected void onError(RestError<HermesValidationError> error) {
                callback.onError(error);
            }

            @Override
            protected void onSuccess(BookableDetailRest result) {
                // Stores the postal code under the tracking ID on every successful response, even
                // if the body is null. Within bookService, storeToBookingInfo therefore runs three
                // times for one booking: status, postal code, then details.
                DI.INSTANCE.get(TrackingItemsStorageService.class).storeToBookingInfo(trackingID, postalCode);
                // A missing body reaches the caller as onResult(null), not as onError.
                callback.onResult(result != null ? result.parseToBookableDetails() : null);
            }
        };
        restServiceStatusCallTask.setSuccessResultCodes(200);
        restServiceStatusCallTask.setErrorResultCodes(400, 403, 404, 500);
        var builder = new Request.Builder();
        builder.get().
                url(this.apiBaseUrlV2 + "shipments/" + trackingID + "/edlDetails");
        // The URL is already set, but this check still runs before execute, so a null postal code
        // sends nothing.
        if (postalCode == null) {
            throw new NullPointerException();
        }
        builder.addHeader("postalCode", postalCode);
        restServiceStatusCallTask.setRequest(builder.build());
        return Task.Companion.wrap(restServiceStatusCallTask.execute());
    }

    public final Task getBookableStatus(final Activity activity, final String trackingID, final ResultOrErrorCallback<BookableStatus, RestError<HermesValidationError>> callback) {
        var restServiceStatusCallTask = new HermesRestServiceTask<BookableStatus.Rest>(activity, this.context, this.okHttpClient, BookableStatus.Rest.class) {
            @Override
            protected void onError(RestError<HermesValidationError> error) {
                callback.onError(error);
            }

            @Override
            protected void onSuccess(BookableStatus.Rest result) {
                // As with the details request, a missing body is passed on as a null result rather
                // than as an error.
                callback.onResult(result != null ? result.toBookableStatus() : null);
            }
        };
        restServiceStatusCallTask.setSuccessResultCodes(200);
        restServiceStatusCallTask.setErrorResultCodes(400, 404, 500);
        Request.Builder builder = new Request.Builder();
        builder.get().
                url(this.apiBaseUrlV2 + "shipments/" + trackingID + "/edlStatus");
        restServiceStatusCallTask.setRequest(builder.build());
        return Task.Companion.wrap(restServiceStatusCallTask.execute());
    }

    public final Task loadDirectionKey(final Activity activity, String postalCode, final ResultOrErrorCallback<Integer, RestError<HermesValidationError>> callback) {
        var restServiceStatusCallTask = new HermesRestServiceTask<DirectionKey>(activity, this.context, this.okHttpClient, DirectionKey.class) {
            @Override
            protected void onError(RestError<HermesValidationError> error) {
                callback.onError(error);
            }

            @Override
            protected void onSuccess(DirectionKey result) {
                // A missing body is reported as key -1 through onResult, while a body without a
                // key value yields 0, the int field's default.
                if (result != null) {
                    callback.onResult(result.getKey());
                } else {
                    callback.onResult(-1);
                }
            }
        };
        restServiceStatusCallTask.setSuccessResultCodes(200);
        restServiceStatusCallTask.setErrorResultCodes(400, 404, 500);
        Request.Builder builder = new Request.Builder();
        builder.get().
                url(this.apiBaseUrlV2 + "directionkeys/" + postalCode);
        restServiceStatusCallTask.setRequest(builder.build());
        return Task.Companion.wrap(restServiceStatusCallTask.execute());
    }

    /**
     * Response type for the direction key lookup: an object holding a single int key.
     */
    final class DirectionKey {
        private int key;

        public DirectionKey() {}

        public final int getKey() {
            return this.key;
        }

        public final void setKey(int key) {
            this.key = key;
        }
    }

    /**
     * Has no members; the Companion field of the outer class is its only instance.
     */
    public static final class Companion {

        private Companion() {
        }
    }
}
