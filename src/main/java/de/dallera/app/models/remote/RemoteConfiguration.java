/*
 * Holds configuration values with built-in defaults and answers queries from them. It reports
 * whether a feature or rating is switched on, whether a class name is allowed for shop-to-shop,
 * and when the next scheduled update is due. Setters replace whole fields, and each lookup scans
 * its array in order and lets the first matching entry decide. getNextUpdateTime turns the
 * schedule's hour offsets into a concrete date relative to the current time.
 */
package de.dallera.app.models.remote;

import android.util.Log;

import de.dallera.app.util.DateUtil;

import java.util.Date;
import java.util.List;

import de.dallera.app.models.notifications.NotificationType;

import kotlin.jvm.internal.Intrinsics;

public final class RemoteConfiguration {
    /**
     * getNextUpdateTime uses the literal 3 rather than this constant, so changing one does not
     * change the other.
     */
    public static final int DEFAULT_UPDATE_INTERVAL = 3;
    public static final Companion Companion = new Companion(null);
    public static final String TAG = "RemoteConfiguration";
    private double edlCooldown = 1.0d;
    private Feature[] features = new Feature[0];
    /**
     * No initializer and no setter here, so getNotificationTypes returns null until the field is
     * assigned by other means.
     */
    private List<NotificationType> notificationTypes;
    private Double killSwitchCooldown = Double.valueOf(24.0d);
    private Ratings ratings = new Ratings(new Rating[0], 0);
    private ScheduledUpdates scheduledUpdates = new ScheduledUpdates(new double[0]);
    private String[] shop2ShopClasses = {"S"};
    private Survey survey;
    /**
     * Field initializers run in declaration order, so scheduledUpdates is already set here.
     * setScheduledUpdates does not update this field later.
     */
    private double[] updateTimes = this.scheduledUpdates.getTimes();
    private String youtubeLinkEmbeddedPlaylist = "https://www.youtube.com/playlist?list=PLRrGAQNM_E2vc8HQkpsCE3vcch_kY3oXt";
    private String youtubeLinkParcelLabel = "https://www.youtube.com/embed/-Zyq0ksiZ0Y";

    public static final class Companion {
        private Companion() {
        }

        public Companion(Object marker) {
            this();
        }
    }

    public final double getEdlCooldown() {
        return this.edlCooldown;
    }

    public final Feature[] getFeatures() {
        return this.features;
    }

    public final List<NotificationType> getNotificationTypes() {
        return this.notificationTypes;
    }

    public final Double getKillSwitchCooldown() {
        return this.killSwitchCooldown;
    }

    /**
     * Each schedule entry is an hour offset from the start of the current day, converted with
     * hoursToMillis and added to the date with its time part removed.
     */
    public final Date getNextUpdateTime() {
        Date date = new Date();
        double[] times = this.scheduledUpdates.getTimes();
        if (!(times.length == 0)) {
            // Returns the first entry in array order that lies after now, not the earliest such
            // entry. With {6, 18} at 10:00 it returns 18:00 today; at 20:00 it falls through to
            // tomorrow.
            for (double d : times) {
                DateUtil.Companion companion = DateUtil.Companion;
                Date time = companion.addTime(companion.removeTime(date), companion.hoursToMillis(d));
                if (time.getTime() > date.getTime()) {
                    Log.d(TAG, "found next update time for today");
                    return time;
                }
            }
            Log.d(TAG, "last update for today reached: schedule for tomorrow");
            DateUtil.Companion companion = DateUtil.Companion;
            // When no entry is later today, the schedule moves 24 hours ahead and uses
            // times[0], which is the first entry, not necessarily the smallest.
            return companion.addTime(companion.addTime(companion.removeTime(date), companion.hoursToMillis((double) 24)), companion.hoursToMillis(times[0]));
        }
        Log.d(TAG, "no update time schedule: use default interval");
        DateUtil.Companion companion = DateUtil.Companion;
        // An empty schedule means now plus three hours, so 10:00 gives 13:00.
        return companion.addTime(date, companion.hoursToMillis(3));
    }

    public final Ratings getRatings() {
        return this.ratings;
    }

    public final ScheduledUpdates getScheduledUpdates() {
        return this.scheduledUpdates;
    }

    public final String[] getShop2ShopClasses() {
        return this.shop2ShopClasses;
    }

    public final Survey getSurvey() {
        return this.survey;
    }

    public final String getYoutubeLinkEmbeddedPlaylist() {
        return this.youtubeLinkEmbeddedPlaylist;
    }

    public final String getYoutubeLinkParcelLabel() {
        return this.youtubeLinkParcelLabel;
    }

    /**
     * A feature with no entry counts as disabled. With duplicate entries only the first one
     * counts.
     */
    public final boolean isFeatureEnabled(FeatureType type) {
        Feature[] features = this.features;
        int length = features.length;
        int i = 0;
        while (i < length) {
            Feature feature = features[i];
            i++;
            if (feature.getFeature() == type) {
                return feature.getEnabled();
            }
        }
        return false;
    }

    /**
     * Unlike features, a rating type with no entry counts as enabled. The first matching entry
     * decides.
     */
    public final boolean isRatingEnabled(RatingType type) {
        for (Rating rating : this.ratings.getTypes()) {
            if (rating.getRating() == type) {
                return rating.getEnabled();
            }
        }
        return true;
    }

    /**
     * areEqual is a null-safe equals, so matching is exact and case-sensitive. With the defaults,
     * only "S" is supported.
     */
    public final boolean isSupportedShop2ShopClass(String className) {
        String[] classes = this.shop2ShopClasses;
        int length = classes.length;
        int i = 0;
        while (i < length) {
            String supportedClass = classes[i];
            i++;
            if (Intrinsics.areEqual(supportedClass, className)) {
                return true;
            }
        }
        return false;
    }

    public final void setEdlCooldown(double edlCooldown) {
        this.edlCooldown = edlCooldown;
    }

    /**
     * The array must not be null, because isFeatureEnabled reads its length.
     */
    public final void setFeatures(Feature[] features) {
        this.features = features;
    }

    public final void setKillSwitchCooldown(Double killSwitchCooldown) {
        this.killSwitchCooldown = killSwitchCooldown;
    }

    public final void setRatings(Ratings ratings) {
        this.ratings = ratings;
    }

    public final void setScheduledUpdates(ScheduledUpdates scheduledUpdates) {
        this.scheduledUpdates = scheduledUpdates;
    }

    public final void setShop2ShopClasses(String[] shop2ShopClasses) {
        this.shop2ShopClasses = shop2ShopClasses;
    }

    public final void setSurvey(Survey survey) {
        this.survey = survey;
    }

    public final void setYoutubeLinkEmbeddedPlaylist(String youtubeLinkEmbeddedPlaylist) {
        this.youtubeLinkEmbeddedPlaylist = youtubeLinkEmbeddedPlaylist;
    }

    public final void setYoutubeLinkParcelLabel(String youtubeLinkParcelLabel) {
        this.youtubeLinkParcelLabel = youtubeLinkParcelLabel;
    }
}
