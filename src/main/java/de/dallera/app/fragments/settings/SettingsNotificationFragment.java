/*
 * Shows a settings screen that lists the notification types from the remote config service, each
 * row with a switch bound to a boolean in the "appData" shared preferences under that type's key.
 * onViewCreated builds a NotificationTypeRecycler with two function objects, onLoadValue and
 * onSaveValue, and the adapter passes them to every NotificationTypeHolder. Each holder reads the
 * stored value when it binds and writes the new value back when its switch is clicked. After each
 * save the notification service is asked to update push preferences. A missing context makes loads
 * return false and skips the write, and a missing config service gives an empty list.
 */
package de.dallera.app.fragments.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.dallera.app.HermesApplication;
import de.dallera.app.R;
import de.dallera.app.fragments.TitleFragment;
import de.dallera.app.models.notifications.NotificationType;
import de.dallera.app.services.RemoteConfigService;
import de.dallera.app.services.notifications.NotificationService;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class SettingsNotificationFragment extends TitleFragment {
    /**
     * The boxed invoke is the one the Function2 interface requires; it unwraps the Boolean and
     * delegates to the primitive overload below, then returns Unit.
     */
    private final Function2<String, Boolean, Unit> onSaveValue = new Function2<String, Boolean, Unit>() {
        @Override
        public Unit invoke(String str, Boolean bool) {
            // booleanValue() throws a NullPointerException if a null Boolean is passed in.
            invoke(str, bool.booleanValue());
            return Unit.INSTANCE;
        }

        public final void invoke(String key, boolean value) {
            Intrinsics.checkNotNullParameter(key, "key");
            // getSharedPref returns null when the fragment has no context, so the write is skipped
            // instead of failing.
            SharedPreferences sharedPref = SettingsNotificationFragment.this.getSharedPref();
            SharedPreferences.Editor it = sharedPref != null ? sharedPref.edit() : null;
            if (it != null) {
                SharedPreferences.Editor putBoolean = it.putBoolean(key, value);
                if (putBoolean != null) {
                    // apply writes to disk asynchronously, but the in-memory value changes at
                    // once, so an immediate onLoadValue for the same key already sees it.
                    putBoolean.apply();
                }
            }
            Log.d("PUSH", "save new notification preferences");
            // Runs whether or not the preference write happened; it is skipped only when the
            // application or its notification service is null.
            NotificationService notificationService = SettingsNotificationFragment.this.getNotificationService();
            if (notificationService != null) {
                notificationService.updatePushPreferences();
            }
        }
    };
    /**
     * Returns the stored switch state for a key, defaulting to false both for keys never saved and
     * when the fragment has no context.
     */
    private final Function1<String, Boolean> onLoadValue = new Function1<String, Boolean>() {
        @Override
        public Boolean invoke(String key) {
            Intrinsics.checkNotNullParameter(key, "key");
            SharedPreferences sharedPref = SettingsNotificationFragment.this.getSharedPref();
            if (sharedPref != null) {
                return sharedPref.getBoolean(key, false);
            }
            return false;
        }
    };

    /**
     * Mode 0 is Context.MODE_PRIVATE. Returns null while the fragment is not attached to a
     * context, and both callbacks check for that.
     */
    private final SharedPreferences getSharedPref() {
        Context it = getContext();
        if (it != null) {
            return it.getSharedPreferences("appData", 0);
        }
        return null;
    }

    /**
     * getApplication comes from TitleFragment; a null application gives null here, and onSaveValue
     * then skips the push update.
     */
    private final NotificationService getNotificationService() {
        HermesApplication it = getApplication();
        if (it != null) {
            return it.getNotificationService();
        }
        return null;
    }

    /**
     * Null here makes onViewCreated fall back to an empty list of notification types.
     */
    private final RemoteConfigService getConfigService() {
        HermesApplication it = getApplication();
        if (it != null) {
            return it.getRemoteConfigService();
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View inflate = inflater.inflate(R.layout.fragment_settings_notification, container, false);
        return inflate;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        List<NotificationType> notificationTypes;
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.title_settings_notifications));
        // getView() returns the view from onCreateView, so the recycler id must exist in
        // fragment_settings_notification or the casts and checks here fail.
        RecyclerView recycler = (RecyclerView) getView().findViewById(R.id.recycler);
        Intrinsics.checkNotNullExpressionValue(recycler, "recycler");
        // A vertical list; the layout manager receives the application as its context.
        recycler.setLayoutManager(new LinearLayoutManager(getApplication()));
        ((RecyclerView) getView().findViewById(R.id.recycler)).setItemAnimator(new DefaultItemAnimator());
        RecyclerView recycler2 = (RecyclerView) getView().findViewById(R.id.recycler);
        Intrinsics.checkNotNullExpressionValue(recycler2, "recycler");
        RemoteConfigService configService = getConfigService();
        // Falls back to an empty list when the config service or its notification types are null,
        // so the adapter constructor's non-null check always passes.
        if (configService == null || (notificationTypes = configService.getNotificationTypes()) == null) {
            notificationTypes = CollectionsKt.emptyList();
        }
        // The same two function objects are shared by every row, so all switches read and write
        // the same preferences file.
        recycler2.setAdapter(new NotificationTypeRecycler(notificationTypes, this.onLoadValue, this.onSaveValue));
    }

    /**
     * Adapter over a list of notification types fixed at construction; it uses a single view type
     * and casts each holder to NotificationTypeHolder when binding.
     */
    public static final class NotificationTypeRecycler extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<NotificationType> notificationTypes;
        private final Function1<String, Boolean> onLoadValue;
        private final Function2<String, Boolean, Unit> onSaveValue;

        /**
         * The casts only drop the wildcard variance from the function types; nothing is converted.
         */
        public NotificationTypeRecycler(List<NotificationType> notificationTypes, Function1<? super String, Boolean> onLoadValue, Function2<? super String, ? super Boolean, Unit> onSaveValue) {
            Intrinsics.checkNotNullParameter(notificationTypes, "notificationTypes");
            Intrinsics.checkNotNullParameter(onLoadValue, "onLoadValue");
            Intrinsics.checkNotNullParameter(onSaveValue, "onSaveValue");
            this.notificationTypes = notificationTypes;
            this.onLoadValue = (Function1<String, Boolean>) onLoadValue;
            this.onSaveValue = (Function2<String, Boolean, Unit>) onSaveValue;
        }

        public final List<NotificationType> getNotificationTypes() {
            return this.notificationTypes;
        }

        public final Function1<String, Boolean> getOnLoadValue() {
            return this.onLoadValue;
        }

        public final Function2<String, Boolean, Unit> getOnSaveValue() {
            return this.onSaveValue;
        }

        @Override
        public int getItemCount() {
            // The list reference is final, so the count changes only if the caller mutates the
            // list it passed in.
            return this.notificationTypes.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder parent, int position) {
            // Reuses the holder for the type at this position; bind resets text, switch state and
            // listener each time.
            Intrinsics.checkNotNullParameter(parent, "parent");
            ((NotificationTypeHolder) parent).bind(this.notificationTypes.get(position));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Intrinsics.checkNotNullParameter(parent, "parent");
            // attachToRoot is false because RecyclerView attaches item views itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_settings_notification_type, parent, false);
            Intrinsics.checkNotNullExpressionValue(view, "LayoutInflater.from(pare\u2026ation_type, parent,false)");
            // Each holder gets the adapter's load and save functions so it can read and persist
            // its own switch.
            return new NotificationTypeHolder(view, this.onLoadValue, this.onSaveValue);
        }
    }

    /**
     * Holds one row's view plus the shared load and save functions; bind may be called many times
     * as rows are recycled.
     */
    public static final class NotificationTypeHolder extends RecyclerView.ViewHolder {
        private final Function1<String, Boolean> onLoad;
        private final Function2<String, Boolean, Unit> onSave;
        private final View view;

        public NotificationTypeHolder(View view, Function1<? super String, Boolean> onLoad, Function2<? super String, ? super Boolean, Unit> onSave) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "view");
            Intrinsics.checkNotNullParameter(onLoad, "onLoad");
            Intrinsics.checkNotNullParameter(onSave, "onSave");
            this.view = view;
            this.onLoad = (Function1<String, Boolean>) onLoad;
            this.onSave = (Function2<String, Boolean, Unit>) onSave;
        }

        public final View getView() {
            return this.view;
        }

        public final Function1<String, Boolean> getOnLoad() {
            return this.onLoad;
        }

        public final Function2<String, Boolean, Unit> getOnSave() {
            return this.onSave;
        }

        /**
         * Fills the title and description from the notification type, then sets the switch from
         * storage and wires the click to storage.
         */
        public final void bind(final NotificationType notificationType) {
            Intrinsics.checkNotNullParameter(notificationType, "notificationType");
            TextView notificationTypeTitle = (TextView) this.view.findViewById(R.id.notificationTypeTitle);
            Intrinsics.checkNotNullExpressionValue(notificationTypeTitle, "view.notificationTypeTitle");
            notificationTypeTitle.setText(notificationType.getName());
            TextView notificationTypeDescription = (TextView) this.view.findViewById(R.id.notificationTypeDescription);
            Intrinsics.checkNotNullExpressionValue(notificationTypeDescription, "view.notificationTypeDescription");
            notificationTypeDescription.setText(notificationType.getDescription());
            Switch notificationSwitch = (Switch) this.view.findViewById(R.id.notificationSwitch);
            Intrinsics.checkNotNullExpressionValue(notificationSwitch, "view.notificationSwitch");
            // The switch is set from storage before the listener is attached; setChecked does not
            // fire an OnClickListener, so binding never triggers a save. The next line replaces
            // any earlier listener on a recycled row, so each switch saves only under its current
            // type's key.
            notificationSwitch.setChecked(this.onLoad.invoke(notificationType.getKey()).booleanValue());
            ((Switch) this.view.findViewById(R.id.notificationSwitch)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // By the time onClick runs the Switch has already toggled, so isChecked
                    // reports the new state that gets saved.
                    Function2 onSave = SettingsNotificationFragment.NotificationTypeHolder.this.getOnSave();
                    // The key comes from the notificationType captured at bind time, not from the
                    // adapter position.
                    String key = notificationType.getKey();
                    Switch switchVar = (Switch) SettingsNotificationFragment.NotificationTypeHolder.this.getView().findViewById(R.id.notificationSwitch);
                    Intrinsics.checkNotNullExpressionValue(switchVar, "view.notificationSwitch");
                    onSave.invoke(key, Boolean.valueOf(switchVar.isChecked()));
                }
            });
        }
    }
}
