package de.dallera.app.widgets;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Array;
import java.util.Arrays;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.snackbar.Snackbar;

import de.dallera.app.R;

/**
 * Handler for manipulation of a snack/undo bar that appears at the bottom of the screen. It
 * allows temporary deleted items to be undone by clicking on an "undo" button.
 *
 * @param <T> the data's generic type
 */
public final class UndoBarController<T extends Parcelable> {

    private final View snackbarContainer;
    private final UndoListener<T> undoListener;

    public UndoBarController(final View snackbarContainer, final UndoListener<T> undoListener) {
        this.snackbarContainer = snackbarContainer;
        this.undoListener = undoListener;
    }

    /**
     * Reinstates a snackbar object from a {@link Bundle} object.
     *
     * @param savedInstanceState bundle to reinstate the snackbar from, can be {@code null}
     */
    public void onRestoreInstanceState(@Nullable final Bundle savedInstanceState) {
        // A saved token means a bar was showing, so it is shown again with its message. The
        // message is expected to be non-null whenever a token was saved, because showUndoBar
        // stores both together.
        if (savedInstanceState != null) {
            this.undoMessage = savedInstanceState.getCharSequence(STATE_UNDO_MESSAGE);
            this.undoToken = savedInstanceState.getParcelable(STATE_UNDO_TOKEN);

            if (this.undoToken != null) {
                assert (this.undoMessage != null);
                assert (this.undoToken != null);

                this.showUndoBar(this.undoMessage, this.undoToken);
            }
        }
    }

    /**
     * Saves the current snackbar object state to a {@link Bundle} object.
     *
     * @param outState the bundle to be used to save the snackbar state
     */
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        // Both keys are written even when no bar is showing. They then hold null, and restoring
        // shows nothing.
        outState.putCharSequence(STATE_UNDO_MESSAGE, this.undoMessage);
        outState.putParcelable(STATE_UNDO_TOKEN, this.undoToken);
    }

    /**
     * Creates a new {@link Snackbar} with an "undo" button containing the given undo data.
     *
     * @param undoMessage the message to display
     * @param undoToken   the data to be passed to the undo listener if "undo" is selected
     */
    public void showUndoBar(@NonNull final CharSequence undoMessage, @NonNull final UndoData<T> undoToken) {
        final Snackbar snackbar = Snackbar.make(this.snackbarContainer, undoMessage, Snackbar.LENGTH_LONG);
        final View view = snackbar.getView();
        final TextView tv = (TextView) view.findViewById(R.id.snackbar_text);

        tv.setTextColor(Color.WHITE);

        snackbar.setAction("R\u00fcckg\u00e4ngig", new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                // Uses the token captured for this bar rather than the field, so undo still works
                // after the fields are cleared on dismissal.
                UndoBarController.this.undoListener.onUndo(undoToken);
            }
        });

        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(final Snackbar snackbar, final int event) {
                // Clearing on dismissal keeps a dismissed bar from reappearing after state is
                // restored.
                if (UndoBarController.this.undoToken == undoToken) {
                    UndoBarController.this.undoMessage = null;
                    UndoBarController.this.undoToken = null;
                }
            }
        });

        snackbar.show();

        // The fields are set after show(), so they describe the most recently shown bar.
        this.undoMessage = undoMessage;
        this.undoToken = undoToken;
    }

    @NonNull
    private static final String STATE_UNDO_MESSAGE = "undo_message";

    @NonNull
    private static final String STATE_UNDO_TOKEN = "undo_token";

    private CharSequence undoMessage;

    private UndoData<T> undoToken;

    /**
     * Generic interface satisfied by clients that have actions to be undone.
     *
     * @param <T> the data's generic type
     */
    public interface UndoListener<T extends Parcelable> {

        /**
         * Called when the Undo button is clicked.
         *
         * @param undoData the token describing the to-be-undone action
         */
        void onUndo(@NonNull final UndoData<T> undoData);

    }

    /**
     * A {@link UndoData} object contains a snapshot of an action's state that can be used to undo
     * this action.
     *
     * @param <T> the data's generic type
     */
    public static final class UndoData<T extends Parcelable> implements Parcelable {

        @NonNull
        private final T[] data;

        @NonNull
        private final int[] itemPositions;

        /**
         * The arrays are kept as passed, without copying, so later changes by the caller show
         * through the getters.
         */
        public UndoData(@NonNull final T[] data, @NonNull final int[] itemPositions) {
            this.data = data;
            this.itemPositions = itemPositions;
        }

        @Override
        public int describeContents() {
            // 0 because no file descriptors are written.
            return 0;
        }

        @NonNull
        public T[] getData() {
            return this.data;
        }

        @NonNull
        public int[] getItemPositions() {
            return this.itemPositions;
        }

        @Override
        public void writeToParcel(@NonNull final Parcel dest, final int flags) {
            // Write order is data, then positions. createFromParcel reads in the same order, and
            // the two must stay in step.
            dest.writeParcelableArray(this.data, flags);
            dest.writeIntArray(this.itemPositions);
        }

        public static final class Companion {

            private Companion() {
            }

        }

        public static final Companion Companion = new Companion();

        public static final Parcelable.Creator<UndoData<?>> CREATOR = new Parcelable.Creator<UndoData<?>>() {

            @NonNull
            @Override
            @SuppressWarnings("unchecked")
            public UndoData<?> createFromParcel(@NonNull final Parcel in) {
                // Items are read with the class loader that loaded this code, so app-defined
                // Parcelable types can be unmarshalled.
                final ClassLoader parcelClassLoader = UndoData.Companion.getClass().getClassLoader();

                Parcelable[] data = in.readParcelableArray(parcelClassLoader);
                // A null array from the parcel becomes an empty one, so getData and
                // getItemPositions never return null after restoring.
                if (data == null) {
                    data = new Parcelable[0];
                }
                // The array length is read from the parcel, so the array is created by the parcel itself.
                int[] itemPositions = in.createIntArray();
                if (itemPositions == null) {
                    itemPositions = new int[0];
                }

                // The restored array takes its items' type again, so it can be read as T[].
                if (data.length > 0) {
                    data = Arrays.copyOf(data, data.length, (Class<? extends Parcelable[]>) Array.newInstance(data[0].getClass(), 0).getClass());
                }
                return new UndoData(data, itemPositions);
            }

            @NonNull
            @Override
            public UndoData<?>[] newArray(final int size) {
                return new UndoData[size];
            }

        };

    }

}
