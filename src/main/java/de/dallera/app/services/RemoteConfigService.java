/*
 * Holds the app's RemoteConfiguration, keeps a copy of it in SharedPreferences, refreshes it over
 * HTTP, and exposes Firebase Remote Config values through its companion. Construction reads the
 * last saved configuration, or a built-in default, synchronously. It then starts a background GET
 * against Config's remote config URL at once. A result with a body replaces the field, has its
 * notification types copied out and is saved back to preferences. An error feeds the current
 * configuration through that same success path instead. The feature queries read whatever
 * configuration is current at call time.
 */
package de.dallera.app.services;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.ktx.Firebase;
import com.google.firebase.remoteconfig.ktx.RemoteConfigKt;

import de.dallera.app.Config;
import de.dallera.app.models.gson.GsonUtil;
import de.dallera.app.models.gson.account.HermesValidationError;
import de.dallera.app.models.notifications.NotificationType;
import de.dallera.app.models.remote.Feature;
import de.dallera.app.models.remote.FeatureType;
import de.dallera.app.models.remote.Rating;
import de.dallera.app.models.remote.Ratings;
import de.dallera.app.models.remote.RemoteConfiguration;
import de.dallera.app.models.remote.ScheduledUpdates;
import de.dallera.app.models.remote.Survey;
import de.dallera.app.tasks.Task;
import de.dallera.app.tasks.nextgeneration.HermesRestServiceTask;
import de.dallera.app.tasks.nextgeneration.RestError;
import de.dallera.app.util.RemoteConfigKey;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class RemoteConfigService {
    /**
     * Preferences key under which the configuration is stored as Gson JSON, read by
     * loadLastAppConfiguration and written by saveNewAppConfiguration.
     */
    private static final String LAST_APP_CONFIGURATION = "last_app_configuration";
    /**
     * Name of the SharedPreferences file; load and save both open it with mode 0.
     */
    private static final String REMOTE_CONFIGURATION_STORE = "remote_configuration_store";
    public static final String TAG = "RemoteAppConfigService";
    public static final Companion Companion = new Companion();

    // Companion members that Kotlin code calls as statics of this class.
    public static double cooldownOf(RemoteConfigKey remoteConfigKey) {
        return Companion.cooldownOf(remoteConfigKey);
    }

    public static String managers() {
        return Companion.managers();
    }

    public static boolean paypalShouldFail() {
        return Companion.paypalShouldFail();
    }

    public static boolean phoneSupportVisible() {
        return Companion.phoneSupportVisible();
    }

    public static String serverCheckUrl() {
        return Companion.serverCheckUrl();
    }

    public static String serviceHotline() {
        return Companion.serviceHotline();
    }

    public static String serviceHotlineInfo() {
        return Companion.serviceHotlineInfo();
    }

    public static boolean shouldIgnoreErrorState() {
        return Companion.shouldIgnoreErrorState();
    }


    /**
     * Package-visible so the anonymous task built in getConfigLoadingTask can reach it; it is also
     * handed to that task and used to open the preferences store.
     */
    final Context context;
    private final OkHttpClient okHttpClient;
    /**
     * As set by this class it is not null, since the constructor and onSuccess substitute an empty
     * list when the configuration has none; setNotificationTypes can still store any value.
     */
    private List<NotificationType> notificationTypes;

    /**
     * Replaced on every load; the constructor sets it before the first background load starts,
     * because the task's error path reads it back.
     */
    RemoteConfiguration remoteConfiguration;

    /**
     * Builds the task that handles the response. Both outcomes end in onSuccess, so this task
     * never calls the callback's onError, and a failed load reports the current configuration
     * through onResult.
     */
    private final HermesRestServiceTask<RemoteConfiguration> getConfigLoadingTask(final Activity activity, final ResultOrErrorCallback<RemoteConfiguration, RestError<HermesValidationError>> callback) {
        return new HermesRestServiceTask<RemoteConfiguration>(activity, context, okHttpClient, RemoteConfiguration.class) {
            @Override
            protected void onSuccess(RemoteConfiguration result) {
                // A null result falls back to the default configuration. Unlike a real result,
                // that default is not saved and notificationTypes is left as it was.
                if (result != null) {
                    Log.d(RemoteConfigService.TAG, "received new configuration");
                    RemoteConfigService.this.remoteConfiguration = result;
                    RemoteConfigService.this.setNotificationTypes(result.getNotificationTypes() != null ? result.getNotificationTypes() : CollectionsKt.emptyList());
                    // Saves the value just stored in the field, so the next construction of this
                    // service starts from it.
                    RemoteConfigService.Companion.saveNewAppConfiguration(RemoteConfigService.this.context, RemoteConfigService.this.getRemoteConfiguration());
                } else {
                    Log.d(RemoteConfigService.TAG, "missing configuration: use default configuration");
                    RemoteConfigService.this.remoteConfiguration = RemoteConfigService.Companion.createDefaultConfiguration();
                }

                ResultOrErrorCallback<RemoteConfiguration, RestError<HermesValidationError>> resultCallback = callback;
                // The load started by the constructor passes a null callback, so this check is
                // what lets that load finish quietly.
                if (resultCallback != null) {
                    resultCallback.onResult(RemoteConfigService.this.getRemoteConfiguration());
                }
            }

            @Override
            protected void onError(RestError<HermesValidationError> error) {
                // Re-running onSuccess with the current configuration saves it again, derives
                // notificationTypes again and reports it to the callback as a result.
                Log.e(RemoteConfigService.TAG, "error occurred: use last known configuration");
                onSuccess(RemoteConfigService.this.getRemoteConfiguration());
            }
        };
    }

    /**
     * Delegates to RemoteConfiguration.isFeatureEnabled; the built-in default lists this feature
     * with false.
     */
    public final boolean canContinueBackgroundUpdates() {
        return this.remoteConfiguration.isFeatureEnabled(FeatureType.SCHEDULED_UPDATES);
    }

    public final boolean canCreateLocalDeliveryNotifications() {
        return this.remoteConfiguration.isFeatureEnabled(FeatureType.DELIVERY_NOTIFICATION);
    }

    /**
     * False when the configuration has no survey; otherwise the survey's active flag decides. The
     * default configuration carries a survey whose active flag is false.
     */
    public final boolean canCreateSurveyInvitations() {
        boolean canCreateSurveyInvitation;
        if (this.remoteConfiguration.getSurvey() == null) {
            canCreateSurveyInvitation = false;
        } else {
            Survey survey = this.remoteConfiguration.getSurvey();
            canCreateSurveyInvitation = survey.getActive();
        }
        return canCreateSurveyInvitation;
    }

    public final List<NotificationType> getNotificationTypes() {
        return this.notificationTypes;
    }

    public final RemoteConfiguration getRemoteConfiguration() {
        return this.remoteConfiguration;
    }

    /**
     * Points the loading task at a plain GET of Config's remote config URL and passes 200 as the
     * success code and 400, 404 and 500 as error codes. It executes the task as an AsyncTask and
     * returns it wrapped in a Task. The constructor passes null for both activity and callback.
     */
    public final Task loadConfigsInBackground(Activity activity, ResultOrErrorCallback<RemoteConfiguration, RestError<HermesValidationError>> callback) {
        HermesRestServiceTask<RemoteConfiguration> configLoadingTask = getConfigLoadingTask(activity, callback);
        configLoadingTask.setSuccessResultCodes(200);
        configLoadingTask.setErrorResultCodes(400, 404, 500);
        Request.Builder builder = new Request.Builder();
        builder.get().url(Config.INSTANCE.getRemoteConfigUrl());
        // The request is set before execute so the task has it when it starts.
        configLoadingTask.setRequest(builder.build());
        Task.Companion companion = Task.Companion;
        AsyncTask<Void, Void, RemoteConfiguration> execute = configLoadingTask.execute(new Void[0]);
        return companion.wrap(execute);
    }

    public final void setNotificationTypes(List<NotificationType> list) {
        this.notificationTypes = list;
    }

    public RemoteConfigService(Context context, OkHttpClient okHttpClient) {
        this.context = context;
        this.okHttpClient = okHttpClient;
        // Read synchronously from preferences before the background load begins, since that load's
        // error path reads this field back.
        this.remoteConfiguration = Companion.loadLastAppConfiguration(context);
        this.notificationTypes = remoteConfiguration.getNotificationTypes() != null ? remoteConfiguration.getNotificationTypes() : CollectionsKt.emptyList();
        // Starts a refresh right away with no activity and no callback; its outcome only updates
        // the fields and the stored copy.
        loadConfigsInBackground(null, null);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Builds the fallback used on first run, when the stored JSON cannot be parsed, and when
         * the server returns a null result. It has an inactive survey, both listed features set to
         * false, an empty rating array, and fixed schedule and cooldown values.
         */
        final RemoteConfiguration createDefaultConfiguration() {
            if (Intrinsics.areEqual("", "development")) {
                return createTestConfiguration();
            }
            Survey survey = new Survey();
            survey.setActive(false);
            Feature[] featureArr = {new Feature(FeatureType.SCHEDULED_UPDATES, false), new Feature(FeatureType.DELIVERY_NOTIFICATION, false)};
            Rating[] ratingArr = new Rating[0];
            Ratings ratings = new Ratings(ratingArr, 24);
            RemoteConfiguration remoteConfiguration = new RemoteConfiguration();
            remoteConfiguration.setFeatures(featureArr);
            remoteConfiguration.setScheduledUpdates(new ScheduledUpdates(new double[]{9.0d, 12.0d, 15.0d, 18.0d, 21.0d}));
            remoteConfiguration.setSurvey(survey);
            remoteConfiguration.setRatings(ratings);
            remoteConfiguration.setEdlCooldown(1.0d);
            remoteConfiguration.setYoutubeLinkParcelLabel("https://www.youtube.com/embed/-Zyq0ksiZ0Y");
            remoteConfiguration.setYoutubeLinkEmbeddedPlaylist("https://www.youtube.com/playlist?list=PLRrGAQNM_E2vc8HQkpsCE3vcch_kY3oXt");
            remoteConfiguration.setKillSwitchCooldown(24.0d);
            return remoteConfiguration;
        }

        /**
         * Alternative configuration that enables only delivery notifications and carries an
         * eight-value schedule array and no video links.
         */
        private final RemoteConfiguration createTestConfiguration() {
            Survey survey = new Survey();
            survey.setActive(false);
            Feature[] featureArr = {new Feature(FeatureType.DELIVERY_NOTIFICATION, true)};
            Rating[] ratingArr = new Rating[0];
            Ratings ratings = new Ratings(ratingArr, 24);
            RemoteConfiguration remoteConfiguration = new RemoteConfiguration();
            remoteConfiguration.setFeatures(featureArr);
            remoteConfiguration.setScheduledUpdates(new ScheduledUpdates(new double[]{7.1d, 9.1d, 11.1d, 13.1d, 15.1d, 17.1d, 19.1d, 21.1d}));
            remoteConfiguration.setSurvey(survey);
            remoteConfiguration.setRatings(ratings);
            remoteConfiguration.setEdlCooldown(1.0d);
            remoteConfiguration.setKillSwitchCooldown(24.0d);
            return remoteConfiguration;
        }

        /**
         * The default configuration's JSON serves as the getString fallback, so a first run parses
         * the default. Any exception while parsing stored JSON also returns a fresh default. Mode
         * 0 is Context.MODE_PRIVATE.
         */
        private final RemoteConfiguration loadLastAppConfiguration(Context context) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(RemoteConfigService.REMOTE_CONFIGURATION_STORE, 0);
            GsonUtil gsonUtil = GsonUtil.INSTANCE;
            String gson = gsonUtil.createGson().toJson(createDefaultConfiguration());
            String string = sharedPreferences.getString(RemoteConfigService.LAST_APP_CONFIGURATION, gson);

            try {
                Object k = gsonUtil.createGson().fromJson(string, RemoteConfiguration.class);
                return (RemoteConfiguration) k;
            } catch (Exception e) {
                return createDefaultConfiguration();
            }
        }

        final void saveNewAppConfiguration(Context context, RemoteConfiguration remoteConfiguration) {
            // apply() updates the in-memory preferences at once and writes to disk asynchronously,
            // so the caller is not blocked.
            context.getSharedPreferences(RemoteConfigService.REMOTE_CONFIGURATION_STORE, 0).edit().putString(RemoteConfigService.LAST_APP_CONFIGURATION, GsonUtil.createGson().toJson(remoteConfiguration)).apply();
        }

        /**
         * Reads a double from the Firebase Remote Config singleton under the key's name; nothing
         * is fetched here, so the value is whatever the singleton holds at that moment.
         */
        public final double cooldownOf(RemoteConfigKey remoteConfigKey) {
            return RemoteConfigKt.getRemoteConfig(Firebase.INSTANCE).getDouble(remoteConfigKey.getKey());
        }

        /**
         * Turns each ';' into an HTML line break, matching case-sensitively; for example, 'A;B'
         * becomes 'A<br>B'.
         */
        public final String managers() {
            String string = RemoteConfigKt.getRemoteConfig(Firebase.INSTANCE).getString(RemoteConfigKey.managers.getKey());
            return StringsKt.replace(string, ";", "<br>", false);
        }

        public final boolean paypalShouldFail() {
            return RemoteConfigKt.getRemoteConfig(Firebase.INSTANCE).getBoolean(RemoteConfigKey.paypal_always_fails.getKey());
        }

        public final boolean phoneSupportVisible() {
            return RemoteConfigKt.getRemoteConfig(Firebase.INSTANCE).getBoolean(RemoteConfigKey.support_phone_visible.getKey());
        }

        /**
         * Returned exactly as Remote Config holds it, with no trimming or validation.
         */
        public final String serverCheckUrl() {
            String string = RemoteConfigKt.getRemoteConfig(Firebase.INSTANCE).getString(RemoteConfigKey.server_error_check_url.getKey());
            return string;
        }

        public final String serviceHotline() {
            String string = RemoteConfigKt.getRemoteConfig(Firebase.INSTANCE).getString(RemoteConfigKey.service_hotline.getKey());
            return string;
        }

        public final String serviceHotlineInfo() {
            String string = RemoteConfigKt.getRemoteConfig(Firebase.INSTANCE).getString(RemoteConfigKey.service_hotline_price_info.getKey());
            return string;
        }

        public final boolean shouldIgnoreErrorState() {
            return RemoteConfigKt.getRemoteConfig(Firebase.INSTANCE).getBoolean(RemoteConfigKey.ignore_error_state.getKey());
        }
    }
}
