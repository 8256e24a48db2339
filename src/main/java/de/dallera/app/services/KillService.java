/*
 * Keeps the current set of kill commands in memory, seeded at construction from a JSON copy in
 * SharedPreferences and refreshed by a background HTTP GET. A fetched set is merged with the
 * previous one so each dialog keeps the time it was already seen, then stored back to preferences.
 * Failed fetches fall through to the success path with null, so callers always get whichever set
 * is current. Marking a dialog as seen and invalidating also write the whole set back, while
 * setKillCommands only replaces it in memory.
 */
package de.dallera.app.services;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import de.dallera.app.Config;
import de.dallera.app.models.gson.GsonUtil;
import de.dallera.app.models.gson.account.HermesValidationError;
import de.dallera.app.models.kill.KillCommand;
import de.dallera.app.models.kill.KillCommands;
import de.dallera.app.models.kill.KillDialog;
import de.dallera.app.models.kill.KillDuration;
import de.dallera.app.tasks.Task;
import de.dallera.app.tasks.nextgeneration.HermesRestServiceTask;
import de.dallera.app.tasks.nextgeneration.RestError;
import de.dallera.app.util.KotlinUtilKt;

import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class KillService {

	private static final String KILL_SWITCH = "kill_switch_store";

	private static final String LAST_KILL_COMMANDS = "latest_kill_commands";

	public static final String TAG = "KillSwitch";

	public static final Companion Companion = new Companion();

	private final OkHttpClient okHttpClient;

	private KillCommands killCommands;

	final Context context;

	public static final class Companion {

		private Companion() {
		}

		private final KillCommands loadLatestKillCommands(Context context) {
			SharedPreferences sharedPreferences = context.getSharedPreferences(KillService.KILL_SWITCH, 0);
			// The fallback is the JSON of an empty KillCommands, so a first run with nothing
			// stored parses to an empty set rather than null.
			String readString = sharedPreferences.getString(KillService.LAST_KILL_COMMANDS, GsonUtil.INSTANCE.createGson().toJson(new KillCommands()));
			try {
				Object parsed = GsonUtil.INSTANCE.createGson().fromJson(readString, KillCommands.class);
				// a stored value that parses to nothing falls back to empty commands
				if (parsed == null) {
					return new KillCommands();
				}
				return (KillCommands) parsed;
			} catch (Exception e) {
				return new KillCommands();
			}
		}

		final void saveLatestKillCommands(Context context, KillCommands killCommands) {
			SharedPreferences sharedPreferences = context.getSharedPreferences(KillService.KILL_SWITCH, 0);
			// apply() writes asynchronously and replaces the whole stored value each time.
			sharedPreferences.edit().putString(KillService.LAST_KILL_COMMANDS, GsonUtil.INSTANCE.createGson().toJson(killCommands)).apply();
		}
	}

	/**
	 * Builds the fetch task; both outcomes end in callback.onResult, so the callback's error side
	 * is never used by this task.
	 */
	private final HermesRestServiceTask<KillCommands> getLoadingTask(Activity activity, final ResultOrErrorCallback<KillCommands, RestError<HermesValidationError>> callback) {
		return new HermesRestServiceTask<KillCommands>(activity, this.context, this.okHttpClient, KillCommands.class) {

			@Override
			protected void onError(RestError<HermesValidationError> error) {
				Log.e("KillSwitch", "error occurred: use last known kill commands");
				// Passing null reuses the success branch that reports the cached commands without
				// touching them.
				onSuccess(null);
			}

			@Override
			protected void onSuccess(KillCommands killCommands) {
				if (killCommands != null) {
					Log.d("KillSwitch", "received new kill commands");
					KillService.this.updateKillCommands(killCommands);

					// Persisting right after the merge means the next constructor starts from the
					// merged set with its seen dates.
					KillService.Companion.saveLatestKillCommands(KillService.this.context, KillService.this.getKillCommands());

					if (callback != null) {
						callback.onResult(KillService.this.getKillCommands());
					}
				}
				else {
					if (callback != null) {
						callback.onResult(KillService.this.getKillCommands());
					}
				}
			}
		};
	}

	/**
	 * Matches each incoming command to the current one by dialog id and copies its seen date;
	 * commands without a dialog look up id -1. For example, if dialog 7 was seen at time T, the
	 * new dialog 7 gets T, while a new dialog 9 gets null.
	 */
	final void updateKillCommands(KillCommands killCommands) {
		for (KillCommand killCommand : killCommands.getCommands()) {
			KillCommands currentCommands = this.killCommands;
			KillDialog dialog = killCommand.getDialog();
			KillCommand previousCommand = currentCommands.getCommand(dialog != null ? dialog.getId() : -1);
			killCommand.setSeenAt(previousCommand != null ? previousCommand.getSeenAt() : null);
		}
		// The merged set replaces the field only after all seen dates are copied, so lookups above
		// still read the old set.
		this.killCommands = killCommands.updated();
	}

	public final boolean areCommandsOlderThan(double d) {
		Date lastUpdate = this.killCommands.getLastUpdate();
		// A set with no last-update date counts as old and returns true.
		return lastUpdate != null ? KotlinUtilKt.olderThan(lastUpdate, d) : true;
	}

	public KillService(Context context, OkHttpClient okHttpClient) {
		this.context = context;
		this.okHttpClient = okHttpClient;
		// loadLatestKillCommands never returns null, so getKillCommands is non-null from
		// construction on.
		this.killCommands = Companion.loadLatestKillCommands(context);
	}

	public final KillCommands getKillCommands() {
		return this.killCommands;
	}

	public final void invalidateCache() {
		this.killCommands.invalidate();
		Companion.saveLatestKillCommands(this.context, this.killCommands);
	}

	public final Task loadKillCommands(Activity activity, String appVersion, String osVersion, ResultOrErrorCallback<KillCommands, RestError<HermesValidationError>> callback) {
		HermesRestServiceTask<KillCommands> loadingTask = getLoadingTask(activity, callback);

		loadingTask.setSuccessResultCodes(200);
		// Only 200 is treated as success; 404 and 500 go to onError and therefore to the cached
		// commands.
		loadingTask.setErrorResultCodes(404, 500);

		Request.Builder builder = new Request.Builder();
		builder.get();
		// With osVersion "14" and appVersion "5.2" the query becomes
		// "?base=android&os=14&app=5.2".
		builder.url(Config.INSTANCE.getKillServerUrl() + "?base=android&os=" + osVersion + "&app=" + appVersion);

		loadingTask.setRequest(builder.build());

		Task.Companion companion = Task.Companion;
		// The request starts immediately; the returned Task only wraps the running AsyncTask.
		AsyncTask<Void, Void, KillCommands> execute = loadingTask.execute(new Void[0]);
		return companion.wrap(execute);
	}

	public final void setDialogSeenByUser(int i) {
		KillCommand command = this.killCommands.getCommand(i);
		if (command != null) {
			KillDialog dialog = command.getDialog();
			KillDuration show = dialog != null ? dialog.getShow() : null;
			// Dialogs shown with Always never get a seen date, so each later check finds them
			// unseen.
			if (show != KillDuration.Always) {
				command.setSeenAt(new Date());
			}
		}
		// The set is saved even when no command has this id.
		Companion.saveLatestKillCommands(this.context, this.killCommands);
	}

	public final void setKillCommands(KillCommands killCommands) {
		this.killCommands = killCommands;
	}
}
