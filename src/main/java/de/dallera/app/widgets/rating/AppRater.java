/*
 * Decides when to ask the user to rate the app and shows the prompts that act on the answer.
 * Launch count, first-launch time, a denial flag, the last "later" time and the last rated version
 * live in one SharedPreferences file. countAppLaunches writes the first two, and
 * canShowDialogRating reads all of them before showRatingDialog builds a dialog. Each dialog
 * creates one editor that its button and cancel listeners share, and every choice writes through
 * it and applies it. Choosing to rate or to give feedback stores the version string, which also
 * turns canShowRating false for the star widget.
 */
package de.dallera.app.widgets.rating;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import de.dallera.app.R;
import de.dallera.app.services.DI;
import de.dallera.app.services.RemoteConfigService;
import de.dallera.app.util.DateUtil;

import java.util.Date;

public final class AppRater {
  private static final String APP_RATER_STORE = "app_rater_store";
  private static final String DATE_OF_FIRST_LAUNCH = ".first_launch_date";
  private static final String NUMBER_OF_LAUNCHES = ".number_of_launches";
  private static final String HAS_DENIED_RATING = ".has_denied_rating";
  private static final String LAST_RATED_VERSION = ".last_rated_version";
  private static final String LAST_RATING_TIME = ".last_rating_time";

  /**
   * The launch count must exceed this, so the dialog needs at least six recorded launches.
   */
  private static final int LAUNCHES_BEFORE_RATING = 5;
  /**
   * Minimum age of the first recorded launch, in hours, before the dialog may appear.
   */
  private static final int HOURS_BEFORE_RATING = 48;

  /**
   * StarRating calls these static methods through this shared instance, and the private
   * constructor keeps others from creating one.
   */
  public static final AppRater INSTANCE = new AppRater();

  private AppRater() {
  }

  /**
   * True until the stored rated version equals the literal that setRatedVersion writes; unlike
   * canShowDialogRating it ignores launches, delays and denial.
   */
  public static boolean canShowRating(Context context) {
    return !hasRatedForCurrentAppVersion(context);
  }

  /**
   * Records the time of the first call only while none is stored (0 means unset) and increments
   * the counter on every call; both values later gate canShowDialogRating.
   */
  public static void countAppLaunches(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(APP_RATER_STORE, 0);
    long dateOfFirstLaunch = prefs.getLong(DATE_OF_FIRST_LAUNCH, 0L);
    long launchCount = prefs.getLong(NUMBER_OF_LAUNCHES, 0L);
    SharedPreferences.Editor prefsEdit = context.getSharedPreferences(APP_RATER_STORE, 0).edit();

    if (dateOfFirstLaunch == 0L) {
      prefsEdit.putLong(DATE_OF_FIRST_LAUNCH, new Date().getTime());
    }
    prefsEdit.putLong(NUMBER_OF_LAUNCHES, launchCount + 1L);
    savePreferences(prefsEdit);
  }

  public static void openPlayStore(Context context) {
    String appPackageName = context.getPackageName();
    String marketUrl = String.format("market://details?id=de.dallera.app&hl=de", appPackageName);

    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
    try {
      context.startActivity(intent);
    } catch (ActivityNotFoundException anfe) {
      context.startActivity(
          new Intent(
              Intent.ACTION_VIEW,
              Uri.parse("https://play.google.com/store/apps/details?id=de.dallera.app&hl=de")
          )
      );
    }
  }

  /**
   * Returns null without showing anything when canShowDialogRating rejects, otherwise the shown
   * dialog. "Never" stores denial, "later" and cancel store the current time, and "rate now"
   * stores the version and opens the store.
   */
  public static AlertDialog showRatingDialog(Context context) {
    if (!canShowDialogRating(context)) {
      return null;
    }
    // One editor is shared by all listeners of this dialog, and each choice applies its edits
    // through it.
    SharedPreferences.Editor prefsEdit = context.getSharedPreferences(APP_RATER_STORE, 0).edit();
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.rate_title);
    builder.setMessage(R.string.rate_message);

