/*
 * Shares an app recommendation through one of three channels, each carrying a store link tagged
 * with its own tracking label. The two social channels build a plain message for the native app
 * and an encoded web share URL. shareWithApp then sends the message straight to the matching
 * installed app, or opens the URL if no app is found. Mail goes through a system chooser. A null
 * context makes every share method do nothing.
 */
package de.dallera.app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import de.dallera.app.models.Utils;

import java.util.Arrays;
import java.util.List;

import kotlin.text.StringsKt;

public final class SharingUtil {

    public static final Companion Companion = new Companion();

    // Companion members that Kotlin code calls as statics of this class.
    public static void shareViaFacebook(Context context) {
        Companion.shareViaFacebook(context);
    }

    public static void shareViaTwitter(Context context) {
        Companion.shareViaTwitter(context);
    }

    public static void shareViaMail(Context context) {
        Companion.shareViaMail(context);
    }


    /*
     * Inner Classes and Interfaces
     */

    public static final class Companion {
        /*
         * Constructors
         */

        private Companion() {
            super();
        }

        /*
         * Public Methods
         */

        public final void shareViaFacebook(Context context) {

            if (context != null) {

                // The label "FB" ends up at the end of the campaign value in the store link, so
                // shares from this channel can be told apart from "TW" and "Mail".
                String trackingUrl = getPlayStoreTrackingUrl("FB", context);

                String text = "Teste mal die Parcelo App, der Mobile Paketschein ohne Drucker ist total bequem! Ich nutze ihn schon, klappt super \ud83d\ude00";
                // appText goes unencoded into the intent extra. The text and link are encoded
                // separately below because they become query values of the fallback URL.
                String appText = text + " " + trackingUrl;
                String encodedText = Uri.encode(text);
                String encodedUrl = Uri.encode(trackingUrl);
                String urlText = "https://www.facebook.com/sharer/sharer.php?t=" + encodedText + "&u=" + encodedUrl;
                String packageName = "com.facebook.katana";

                shareWithApp(context, packageName, appText, urlText);
            }
        }

        public final void shareViaTwitter(Context context) {

            if (context != null) {
                String trackingUrl = getPlayStoreTrackingUrl("TW", context);

                String text = "Mobiler Paketschein ohne Drucker von Parcelo ist total bequem! Klappt super \ud83d\ude00";
                String appText = text + " " + trackingUrl;
                String encodedText = Uri.encode(text);
                String encodedUrl = Uri.encode(trackingUrl);
                String urlText = "https://twitter.com/share?text=" + encodedText + "&url=" + encodedUrl;
                String packageName = "com.twitter.android";

                shareWithApp(context, packageName, appText, urlText);
            }
        }

        public final void shareViaMail(Context context) {

            if (context != null) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type limits the candidates to mail-capable apps.
                intent.setType("message/rfc822");

                String trackingUrl = getPlayStoreTrackingUrl("Mail", context);

                intent.putExtra(Intent.EXTRA_TEXT, "Teste die Parcelo App, der Mobile Paketschein ohne Drucker ist total bequem! Ich nutze ihn schon, klappt super \ud83d\ude00\n\n" + trackingUrl + "\n");

                try {
                    // createChooser always shows the picker. When no app can handle the intent,
                    // the exception is caught and a toast is shown instead.
                    context.startActivity(Intent.createChooser(intent, "Sende E-Mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(context, "Kein E-Mail-Programm gefunden",
                            Toast.LENGTH_LONG).show();
                }
            }
        }

        /*
         * Private Methods
         */

        private String getPlayStoreTrackingUrl(String trackingLabel, Context context) {
            // The doubled %% signs come out as single percent signs, giving %3D and %26. The = and
            // & inside the referrer value are therefore encoded, and utm_source and utm_campaign
            // both stay inside the single referrer parameter. The first %s takes the package name
            // and the second the label.
            String format = "https://play.google.com/store/apps/details?id=%s&referrer=utm_source%%3DApp%%26utm_campaign=AppEmpfMobPS_%s";
            Object[] args = new Object[] { context.getPackageName(), trackingLabel };
            String appUrl = String.format(format, Arrays.copyOf(args, args.length));

            return appUrl;
        }

        private void shareWithApp(Context ctx, String packageName, String appText, String fallbackUrl) {

            Utils.nonNull(ctx);

            Intent share = new Intent(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, appText);
            share.setType("text/plain");

            // Check whether the app is installed
            boolean found = false;
            PackageManager packManager = ctx.getPackageManager();
            // MATCH_DEFAULT_ONLY limits the list to activities that accept the default category,
            // which is what startActivity would match.
            List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);

            for (ResolveInfo resolveInfo : resolvedInfoList) {
                // The first resolved activity whose package starts with
                // packageName wins, and the loop stops there.
                if (StringsKt.startsWith(resolveInfo.activityInfo.packageName, packageName, false)) {
                    found = true;
                    // Setting the class name makes the intent explicit, so it opens that activity
                    // directly without a chooser.
                    share.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                    break;
                }
            }

            // If no activity matched, the web share URL is opened through ACTION_VIEW instead.
            if (found) {

                // Open the app
                ctx.startActivity(share);
            } else {

                // Fallback: Open the URL
                ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)));
            }
        }
    }
}