    builder.setNegativeButton(R.string.rate_never, getNeverClickListener(prefsEdit));
    builder.setNeutralButton(R.string.rate_later, getDelayClickListener(prefsEdit));
    builder.setPositiveButton(R.string.rate_now, getPlayStoreClickListener(context, prefsEdit));
    builder.setCancelable(true);
    builder.setOnCancelListener(getOnCancelListener(prefsEdit));

    return builder.show();
  }

  /**
   * Ratings of 4 or more lead to the store, lower ones to a feedback mail; for example, 3 stars
   * give the bad title, the bad message and the feedback button. Either positive choice stores the
   * rated version, while cancelling only stores the delay time. Unlike showRatingDialog, this
   * shows the dialog without checking any gate.
   */
  public static void showRatingDialogForStarRating(Context context, int rating) {
    int title = rating >= 4 ? R.string.rating_title_good : R.string.rating_title_bad;
    int message = rating >= 4 ? R.string.rating_message_good : R.string.rating_message_bad;
    int buttonText = rating >= 4 ? R.string.button_rate_now : R.string.button_feedback;

    SharedPreferences.Editor prefsEdit = context.getSharedPreferences(APP_RATER_STORE, 0).edit();
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(title);
    builder.setMessage(message);

    DialogInterface.OnClickListener clickListener =
        rating >= 4 ? getPlayStoreClickListener(context, prefsEdit)
            : getFeedbackClickListener(context, prefsEdit);
    builder.setPositiveButton(buttonText, clickListener);
    builder.setCancelable(true);
    builder.setOnCancelListener(getOnCancelListener(prefsEdit));

    builder.show();
  }

  private static void closeDialog(DialogInterface dialog) {
    if (dialog != null) {
      dialog.dismiss();
    }
  }

  /**
   * Reads the delay in hours from the remote configuration on each call; hasDelayedRating uses it.
   */
  private static int getDelayBetweenRatings() {
    return DI.INSTANCE.get(RemoteConfigService.class)
        .getRemoteConfiguration()
        .getRatings()
        .getDelayBetweenRating();
  }

  private static DialogInterface.OnClickListener getDelayClickListener(SharedPreferences.Editor editor) {
    return (dialog, which) -> buttonLaterClick(editor, dialog);
  }

  private static DialogInterface.OnClickListener getFeedbackClickListener(
      Context context,
      SharedPreferences.Editor editor
  ) {
    return (dialog, which) -> buttonFeedbackClick(editor, dialog, context);
  }

  private static DialogInterface.OnClickListener getNeverClickListener(SharedPreferences.Editor editor) {
    return (dialog, which) -> buttonNeverClick(editor, dialog);
  }

  private static DialogInterface.OnCancelListener getOnCancelListener(SharedPreferences.Editor editor) {
    return dialog -> buttonLaterClick(editor, dialog);
  }

  private static DialogInterface.OnClickListener getPlayStoreClickListener(
      Context context,
      SharedPreferences.Editor editor
  ) {
    return (dialog, which) -> buttonPlayStoreClick(editor, dialog, context);
  }

  /**
   * True while the last "later" or cancel time plus the remote delay is still in the future.
   * Example: with a 24-hour delay and "later" pressed at time T, this holds until T plus 24 hours.
   * An unset time of 0 makes it false for any ordinary delay.
   */
  private static boolean hasDelayedRating(Context context) {
    long lastRatingTime = context.getSharedPreferences(APP_RATER_STORE, 0)
        .getLong(LAST_RATING_TIME, 0L);
    return lastRatingTime + DateUtil.Companion.hoursToMillis(getDelayBetweenRatings()) > System.currentTimeMillis();
  }

  /**
   * A missing value yields null, so the comparison gives false and counts as not rated.
   */
  private static boolean hasRatedForCurrentAppVersion(Context context) {
    String lastVersion = context.getSharedPreferences(APP_RATER_STORE, 0).getString(LAST_RATED_VERSION, null);
    return "7.0.2".equals(lastVersion);
  }

  /**
   * Opens a chooser for a message/rfc822 send intent with a fixed recipient, subject and body; if
   * no app can take it, a long toast is shown instead.
   */
  private static void openFeedbackMail(Context context) {
    String Email = "feedback@mail.example";
    String Subject = "Feedback zur Paket App ";
    String Text =
        "Dein Name:\n\nDeine Meinung ist gefragt! Teile uns dein Anliegen mit:\n\n\n\nApp-Version 7.0.2 v275";
    Intent emailIntent =
        new Intent(Intent.ACTION_SEND);
    emailIntent.setType("message/rfc822");
    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{Email});
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, Subject);
    emailIntent.putExtra(Intent.EXTRA_TEXT, Text);
    try {
      context.startActivity(Intent.createChooser(emailIntent, "Sende E-Mail..."));
    } catch (ActivityNotFoundException ex) {
      Toast.makeText(context, "Kein E-Mail-Programm gefunden", Toast.LENGTH_LONG).show();
    }
  }

  private static void savePreferences(SharedPreferences.Editor editor) {
    if (editor != null) {
      editor.apply();
    }
  }

  private static void setLastRateTime(SharedPreferences.Editor editor, long lastRateTime) {
    if (editor != null) {
      editor.putLong(LAST_RATING_TIME, lastRateTime);
      savePreferences(editor);
    }
  }

  private static void setRatedVersion(SharedPreferences.Editor editor) {
    if (editor != null) {
      editor.putString(LAST_RATED_VERSION, "7.0.2");
      savePreferences(editor);
    }
  }

  static void buttonFeedbackClick(
      SharedPreferences.Editor editor,
      DialogInterface dialog,
      Context context
  ) {
    setRatedVersion(editor);
    closeDialog(dialog);
    openFeedbackMail(context);
  }

  static void buttonLaterClick(
      SharedPreferences.Editor editor,
      DialogInterface dialog
  ) {
    // Stamping the current time starts the delay window that hasDelayedRating checks.
    setLastRateTime(editor, System.currentTimeMillis());
    closeDialog(dialog);
  }

  static void buttonNeverClick(
      SharedPreferences.Editor editor,
      DialogInterface dialog
  ) {
    // This flag blocks the launch-based dialog from then on; nothing in this class clears it.
    editor.putBoolean(HAS_DENIED_RATING, true);
    savePreferences(editor);
    closeDialog(dialog);
  }

  static void buttonPlayStoreClick(
      SharedPreferences.Editor editor,
      DialogInterface dialog,
      Context context
  ) {
    setRatedVersion(editor);
    closeDialog(dialog);
    openPlayStore(context);
  }

  /**
   * All four conditions must hold: the version is not yet rated, the first launch is older than 48
   * hours with more than five launches, no delay is active, and no denial is stored.
   */
  private static boolean canShowDialogRating(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(APP_RATER_STORE, 0);
    long dateOfFirstLaunch = prefs.getLong(DATE_OF_FIRST_LAUNCH, 0L);
    // This is now minus 48 hours, so comparing it with the first-launch time checks the age; an
    // unset first launch of 0 passes this part on its own.
    long msSince = new Date().getTime() - DateUtil.Companion.hoursToMillis(HOURS_BEFORE_RATING);
    long launchCount = prefs.getLong(NUMBER_OF_LAUNCHES, 0L);
    boolean hasRatedForCurrentAppVersion = hasRatedForCurrentAppVersion(context);
    // first launch must be older than HOURS_BEFORE_RATING and the app launched more than LAUNCHES_BEFORE_RATING times
    boolean launchedEnough = msSince > dateOfFirstLaunch && launchCount > LAUNCHES_BEFORE_RATING;
    boolean showSoonFiredDialog = prefs.getBoolean(HAS_DENIED_RATING, false);
    return !hasRatedForCurrentAppVersion &&
        launchedEnough &&
        !hasDelayedRating(context) &&
        !showSoonFiredDialog;
  }
}
